/*
 * Follows a chain from the default community to its session's Self, then to that Self's location,
 * and wraps the location in a LocationDescriptor.
 */
package com.ibm.collaboration.realtime.locationawareness;

import com.ibm.collaboration.realtime.Location;
import com.ibm.collaboration.realtime.Self;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;

/**
 * Location awareness helpers.
 */
public class LocationUtil {

	/** Where the user is now, as set in the default community; null when no location is set. */
	public static LocationDescriptor getCurrentLocationDescriptor() {
		CommunityInternal community = CommunityUtil.getDefaultCommunity();
		// Each missing link gives null rather than an exception: no default community, a community
		// that is not logged in, or no Self.
		Self self = community == null || !community.isLoggedIn() ? null : community.getRtcSession().getSelf();
		Location location = self == null ? null : self.getLocation();
		return location == null ? null : new LocationDescriptor(location);
	}
}
