/*
 * Asks a provider about the capabilities of one call, named by its CallId; every method may fail
 * with TelephonyServiceException.
 */
package com.ibm.collaboration.realtime.telephony.internal;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import java.util.Set;

/**
 * The capabilities of a provider for one call.
 */
public interface CapabilityInternal {
    /**
     * Whether the call with this id supports the capability.
     */
    public boolean isCapabilitySupported(String capability, CallId callId) throws TelephonyServiceException;
    /**
     * All the capabilities the call with this id supports.
     */
    public Set<String> getSupportedCapabilities(CallId callId) throws TelephonyServiceException;
    /**
     * Sends the call's supported capabilities out.
     */
    public void broadcastSupportedCapabilities(CallId callId) throws TelephonyServiceException;
}
