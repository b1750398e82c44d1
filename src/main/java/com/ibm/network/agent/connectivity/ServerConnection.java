/*
 * Listening endpoint that reports to a ConnectivityListener, creates client connections to
 * destinations, sends a buffer to a given address and tunes socket buffer sizes.
 */
package com.ibm.network.agent.connectivity;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public interface ServerConnection {

    void setListener(ConnectivityListener listener);

    InetSocketAddress getServerAddress();

    void close();

    ClientConnection createConnection(InetSocketAddress destination, ConnectionListener listener);

    void removeConnection(ClientConnection clientConnection);

	void send(ByteBuffer buff, InetSocketAddress destination);

	void setSendBufferSize(int size);
    void setReceitveBufferSize(int size);
}
