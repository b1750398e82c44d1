/*
 * Relayed local candidate built from a host candidate and the TURN connections; it is advertised
 * at the allocated address, with the reflexive address as its related address.
 */
package com.ibm.ice.candidates;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.connections.TurnServerConnection;
import com.ibm.ice.impl.ConnectionsObject;

import java.net.InetSocketAddress;

/**
 * The relayed address the TURN server allocated for the host candidate's socket.
 */
public class LocalRelayedCandidate extends LocalCandidate {

	public LocalRelayedCandidate(LocalCandidate host, ConnectionsObject connections) {
		// getBase is not overridden, so a relayed candidate is its own base, and its foundation
		// key uses its own obtained address.
		super(connections.getAllocatedAddress(), host.getProtocol(), host.getComponentId(), 0, 0,
				CandidateType.relay, connections, host.getAdapterName());
	}

	public TurnServerConnection getTurnConnection() {
		return _connections.getTurnConnection();
	}

	@Override
	public InetSocketAddress getRelatedAddress() {
		return _connections.getReflexiveAddress();
	}
}
