package com.lotus.sametime.community;

import com.lotus.sametime.community.kernel.connhandler.ConnectionHandler;

/**
 * Stand-in for the community toolkit's base component: hands out the handler of the session's
 * server connection. The in-process CommunityServer has no network connection, so no session
 * offers this component.
 */
public interface STBase {
    public ConnectionHandler getConnectionHandler();
}
