/*
 * Entry point of one network implementation: callers ask it for an outgoing client connection or a
 * listening server connection, and pass the listener that will get its events. Both methods
 * declare IOException.
 */
package com.ibm.network.agent.connectivity;

import com.ibm.utils.TransportType;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Creates server and client connections for one network implementation.
 */
public interface ConnectionFactory {

	ClientConnection createClientConnection(TransportType transport, InetSocketAddress address,
			InetSocketAddress localAddress, ConnectionListener listener) throws IOException;

	ServerConnection createServerConnection(TransportType transport, InetSocketAddress address,
			ConnectivityListener listener) throws IOException;
}
