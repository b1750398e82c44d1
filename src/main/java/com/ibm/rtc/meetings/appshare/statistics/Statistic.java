/*
 * Keeps a counter with a name and a description. Reads and adds are synchronized so concurrent
 * posts are not lost, and add is package-private, so only code in this package, such as
 * StatisticTracker, can change the value.
 */
package com.ibm.rtc.meetings.appshare.statistics;

/**
 * A named counter of a share session.
 */
public class Statistic {
	private final String name;
	private final String description;
	private long value;

	public Statistic(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public synchronized long getValue() {
		return value;
	}

	synchronized void add(int amount) {
		// The int amount is widened to long; a negative amount lowers the value.
		value += amount;
	}
}
