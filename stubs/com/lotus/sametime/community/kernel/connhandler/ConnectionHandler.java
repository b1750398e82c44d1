package com.lotus.sametime.community.kernel.connhandler;

import com.lotus.sametime.core.util.connection.Connection;

/**
 * Stand-in for the community toolkit's connection handler: the current server connection.
 */
public interface ConnectionHandler {
    public Connection getConnection();
}
