/*
 * Immutable value passed to handleCommunityLifecycleEvent. CommunityInternal fills loginToken with
 * the token string that the token service generated after sign-in.
 */
package com.ibm.collaboration.realtime.im.community;

/**
 * A step in a community's life after sign-in; type 5 carries a new login token.
 */
public class CommunityLifecycleEvent {

	private final String _communityId;
	private final int _type;
	private final String _loginToken;

	public CommunityLifecycleEvent(String communityId, int type, String loginToken) {
		_communityId = communityId;
		_type = type;
		_loginToken = loginToken;
	}

	public String getCommunityId() {
		return _communityId;
	}

	public int getType() {
		return _type;
	}

	public String getLoginToken() {
		return _loginToken;
	}
}
