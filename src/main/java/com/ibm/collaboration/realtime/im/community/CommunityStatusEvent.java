/*
 * Immutable value built from each SelfStatusEvent of a signed-in community and delivered to
 * handleCommunityStatusEvent.
 */
package com.ibm.collaboration.realtime.im.community;

/**
 * The signed-in user of a community changed status.
 */
public class CommunityStatusEvent {

	private final String _communityId;
	private final String _status;

	public CommunityStatusEvent(String communityId, String status) {
		_communityId = communityId;
		_status = status;
	}

	public String getCommunityId() {
		return _communityId;
	}

	public String getStatus() {
		return _status;
	}
}
