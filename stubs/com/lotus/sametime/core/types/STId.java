package com.lotus.sametime.core.types;

/** Stand-in for the community toolkit's object id: an id within a community. */
public class STId {
    private final String _id;
    private final String _communityName;

    public STId(String id, String communityName) {
        _id = id;
        _communityName = communityName;
    }

    public String getId() {
        return _id;
    }

    public String getCommunityName() {
        return _communityName;
    }

    public String toString() {
        return _id;
    }
}
