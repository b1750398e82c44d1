/*
 * Holds the ConnectionListener of the blocking-socket client connections; the field stays null
 * until setListener runs, and subclasses read it directly.
 */
package com.ibm.network.agent.socket;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;

/**
 * Base of the blocking-socket client connections.
 */
public abstract class SocketClientConnection implements ClientConnection {
	protected ConnectionListener _listener;

	public void setListener(ConnectionListener listener) {
		_listener = listener;
	}
}
