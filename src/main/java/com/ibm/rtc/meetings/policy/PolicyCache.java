/*
 * Process-wide store of policies, with one map per user keyed by host + "/" + user. All methods
 * lock the cache.
 */
package com.ibm.rtc.meetings.policy;

import java.util.HashMap;
import java.util.Map;

/**
 * The policies of each meeting server user, by host and user name.
 */
public class PolicyCache {

	private static final PolicyCache cache = new PolicyCache();

	private final Map<String, Map<String, Policy>> policies = new HashMap<String, Map<String, Policy>>();

	public static PolicyCache getPolicyCache() {
		return cache;
	}

	/** Keeps the user's policies (id to value), replacing the earlier ones. */
	public synchronized void setPolicies(String host, String user, Map<String, String> values) {
		// A fresh map is built, so later changes to the caller's map do not reach the cache, and
		// ids missing from values are dropped.
		Map<String, Policy> map = new HashMap<String, Policy>();
		for (Map.Entry<String, String> e : values.entrySet()) {
			map.put(e.getKey(), new Policy(e.getKey(), e.getValue()));
		}
		policies.put(host + "/" + user, map);
	}

	/**
	 * True once setPolicies was called for that host and user, even with an empty map.
	 */
	public synchronized boolean isPolicyAvailable(String host, String user) {
		return policies.containsKey(host + "/" + user);
	}

	/** The user's policy of that id, or null. */
	public synchronized Policy getPolicyById(String host, String user, String id) {
		Map<String, Policy> map = policies.get(host + "/" + user);
		// Gives null both for an unknown host and user and for an unknown id.
		return map == null ? null : map.get(id);
	}
}
