/*
 * Lets a host tell its user whether sharing can run, that the host has left, and what remote
 * control does during a share.
 */
package com.ibm.collaboration.realtime.appshare;

/**
 * Callbacks from a Host to the program that uses it.
 */
public interface HostListener {
	void appshareAvailable();

	/** reason is one of the Host.REASON_* codes. */
	void appshareNotAvailable(int reason);

	void left(int reason);

	void progressUpdate(int majorVersion, int minorVersion);

	void remoteViewerDriving(boolean isDriving);

	void remoteControlKeyEvent(int type, char character, int keyCode);
}
