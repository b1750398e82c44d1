/*
 * Holds the ConnectivityListener of the blocking-socket servers; the field stays null until
 * setListener runs, and subclasses read it directly.
 */
package com.ibm.network.agent.socket;

import com.ibm.network.agent.connectivity.ConnectivityListener;
import com.ibm.network.agent.connectivity.ServerConnection;

/**
 * Base of the blocking-socket server connections.
 */
public abstract class SocketServerConnection implements ServerConnection {
	protected ConnectivityListener _listener;

	public void setListener(ConnectivityListener listener) {
		_listener = listener;
	}
}
