/*
 * Keeps, per community id, a map of policy key to Policy. setPolicies fills it and getPolicy or
 * getPolicies read it. Every instance method synchronizes on the single shared instance, so a
 * reader never sees a map half replaced. setPolicies stores the converted values and then posts
 * one PolicyChanged event per key through the MessageProcessor. getDefaultCommunityPolicy first
 * resolves the default community id and then hands off to getPolicy.
 */
package com.ibm.collaboration.realtime.policy;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;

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
		// Returns the stored map itself, not a copy. A later setPolicies puts in a new map, so a
		// reference held from before keeps showing the old policies.
		return policies.get(communityId);
	}

	/**
	 * Keeps the policies the community's server sent on sign-in, replacing the earlier ones;
	 * "true" and "false" become Boolean values, the others stay strings. Each policy is posted as a
	 * PolicyChanged event (connectionUID, policyKey, policyValue) for the listeners of the bus.
	 */
	public synchronized void setPolicies(String communityId, Map<String, String> values) {
		// A TreeMap keeps the keys sorted, so the events below go out in ascending key order. The
		// new map replaces the old one whole, so a key missing from values is gone afterwards.
		Map<String, Policy> map = new TreeMap<String, Policy>();
		for (Map.Entry<String, String> e : values.entrySet()) {
			String v = e.getValue();
			// Only the exact lowercase strings convert: "true" becomes Boolean.TRUE, while "TRUE"
			// or a null value is kept as it is.
			map.put(e.getKey(), new Policy("true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v));
		}
		policies.put(communityId, map);
		// The map is stored before any event is posted, so a listener that reads the cache gets
		// the new value.
		for (Map.Entry<String, Policy> e : map.entrySet()) {
			MessageEvent event = new MessageEvent(MessageEventConstants.PolicyChanged);
			event.setProperty("connectionUID", communityId);
			event.setProperty("policyKey", e.getKey());
			event.setProperty("policyValue", e.getValue().getAttrValue());
			MessageProcessor.getInstance().postMessageEvent(event);
		}
	}

	/** @return the community's policy of that key, or null when it has none */
	public synchronized Policy getPolicy(String communityId, String key) {
		Map<String, Policy> map = policies.get(communityId);
		return map == null ? null : map.get(key);
	}

	/**
	 * The default community's policy of that key, or null. The policies arrive typed with the
	 * sign-in, so the type and wait arguments change nothing here.
	 */
	public Policy getDefaultCommunityPolicy(String key, byte type, boolean wait) {
		String id = CommunityUtil.getDefaultCommunityId();
		// A null default community id gives null without looking in the cache.
		return id == null ? null : getPolicy(id, key);
	}
}
