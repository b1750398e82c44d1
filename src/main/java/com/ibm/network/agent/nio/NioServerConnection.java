/*
 * Holds the ConnectivityListener of a selector-driven listening channel; subclasses read the field
 * directly, and it stays null until setListener is called.
 */
package com.ibm.network.agent.nio;

import com.ibm.network.agent.connectivity.ConnectivityListener;
import com.ibm.network.agent.connectivity.ServerConnection;

/**
 * A listening channel on the selector; told of new peers through its ConnectivityListener.
 */
public abstract class NioServerConnection extends NioBaseConnection implements ServerConnection {
	protected ConnectivityListener _listener;

	public void setListener(ConnectivityListener listener) {
		_listener = listener;
	}
}
