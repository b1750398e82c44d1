/*
 * Gives empty bodies for all four callbacks, so a subclass, whether added to a Community or
 * created from the extension point, overrides only the events it needs.
 */
package com.ibm.collaboration.realtime.im.community;

/**
 * A CommunityListener that ignores every event; subclasses handle the ones they need.
 */
public class CommunityListenerAdapter implements CommunityListener {

	public void handleCommunityLoginEvent(CommunityLoginEvent event) {
	}

	public void handleCommunityLifecycleEvent(CommunityLifecycleEvent event) {
	}

	public void handleCommunityServiceEvent(CommunityServiceEvent event) {
	}

	public void handleCommunityStatusEvent(CommunityStatusEvent event) {
	}
}
