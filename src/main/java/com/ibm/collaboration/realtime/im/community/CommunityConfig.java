/*
 * Wraps a SigninInfo and is created only within the community package. getLoginToken reads the
 * token from it on each call and returns null when the info is null.
 */
package com.ibm.collaboration.realtime.im.community;

import com.ibm.collaboration.realtime.SigninInfo;

/**
 * The sign-in configuration of a community, as the telephony providers read it.
 */
public class CommunityConfig {

	private final SigninInfo _info;

	CommunityConfig(SigninInfo info) {
		_info = info;
	}

	/** The login token the server handed out at sign-in, null until there is one. */
	public String getLoginToken() {
		return _info == null ? null : _info.getToken();
	}
}
