/*
 * Keeps two process-wide totals in AtomicLongs on a single instance, so any thread can increment
 * or read them without locking; the totals only grow and nothing resets them.
 */
package com.ibm.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide counters of packets handed to listeners by the network layer and of media data
 * packets delivered to ICE media sessions.
 */
public class PacketsCounter {
	private static final PacketsCounter s_instance = new PacketsCounter();
	private final AtomicLong _receivedPackets = new AtomicLong();
	private final AtomicLong _incomingDataPackets = new AtomicLong();

	public static PacketsCounter getInstance() {
		return s_instance;
	}

	public void addReceivedPackets() {
		_receivedPackets.incrementAndGet();
	}

	public void addIncomingDataPackets() {
		_incomingDataPackets.incrementAndGet();
	}

	/**
	 * Each getter reads its counter on its own, so the two totals may come from slightly different
	 * moments.
	 */
	public long getReceivedPackets() {
		return _receivedPackets.get();
	}

	public long getIncomingDataPackets() {
		return _incomingDataPackets.get();
	}
}
