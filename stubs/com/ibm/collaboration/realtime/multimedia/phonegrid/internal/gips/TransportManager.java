package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the voice engine's transport registry: the listeners the transports report to.
 */
public class TransportManager {

	private static final List<TransportListener> listeners = new CopyOnWriteArrayList<TransportListener>();

	public static void addTransportListener(TransportListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public static void removeTransportListener(TransportListener l) {
		listeners.remove(l);
	}

	static List<TransportListener> getTransportListeners() {
		return listeners;
	}
}
