/*
 * Immutable id and value of one server policy, as stored by PolicyCache.
 */
package com.ibm.rtc.meetings.policy;

/**
 * One policy a meeting server gives its user: an id and its value.
 */
public class Policy {

	private final String id;
	private final String value;

	public Policy(String id, String value) {
		this.id = id;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}
}
