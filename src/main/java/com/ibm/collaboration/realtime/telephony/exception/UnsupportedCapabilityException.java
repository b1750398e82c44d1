/*
 * The call manager's first and each helpers catch this to skip a provider and go on to the next
 * one.
 */
package com.ibm.collaboration.realtime.telephony.exception;

/**
 * The provider does not offer the asked capability.
 */
public class UnsupportedCapabilityException extends TelephonyServiceException {
    private static final long serialVersionUID = 1L;

    public UnsupportedCapabilityException(String message) {
        super(message);
    }
}
