package com.ibm.collaboration.realtime.telephony.internal.service;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

/**
 * A provider that stands in front of other providers and hands each call to one of them.
 */
public interface CallServiceProviderFacade {
    /** The provider that owns the call. */
    public CallServiceProvider getCallServiceProvider(CallId callId) throws TelephonyServiceException;
}
