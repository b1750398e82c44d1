/*
 * Adds a listener slot to a selector-driven channel; _listener stays null until setListener is
 * called, and handleData is an empty hook for subclasses.
 */
package com.ibm.network.agent.nio;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;

import java.nio.ByteBuffer;

/**
 * A client connection served by the selector thread.
 */
public abstract class NioClientConnection extends NioBaseConnection implements ClientConnection {
	protected ConnectionListener _listener;

	public void setListener(ConnectionListener listener) {
		_listener = listener;
	}

	protected void handleData(ByteBuffer buff) {
	}
}
