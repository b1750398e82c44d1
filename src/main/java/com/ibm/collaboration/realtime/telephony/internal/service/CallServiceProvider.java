package com.ibm.collaboration.realtime.telephony.internal.service;

import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import java.util.List;

/**
 * A call service: places and ends calls and reports their events to its listeners. Contributed
 * through the extension point com.ibm.collaboration.realtime.telephony.core.callServiceProvider.
 */
public interface CallServiceProvider {
    public static final String SERVICE_TYPE = "com.ibm.collaboration.realtime.telephony.CallServiceProvider"; //$NON-NLS-1$

    public void initialize() throws TelephonyServiceException;
    public void destroy() throws TelephonyServiceException;
    public void addListener(CallListener listener) throws TelephonyServiceException;
    public void removeListener(CallListener listener) throws TelephonyServiceException;
    /** Places a call to the addresses, the caller's own first, and returns its id. */
    public CallId startCall(List addresses, CallOptions options) throws TelephonyServiceException;
    public void endCall(CallId callId) throws TelephonyServiceException;
    public boolean isCapabilitySupported(String capability);
    public boolean isServiceAvailable();
    /** Sends a DTMF event (0-9, 10 for '*', 11 for '#') on the call. */
    public default void sendDtmfEvent(CallId callId, int dtmfEvent) throws TelephonyServiceException {
        throw new com.ibm.collaboration.realtime.telephony.exception.UnsupportedCapabilityException(
                com.ibm.collaboration.realtime.telephony.core.strings.Errors.unsupported_capability + ":sendDtmfEvent"); //$NON-NLS-1$
    }
}
