/*
 * Peer candidate with a settable related address. The no-argument constructor plus init lets one
 * object be filled again, and each init replaces the related address too.
 */
package com.ibm.ice.candidates;

import com.ibm.ice.api.CandidateType;
import com.ibm.utils.TransportType;

import java.net.InetSocketAddress;

/**
 * A candidate of the peer, as signalled or learned from its checks. Pooled.
 */
public class RemoteCandidate extends Candidate {
	private InetSocketAddress _relatedAddress;

	public RemoteCandidate() {
	}

	public void init(InetSocketAddress address, TransportType protocol, int componentId, long priority,
			int foundation, CandidateType candidateType, InetSocketAddress relatedAddress) {
		init(address, protocol, componentId, priority, foundation, candidateType);
		_relatedAddress = relatedAddress;
	}

	@Override
	public InetSocketAddress getRelatedAddress() {
		return _relatedAddress;
	}
}
