/*
 * Static helpers that read the default community from CommunityUtil and take the advanced server
 * user name from its sign-in name.
 */
package com.ibm.collaboration.realtime.bcs;

import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;

/**
 * The community the advanced server features work with (the default community), and the user's
 * name on the advanced server, which is the community sign-in name.
 */
public class CommunityAdapter {

	public static Community getCommunity() {
		return CommunityUtil.getDefaultCommunity();
	}

	/** The user's advanced server name, or "" while there is no community. */
	public static String getAdvancedServerUserName() {
		Community community = getCommunity();
		// A community without a user name also gives "", so callers never receive null.
		return community == null || community.getUsername() == null ? "" : community.getUsername();
	}

	/**
	 * True when the user's advanced server name is known. The sign-in name is known from the
	 * start, so the listener is never needed later.
	 */
	public static boolean hasUserName(CommunityAdapterUserIdListener listener) {
		// An empty name, including the case with no community, gives false.
		return getAdvancedServerUserName().length() > 0;
	}
}
