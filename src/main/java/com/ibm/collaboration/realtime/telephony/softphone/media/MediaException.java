/*
 * Checked exception for media engine or negotiation failures, built from either a message or a
 * cause.
 */
package com.ibm.collaboration.realtime.telephony.softphone.media;

/**
 * A failure of the media engine or of media negotiation.
 */
public class MediaException extends Exception {
	private static final long serialVersionUID = 1L;

	public MediaException(String message) {
		super(message);
	}

	public MediaException(Throwable cause) {
		super(cause);
	}
}
