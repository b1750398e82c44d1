package com.lotus.sametime.awareness;

import com.lotus.sametime.core.types.STGroup;

import java.util.EventObject;

/** Stand-in for the community toolkit's status event. */
public class StatusEvent extends EventObject {
    private final STWatchedUser[] _users;
    private final STGroup _group;

    StatusEvent(WatchList source, STWatchedUser[] users, STGroup group) {
        super(source);
        _users = users;
        _group = group;
    }

    public STWatchedUser[] getWatchedUsers() {
        return _users;
    }

    public STGroup getGroup() {
        return _group;
    }
}
