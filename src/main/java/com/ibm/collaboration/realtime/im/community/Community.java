/*
 * Sets out what callers can ask of a community, signed in or not: its identity, host, user,
 * sign-in state and status, and adding or removing listeners for its events. CommunityInternal
 * implements it over an RtcSession.
 */
package com.ibm.collaboration.realtime.im.community;

/**
 * A community the client signs in to: one user on one community server.
 */
public interface Community {

	public String getId();

	public String getHost();

	/** The signed-in user's id, or the sign-in name while signed out. */
	public String getUserId();

	public String getUsername();

	public boolean isLoggedIn();

	public String getServerCommunityId();

	/** The user's status, "offline" while signed out. */
	public String getStatus();

	public void addListener(CommunityListener listener);

	public void removeListener(CommunityListener listener);

	/** True while a sign-in has been asked for and has not ended. */
	public boolean isLoggingIn();
}
