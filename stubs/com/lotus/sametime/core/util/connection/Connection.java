package com.lotus.sametime.core.util.connection;

import java.net.InetAddress;

/**
 * Stand-in for the community toolkit's server connection: its local address.
 */
public interface Connection {
    public InetAddress getLocalAddress();
}
