/*
 * Polled by the grabber's capture loop to learn whether the shared area has changed, and asked for
 * the area it now follows.
 */
package com.ibm.collaboration.realtime.appshare.host;

import com.ibm.collaboration.realtime.appshare.CaptureArea;

/**
 * Follows the shared window or area.
 */
public interface AppTracker {
	/** A host-started update when the shared area moved or changed size, else null. */
	Update getUpdate();

	CaptureArea getCurrentlyTrackedCaptureArea();
}
