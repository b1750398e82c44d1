/*
 * Holds one policy value, of any type and fixed at construction; PolicyCache keeps these per
 * community and key.
 */
package com.ibm.collaboration.realtime.policy;

/**
 * A policy of a community: its value as the community's server set it.
 */
public class Policy {

	private final Object attrValue;

	public Policy(Object attrValue) {
		this.attrValue = attrValue;
	}

	public Object getAttrValue() {
		return attrValue;
	}
}
