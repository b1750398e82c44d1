/*
 * Raised when no provider is selected for a call, or when no available service is left to try an
 * operation on.
 */
package com.ibm.collaboration.realtime.telephony.exception;

/**
 * No call service provider can serve the request.
 */
public class ServiceUnavailableException extends TelephonyServiceException {
    private static final long serialVersionUID = 1L;

    public ServiceUnavailableException(String message) {
        super(message);
    }
}
