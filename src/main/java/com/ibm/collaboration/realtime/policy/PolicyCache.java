package com.ibm.collaboration.realtime.policy;

import java.util.HashMap;
import java.util.Map;

/**
 * The policies of each community, by community id and policy key.
 */
public class PolicyCache {

	private static final PolicyCache instance = new PolicyCache();

	private final Map<String, Map<String, Policy>> policies = new HashMap<String, Map<String, Policy>>();

	public static PolicyCache getInstance() {
		return instance;
	}

	/**
	 * @return the policies of the community by key, or null when none are known
	 */
	public synchronized Map getPolicies(String communityId) {
		return policies.get(communityId);
	}
}
