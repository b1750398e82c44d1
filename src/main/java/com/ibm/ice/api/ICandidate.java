/*
 * Read-only view of a candidate, shared by local and remote ones: component, transport address,
 * type, transport, related address, priority and foundation.
 */
package com.ibm.ice.api;

import com.ibm.utils.TransportType;

import java.net.InetSocketAddress;

/**
 * A transport address that may be used for media, with what ICE knows of it.
 */
public interface ICandidate {

	int getComponentId();

	InetSocketAddress getAddress();

	CandidateType getCandidateType();

	TransportType getProtocol();

	/** The base of a reflexive candidate or the mapped address of a relayed one; may be null. */
	InetSocketAddress getRelatedAddress();

	/**
	 * A long, so that the full unsigned 32-bit priority fits without going negative.
	 */
	long getPriority();

	int getFoundation();
}
