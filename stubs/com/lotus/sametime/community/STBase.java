package com.lotus.sametime.community;

import com.lotus.sametime.community.kernel.connhandler.ConnectionHandler;

/**
 * Stand-in for the community toolkit's base component: hands out the handler of the session's
 * server connection. The session's CommunityService offers it; with the in-process
 * CommunityServer the connection's local end is the loopback address.
 */
public interface STBase {
    public ConnectionHandler getConnectionHandler();
}
