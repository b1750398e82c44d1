package com.lotus.sametime.awareness;

import com.lotus.sametime.core.types.STGroup;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.core.types.STUserStatus;

/** Stand-in for the community toolkit's watched user: a user's status, seen directly or as a member of a watched group. */
public class STWatchedUser extends STUser implements STWatchedObject {
    private final STGroup _group;
    private final STUserStatus _status;

    public STWatchedUser(STUser user, STGroup group, STUserStatus status) {
        super(user.getId(), user.getName(), user.getDescription());
        _group = group;
        _status = status;
    }

    /** The watched group this user was reported through, or null when watched directly. */
    public STGroup getGroup() {
        return _group;
    }

    public STUserStatus getStatus() {
        return _status;
    }
}
