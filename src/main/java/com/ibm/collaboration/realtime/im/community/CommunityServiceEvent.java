/*
 * Immutable value CommunityInternal builds when the session reports its presence service up or
 * down, delivered to every listener's handleCommunityServiceEvent.
 */
package com.ibm.collaboration.realtime.im.community;

/**
 * The presence service of a community came up (type 1) or went down (type 2).
 */
public class CommunityServiceEvent {

	private final String _communityId;
	private final int _type;

	public CommunityServiceEvent(String communityId, int type) {
		_communityId = communityId;
		_type = type;
	}

	public String getCommunityId() {
		return _communityId;
	}

	public int getType() {
		return _type;
	}
}
