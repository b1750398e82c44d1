/*
 * Checked telephony exception that carries only a message; callers can catch it apart from other
 * service failures by its type.
 */
package com.ibm.collaboration.realtime.telephony.exception;

/**
 * An operation names a call that the provider does not know.
 */
public class UnknownCallException extends TelephonyServiceException {
    private static final long serialVersionUID = 1L;

    public UnknownCallException(String message) {
        super(message);
    }
}
