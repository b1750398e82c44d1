package com.lotus.sametime.core.types;

/** Stand-in for the community toolkit's public group. */
public class STGroup extends STObject {
    public STGroup(STId id, String name, String description) {
        super(id, name, description);
    }
}
