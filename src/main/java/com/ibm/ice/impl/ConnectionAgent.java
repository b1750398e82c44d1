/*
 * Process-wide Agent, created lazily under the class lock on the first getInstance call.
 */
package com.ibm.ice.impl;

import com.ibm.network.agent.connectivity.Agent;

import java.io.IOException;

/**
 * The network agent ICE opens its sockets through: one Agent for the process.
 */
public class ConnectionAgent extends Agent {
	private static ConnectionAgent s_instance;

	private ConnectionAgent() throws IOException {
		super();
	}

	public static synchronized ConnectionAgent getInstance() {
		if (s_instance == null) {
			try {
				s_instance = new ConnectionAgent();
			} catch (IOException e) {
				// The failure is wrapped unchecked and the field stays null, so the next call
				// tries again.
				throw new IllegalStateException("Cannot start the network agent", e);
			}
		}
		return s_instance;
	}
}
