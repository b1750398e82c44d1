/*
 * Base of every locally gathered candidate. It records the ConnectionsObject whose server
 * connection owns the socket, and the adapter name. Subclasses override getBase and
 * getRelatedAddress for their types, while host candidates use this class directly.
 */
package com.ibm.ice.candidates;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.impl.ConnectionsEngine;
import com.ibm.ice.impl.ConnectionsObject;
import com.ibm.network.agent.connectivity.ServerConnection;
import com.ibm.utils.TransportType;

import java.net.InetSocketAddress;

/**
 * A candidate gathered on a local socket. Each one holds a reference on its server connection,
 * which the media session releases once per candidate.
 */
public class LocalCandidate extends Candidate {
	protected final ConnectionsObject _connections;
	private final String _adapterName;

	public LocalCandidate(InetSocketAddress address, TransportType protocol, int componentId, long priority,
			int foundation, CandidateType candidateType, ConnectionsObject connections, String adapterName) {
		init(address, protocol, componentId, priority, foundation, candidateType);
		_connections = connections;
		_adapterName = adapterName;
		// This runs for every subclass too, so each candidate object (host, reflexive or relayed)
		// adds one reference to its server address.
		ConnectionsEngine.getInstance().addReferenceToConnection(connections.getServerConnection().getServerAddress());
	}

	/** The host candidate a reflexive candidate was learned from; a host or relayed one is its own base. */
	public LocalCandidate getBase() {
		return this;
	}

	public ServerConnection getServerConnection() {
		return _connections.getServerConnection();
	}

	/** The local interface address the candidate was obtained on. */
	public InetSocketAddress getObtainedAddress() {
		// Returns the address of the server connection behind the socket, which is not necessarily
		// the candidate's advertised address.
		return getServerConnection().getServerAddress();
	}

	public String getAdapterName() {
		return _adapterName;
	}

	/** Same component, IP family and transport (RFC 5245 section 5.7.1). */
	public boolean canBePaired(Candidate remote) {
		// A remote candidate with no transport pairs with any local transport. For example, an
		// IPv4 component-1 UDP local candidate pairs with an IPv4 component-1 remote whose
		// transport is null, but not with an IPv6 remote.
		return remote.getComponentId() == getComponentId() && remote.isIpv4Address() == isIpv4Address()
				&& (remote.getProtocol() == null || remote.getProtocol() == getProtocol());
	}
}
