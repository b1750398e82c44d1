/*
 * ExtPersistentChatPlugin calls these from its background login job, or on the thread that calls
 * fireLogoutEvent, so they may run off the UI thread.
 */
package com.ibm.collaboration.realtime.persistentchat;

/**
 * Told when the persistent chat session with the advanced server starts, ends or cannot start.
 */
public interface IPersistentChatPluginListener {

	public void communityLoginEvent();

	public void communityLogoutEvent();

	/** The server login failed; the code is the HTTP status, 0 when none came. */
	public void errorConnecting(int errorCode);
}
