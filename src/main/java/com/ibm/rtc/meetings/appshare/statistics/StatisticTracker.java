/*
 * Keeps statistics by name in a ConcurrentHashMap, so registering, posting and reading can happen
 * from any thread.
 */
package com.ibm.rtc.meetings.appshare.statistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the registered statistics and adds the posted amounts to them; posts to a name that was
 * not registered are dropped.
 */
public class StatisticTracker {
	private final Map<String, Statistic> statistics = new ConcurrentHashMap<String, Statistic>();

	public void registerStatistic(Statistic statistic) {
		// A second statistic with the same name replaces the first; later posts go to the new one,
		// and the old one keeps its count. A null name throws, because the map rejects null keys.
		statistics.put(statistic.getName(), statistic);
	}

	public void postUpdate(String name, int amount) {
		// A null name throws here as well.
		Statistic statistic = statistics.get(name);
		if (statistic != null)
			statistic.add(amount);
	}

	public Statistic getStatistic(String name) {
		return statistics.get(name);
	}
}
