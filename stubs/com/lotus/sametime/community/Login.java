package com.lotus.sametime.community;

import com.lotus.sametime.core.types.STServer;
import com.lotus.sametime.core.types.STUser;

/** Stand-in for the community toolkit's login: the server signed in to and the user signed in as. */
public class Login {
    private final STServer _server;
    private final STUser _me;

    Login(STServer server, STUser me) {
        _server = server;
        _me = me;
    }

    public STServer getServer() {
        return _server;
    }

    public STUser getMyUserInstance() {
        return _me;
    }
}
