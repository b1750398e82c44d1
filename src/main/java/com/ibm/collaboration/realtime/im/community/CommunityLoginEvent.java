/*
 * Immutable value passed to handleCommunityLoginEvent. signedOut chooses 2, 3 or 4 from the
 * reconnect flag and from whether a sign-in came first. Every type carries the sign-in info's
 * current token.
 */
package com.ibm.collaboration.realtime.im.community;

/**
 * A community signed in (type 1), signed out (2), failed to sign in (3) or lost its connection and
 * is signing in again (4).
 */
public class CommunityLoginEvent {

	private final String _communityId;
	private final int _type;
	private final String _loginToken;

	public CommunityLoginEvent(String communityId, int type, String loginToken) {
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
