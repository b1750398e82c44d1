/*
 * Lets a client connection expose the server connection it belongs to.
 */
package com.ibm.network.agent.nio;

import com.ibm.network.agent.connectivity.ServerConnection;

public interface NioClientExtention {
    ServerConnection getServerConnection();
}
