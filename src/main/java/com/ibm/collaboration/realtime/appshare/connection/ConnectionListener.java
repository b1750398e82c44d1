/*
 * Told by a connection when its link goes away, with the cause given as a code.
 */
package com.ibm.collaboration.realtime.appshare.connection;

public interface ConnectionListener {
	/** The connection was lost; reason is the transport's code (401 for a refused sign-in, -1 for I/O). */
	void disconnect(int reason);
}
