package com.ibm.ice.connections;

import java.net.InetSocketAddress;

/**
 * Receives the outcome of a connectivity check sent on an ICE connection.
 */
public interface IceConnectivityCheckClientListener {

	void onConnectivityCheckSucceded(IceConnection iceConnection, InetSocketAddress mappedAddress);

	/** errorCode is the STUN error, or 0 when the check timed out. */
	void onConnectivityCheckFailed(IceConnection iceConnection, short errorCode);

	void onConnectivityCheckRoleConflict(IceConnection iceConnection);
}
