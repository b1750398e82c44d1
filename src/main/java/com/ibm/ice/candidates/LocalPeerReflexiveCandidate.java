/*
 * Peer reflexive local candidate. It has the same transport, component and connections as its
 * base, is advertised at the mapped address, and starts with priority and foundation 0.
 */
package com.ibm.ice.candidates;

import com.ibm.ice.api.CandidateType;

import java.net.InetSocketAddress;

/**
 * A local address learned from the mapped address of a check's success response (RFC 5245
 * section 7.1.3.2.1).
 */
public class LocalPeerReflexiveCandidate extends LocalCandidate {
	private final LocalCandidate _base;

	public LocalPeerReflexiveCandidate(LocalCandidate base, InetSocketAddress mappedAddress, String adapterName) {
		super(mappedAddress, base.getProtocol(), base.getComponentId(), 0, 0, CandidateType.prflx,
				base._connections, adapterName);
		_base = base;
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
