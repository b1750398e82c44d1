/*
 * Lifecycle callbacks of a client connection; each passes the connection, so one listener can
 * serve many connections.
 */
package com.ibm.network.agent.connectivity;

import java.nio.ByteBuffer;

/**
 * Receives the events of one client connection.
 */
public interface ConnectionListener {

	void onConnected(ClientConnection connection);

	void onData(ClientConnection connection, ByteBuffer data);

	void onSendCompleted(ClientConnection connection);

	void onClosed(ClientConnection connection);
}
