/*
 * Collects waiting connectivity checks in a synchronized Vector with initial capacity 10.
 * addWaitingConnection logs and appends each one, and getWaitingConnectivityChecks returns that
 * same live list rather than a copy, so callers see later additions.
 */
package com.ibm.ice.impl;

import com.ibm.ice.pairs.WaitingConnectivityCheck;

import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WaitingConnections {

	private static Logger _logger = Logger.getLogger(WaitingConnections.class
			.getName());

	List<WaitingConnectivityCheck> _waitingIceConnections = new Vector<WaitingConnectivityCheck>(
			10);

	public void addWaitingConnection(WaitingConnectivityCheck waiting) {

		if (_logger.isLoggable(Level.INFO)) {
			_logger.info("New WaitingConnection = " + waiting.getIceConnection());
		}
		_waitingIceConnections.add(waiting);
	}

	public List<WaitingConnectivityCheck> getWaitingConnectivityChecks() {

		return _waitingIceConnections;
	}

}
