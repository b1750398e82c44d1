package com.lotus.sametime.core.types;

/** Stand-in for the community toolkit's user. */
public class STUser extends STObject {
    public STUser(STId id, String name, String description) {
        super(id, name, description);
    }

    /** Users of this stand-in always sign in with a name, never anonymously. */
    public boolean isAnon() {
        return false;
    }
}
