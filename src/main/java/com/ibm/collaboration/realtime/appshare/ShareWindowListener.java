/*
 * Told by a shared window when remote control is switched and when the window disappears.
 */
package com.ibm.collaboration.realtime.appshare;

public interface ShareWindowListener {
	void remotelyControlled(boolean allow);

	/** The shared window went away, so its sharing stops. */
	void windowRemoved(ShareWindow window);
}
