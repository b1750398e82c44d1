/*
 * Contract that callers use to send, close, query addresses and security state, and attach the
 * ConnectionListener that receives the connection's events.
 */
package com.ibm.network.agent.connectivity;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * One conversation with a peer: a TCP socket, or a UDP peer view over a shared server socket.
 */
public interface ClientConnection {

	void send(ByteBuffer data);

	void close();

	InetSocketAddress getLocalAddress();

	InetSocketAddress getRemoteAddress();

	boolean isSecured();

	/** True for stream transports, whose data accumulates in the buffer returned by getData. */
	boolean isStream();

	ByteBuffer getData();

	void setListener(ConnectionListener listener);
}
