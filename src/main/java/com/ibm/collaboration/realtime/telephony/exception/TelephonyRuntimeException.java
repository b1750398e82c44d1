/*
 * Unchecked telephony failure built from a message or from a cause; ExceptionThrower uses the
 * cause form to carry a checked exception out.
 */
package com.ibm.collaboration.realtime.telephony.exception;

/**
 * An unchecked telephony failure, such as a wrong parameter.
 */
public class TelephonyRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TelephonyRuntimeException(String message) {
        super(message);
    }
    public TelephonyRuntimeException(Throwable cause) {
        // The cause's message is copied so that the wrapper reads the same; a null cause throws
        // NullPointerException at this line.
        super(cause.getMessage(), cause);
    }
}
