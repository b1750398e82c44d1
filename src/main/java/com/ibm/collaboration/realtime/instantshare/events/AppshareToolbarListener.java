/*
 * Callbacks from FloatingToolbar: each button, each switch-menu item and the closing of the
 * toolbar shell ends up here.
 */
package com.ibm.collaboration.realtime.instantshare.events;

/**
 * Buttons of the host's floating toolbar.
 */
public interface AppshareToolbarListener {
	void allowControlClicked(boolean allow);

	void stopSharingClicked();

	/** type 0 desktop (handle = monitor), 1 frame, 2 application (handle = window). */
	void switchAppClicked(int type, int handle);

	void toolbarClosed();
}
