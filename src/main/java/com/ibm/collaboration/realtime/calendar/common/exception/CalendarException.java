/*
 * Carries a calendar failure as a message, an optional cause and a numeric kind. Callers read the
 * kind with getErrorCode to pick their reaction instead of parsing the message.
 */
package com.ibm.collaboration.realtime.calendar.common.exception;

/**
 * A failure of a calendar service. The error code tells its kind: 2 wrong password, 4 other
 * failure (also no storage), 5 not implemented, 6 database not available.
 */
public class CalendarException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Set once in the constructor, so an exception keeps the same kind while it travels up.
	 */
	private final int errorCode;

	public CalendarException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public CalendarException(String message, int errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
