/*
 * Callbacks through which a share session reports that it is ready, its progress, the end of
 * hosting or viewing, and a failure to join.
 */
package com.ibm.collaboration.realtime.instantshare.events;

/**
 * Events of an instant share session, for the windows that show its progress.
 */
public interface AppshareSessionEventsListener {
	void appShareReady();

	void hostingStopped();

	void incrementIndicator();

	void viewerClosed();

	/** reason is one of the appshare Host.REASON_* codes. */
	void joinFailureEvent(int reason);
}
