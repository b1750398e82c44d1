/*
 * Checked exception for failures of the softphone's SIP user agent, built from a message, a cause,
 * or both; the serial version is fixed at 1.
 */
package com.ibm.collaboration.realtime.telephony.softphone;

/**
 * A failure of the softphone's SIP user agent.
 */
public class SoftphoneException extends Exception {
	private static final long serialVersionUID = 1L;

	public SoftphoneException(String message) {
		super(message);
	}

	public SoftphoneException(Throwable cause) {
		super(cause);
	}

	public SoftphoneException(String message, Throwable cause) {
		super(message, cause);
	}
}
