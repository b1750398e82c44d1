/*
 * Callbacks for how a sent check ended: success with the mapped address, a role conflict, or
 * failure with a STUN error code.
 */
package com.ibm.ice.connections;

import java.net.InetSocketAddress;

/**
 * Receives the outcome of a connectivity check sent on an ICE connection.
 */
public interface IceConnectivityCheckClientListener {

	/** useCandidate: the check that succeeded carried USE-CANDIDATE. */
	void onConnectivityCheckSucceded(IceConnection iceConnection, InetSocketAddress mappedAddress, boolean useCandidate);

	/** errorCode is the STUN error, or 0 when the check timed out. */
	void onConnectivityCheckFailed(IceConnection iceConnection, short errorCode);

	/**
	 * Called for error 487 instead of onConnectivityCheckFailed.
	 */
	void onConnectivityCheckRoleConflict(IceConnection iceConnection);
}
