/*
 * Raises a TelephonyServiceException in one of two ways: as the checked exception itself, or
 * wrapped so that it can leave methods that declare no checked exceptions.
 */
package com.ibm.collaboration.realtime.telephony.exception;

/**
 * Throws telephony exceptions, checked or wrapped as unchecked.
 */
public class ExceptionThrower {
    /** Throws the exception wrapped in a TelephonyRuntimeException. */
    public static void throwRuntimeException(TelephonyServiceException e) {
        // The wrapper keeps the original as its cause and copies its message.
        throw new TelephonyRuntimeException(e);
    }
    /** Throws the exception as it is. */
    public static void throwServiceException(TelephonyServiceException e) throws TelephonyServiceException {
        throw e;
    }
}
