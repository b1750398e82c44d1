/*
 * Holds one registered capability as fixed values. The community id is null for a capability meant
 * for every community, and only code in this package reads it, to match registrations.
 */
package com.ibm.collaboration.realtime.capability;

/**
 * A capability the client publishes to its communities: an id, its value, and the plug-in that
 * registered it.
 */
public class Capability {

	private final String id;
	private final String value;
	private final String pluginId;
	private final String communityId;

	/**
	 * Package-private, so instances come only from code in this package such as CapabilityUtil.
	 */
	Capability(String id, String value, String pluginId, String communityId) {
		this.id = id;
		this.value = value;
		this.pluginId = pluginId;
		this.communityId = communityId;
	}

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public String getPluginId() {
		return pluginId;
	}

	String getCommunityId() {
		return communityId;
	}
}
