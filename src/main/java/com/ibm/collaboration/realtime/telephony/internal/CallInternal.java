/*
 * Extends the public call with what the core and the providers need: the call's id, the provider
 * and call service it runs on, the entry point for provider events, its device controller, and
 * when the call and its provider connection were last heard from.
 */
package com.ibm.collaboration.realtime.telephony.internal;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;

/**
 * Internal side of a call: its provider and the events its provider sends.
 */
public interface CallInternal extends Call {
    /**
     * The id the provider knows the call by.
     */
    public CallId getCallId();
    /** The provider the call was started on, or null before startCall. */
    public ServiceProvider getServiceProvider();
    /** Takes an event of this call from its provider. */
    public void processCallEvent(CallEvent event);
    public CallServiceProvider getCallServiceProvider();
    /**
     * The community of the call.
     */
    public String getCommunityId();
    /**
     * The audio and video devices of the call; throws TelephonyServiceException when they cannot
     * be reached.
     */
    public com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController getAudioVideoDeviceController() throws com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
    /** When the call was last heard from its provider, in milliseconds. */
    public long getTimestamp();
    /** When the provider's connection was last heard from, in milliseconds. */
    public long getLastTimestamp();
}
