/*
 * Checked telephony exception that carries only a message; callers can catch it apart by its type.
 */
package com.ibm.collaboration.realtime.telephony.exception;

/**
 * A parameter that is null or out of its range.
 */
public class InvalidParameterException extends TelephonyServiceException {
    private static final long serialVersionUID = 1L;

    public InvalidParameterException(String message) {
        super(message);
    }
}
