/*
 * Sets up the message-dispatch worker threads, loads by reflection the connection factory class
 * named in the configuration, and forwards every connection request to that factory. The factory
 * is held in a static field, so the latest Agent built replaces it for all instances. It stays
 * null when no class name is configured or loading fails.
 */
package com.ibm.network.agent.connectivity;

import com.ibm.utils.Configuration;
import com.ibm.utils.TransportType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Agent implements ConnectionFactory {

	private static final Logger logger = Logger.getLogger(Agent.class.getName());

	/**
	 * Shared by all instances and set only by the constructor.
	 */
	private static ConnectionFactory _factory = null;

	public Agent(int numWorkerThreads) throws IOException {
		MessageHandler.init(numWorkerThreads);
		String className = Configuration.getInstance().getSocketFactory();
		if (className != null) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info("socket factory " + className);
			}
			try {
				// Uses the class's public no-argument constructor; any failure is logged and
				// leaves the factory unchanged.
				_factory = (ConnectionFactory) Class.forName(className).newInstance();
			} catch (Exception e) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
				}
				e.printStackTrace();
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Creating Agent.");
		}
	}

	public Agent() throws IOException {
		this(1);
	}

	public void init() {
	}

	public ClientConnection createClientConnection(TransportType transport,
			InetSocketAddress address,
			ConnectionListener listener) throws IOException {

		// The three-argument form is the four-argument form with no local address.
		return _factory.createClientConnection(transport, address, null, listener);
	}

	public ClientConnection createClientConnection(TransportType serverTransport, InetSocketAddress address,
			InetSocketAddress localAddress, ConnectionListener listener) throws IOException {

		return _factory.createClientConnection(serverTransport, address, localAddress, listener);
	}

	public ServerConnection createServerConnection(TransportType transport, InetSocketAddress address,
			ConnectivityListener listener)
			throws IOException {

		return _factory.createServerConnection(transport, address, listener);
	}

}
