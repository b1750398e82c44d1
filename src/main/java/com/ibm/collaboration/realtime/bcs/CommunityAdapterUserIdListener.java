/*
 * A callback interface with a single method that takes no arguments.
 */
package com.ibm.collaboration.realtime.bcs;

/**
 * Told when the user's name on the advanced server becomes known.
 */
public interface CommunityAdapterUserIdListener {

	public void userIdAvailable();
}
