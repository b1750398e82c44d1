package com.ibm.collaboration.realtime.telephony;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * A call. It is created by the CallManager and placed with startCall.
 */
public interface Call {
    public String getId();
    public CallStatus getStatus();
    public CallOptions getCallOptions();
    public Date getStartTime();
    public Participant getInitiator();
    public int getParticipantInvitedCount();
    public Properties getProperties();
    public Object getProviderData();
    public EndpointDescriptor getEndpoint();
    public void setEndpoint(EndpointDescriptor endpoint);
    public boolean isActive();
    public boolean isEnded();
    public boolean isLocked();
    public boolean isMuted();
    public boolean isPaused();
    public boolean isRecording();
    public boolean isVideoCall();
    /** Adds a listener for this call's events; null is ignored. */
    public void addListener(CallListener listener) throws TelephonyServiceException;
    public void removeListener(CallListener listener) throws TelephonyServiceException;
    public void addPropertyChangeListener(PropertyChangeListener listener);
    /** Places the call to the addresses (the caller's own first) on the options' provider. */
    public void startCall(List<Address> addresses, CallOptions options) throws TelephonyServiceException;
    public void endCall() throws TelephonyServiceException;
    /** Sends a DTMF event (0-9, 10 for '*', 11 for '#') on the call. */
    public void sendDtmfEvent(int dtmfEvent) throws TelephonyServiceException;
}
