package com.ibm.collaboration.realtime.telephony.exception;

/**
 * A provider's or call-in entry's settings are incomplete.
 */
public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
