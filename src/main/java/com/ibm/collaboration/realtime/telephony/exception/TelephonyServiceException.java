/*
 * Checked base of the telephony exceptions, made from a message, a cause or both. The cause-only
 * form takes cause.toString() as its message, as Exception does, or null for a null cause.
 */
package com.ibm.collaboration.realtime.telephony.exception;

/**
 * A failure of the telephony service.
 */
public class TelephonyServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public TelephonyServiceException(String message) {
        super(message);
    }
    public TelephonyServiceException(Throwable cause) {
        super(cause);
    }
    public TelephonyServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
