package com.lotus.sametime.core.types;

/** Stand-in for the community toolkit's base of users, groups and servers. */
public class STObject {
    private final STId _id;
    private final String _name;
    private final String _description;

    public STObject(STId id, String name, String description) {
        _id = id;
        _name = name;
        _description = description;
    }

    public STId getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }
}
