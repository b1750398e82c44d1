/*
 * Single callback that receives each per-peer connection a server creates.
 */
package com.ibm.network.agent.connectivity;

/**
 * Told of each client connection a server connection creates for a new peer.
 */
public interface ConnectivityListener {

	void connectionCreated(ClientConnection connection);
}
