package com.ibm.collaboration.realtime.telephony.internal;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;

/**
 * Internal side of a call: its provider and the events its provider sends.
 */
public interface CallInternal extends Call {
    public CallId getCallId();
    /** The provider the call was started on, or null before startCall. */
    public ServiceProvider getServiceProvider();
    /** Takes an event of this call from its provider. */
    public void processCallEvent(CallEvent event);
}
