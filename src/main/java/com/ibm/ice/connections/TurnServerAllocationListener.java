/*
 * Receives the outcome of the allocation request that TurnServerConnection.createAllocation sends.
 */
package com.ibm.ice.connections;

import java.net.InetSocketAddress;

public interface TurnServerAllocationListener {
	
	/**
	 * Either address is null when the OK response lacks its attribute.
	 */
	void allocationCreated(TurnServerConnection connection, InetSocketAddress relayedAddress,
			InetSocketAddress reflexiveAddress);

	void allocationFailed(TurnServerConnection connection);

	/**
	 * Called instead of allocationFailed when a UDP allocation times out and a TCP server is
	 * configured.
	 */
	void tcpFailOver(TurnServerConnection connection);
}
