/*
 * Source of the host's pointer data: its screen position, plus the cursor image and id to send
 * with it.
 */
package com.ibm.collaboration.realtime.appshare.spi;

public interface MouseCapturer {
	/** The pointer position in screen coordinates. */
	ASPoint getCurrentPosition();

	/**
	 * The encoded cursor image when it changed since the last call, or always when force is
	 * set; otherwise null.
	 */
	byte[] getCursorImage(boolean force);

	/** The id of the cursor image last returned. */
	long getCursorId();
}
