/*
 * Callback for each incoming check with its decoded attributes; while it is set, the connection
 * sends no reply by itself.
 */
package com.ibm.ice.connections;

/**
 * Receives the connectivity checks (Binding requests) that arrive on an ICE connection.
 */
public interface IceConnectivityCheckServerListener {

	void onConnectivityCheckRequest(IceConnection iceConnection, int priority, boolean useCandidate,
			boolean isControlling, boolean isControlled, long tieBreaker, String userName);
}
