package com.ibm.collaboration.realtime.telephony;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

/**
 * Creates and keeps the calls of the client, and hands the call service's events to listeners.
 */
public interface CallManager {
    /** Starts the call service providers. */
    public void initialize() throws TelephonyServiceException;
    /** Stops the call service providers. */
    public void destroy() throws TelephonyServiceException;
    /** Creates a call, not yet started, in the given place (may be null). */
    public Call createCall(String placeId) throws TelephonyServiceException;
    /** The call with this id, or null. */
    public Call getCall(String callId);
    public boolean isCapabilitySupported(String capability) throws TelephonyServiceException;
    public void addListener(CallListener listener) throws TelephonyServiceException;
    public void removeListener(CallListener listener) throws TelephonyServiceException;
    /** Whether any call service provider can place calls now. */
    public boolean isServiceAvailable();
    /** Why the service is unavailable, or null. */
    public Exception getServiceUnavailableCause();
}
