/*
 * Checked exception that CallImpl raises when an operation needs a "starting" or "connected" call,
 * or when startCall finds a status other than "created".
 */
package com.ibm.collaboration.realtime.telephony.exception;

/**
 * An operation on a call that has ended or has not started.
 */
public class InactiveCallException extends TelephonyServiceException {
    private static final long serialVersionUID = 1L;

    public InactiveCallException(String message) {
        super(message);
    }
}
