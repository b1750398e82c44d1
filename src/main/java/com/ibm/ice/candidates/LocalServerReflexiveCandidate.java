/*
 * Server reflexive local candidate, advertised at the reflexive address from the connections
 * object, with the host candidate as its base and related address.
 */
package com.ibm.ice.candidates;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.impl.ConnectionsObject;

import java.net.InetSocketAddress;

/**
 * The host candidate's address as the TURN server saw it.
 */
public class LocalServerReflexiveCandidate extends LocalCandidate {
	private final LocalCandidate _base;

	public LocalServerReflexiveCandidate(LocalCandidate host, ConnectionsObject connections) {
		super(connections.getReflexiveAddress(), host.getProtocol(), host.getComponentId(), 0, 0,
				CandidateType.srflx, connections, host.getAdapterName());
		// Kept so that foundation keys, which read getBase, and the related address both follow
		// the host candidate.
		_base = host;
	}

	@Override
	public LocalCandidate getBase() {
		return _base;
	}

	@Override
	public InetSocketAddress getRelatedAddress() {
		return _base.getAddress();
	}
}
