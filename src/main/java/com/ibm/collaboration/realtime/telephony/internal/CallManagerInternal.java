package com.ibm.collaboration.realtime.telephony.internal;

import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;

/**
 * Internal side of the call manager, used by the calls it created.
 */
public interface CallManagerInternal extends CallManager {
    /** The provider that places a call with these options, or null. */
    public ServiceProvider selectServiceProvider(CallOptions options);
    /** Files the call again under its current id, after the provider gave it one. */
    public void updateCallId(String oldId, CallInternal call);
    /** Forgets an ended call. */
    public void removeCall(CallInternal call);
}
