/*
 * The handle that a share's user works with for one shared area. Listeners learn of remote-control
 * changes and of the window going away, and startSharing and stopSharing drive the host's capture
 * for it. In HostImpl only one such window shares at a time.
 */
package com.ibm.collaboration.realtime.appshare;

/**
 * What a host shares: the desktop (a monitor), a frame on the screen, or an application window.
 */
public interface ShareWindow {
	void addListener(ShareWindowListener listener);

	void removeListener(ShareWindowListener listener);

	/** Starts sending this window's pictures; paused starts with the capture loop paused. */
	void startSharing(boolean paused);

	/** As startSharing(boolean), for the given monitor or window handle. */
	void startSharing(boolean paused, int handle);

	void stopSharing();

	void allowRemoteControl(boolean allow);

	/** Marks the shared area on the screen with the title; seconds 0 keeps the mark up. */
	void highlight(String title, Object color, int seconds, boolean show);
}
