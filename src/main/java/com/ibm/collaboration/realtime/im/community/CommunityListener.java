/*
 * One callback per kind of event. CommunityInternal calls these directly from the session
 * callbacks, calling the listeners registered by plug-ins before a community's own.
 */
package com.ibm.collaboration.realtime.im.community;

/**
 * Receives the sign-in, lifecycle, service and status events of the communities. Plug-ins
 * register one through the extension point CommunityUtil.LISTENER_EXTENSION_POINT, or add one to
 * a Community.
 */
public interface CommunityListener {

	public void handleCommunityLoginEvent(CommunityLoginEvent event);

	public void handleCommunityLifecycleEvent(CommunityLifecycleEvent event);

	public void handleCommunityServiceEvent(CommunityServiceEvent event);

	public void handleCommunityStatusEvent(CommunityStatusEvent event);
}
