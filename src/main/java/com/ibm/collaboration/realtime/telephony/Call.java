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
    public void removePropertyChangeListener(PropertyChangeListener listener);
    public void setProperty(String name, String value) throws TelephonyServiceException;
    /** Every participant of the call, the local one included. */
    public List<Participant> getParticipants() throws TelephonyServiceException;
    public Participant getLocalParticipant() throws TelephonyServiceException;
    public List<String> getModerators() throws TelephonyServiceException;
    public void addModerator(String participantId) throws TelephonyServiceException;
    public void removeModerator(String participantId) throws TelephonyServiceException;
    public void addParticipant(Address address) throws TelephonyServiceException;
    public void addParticipants(List addresses) throws TelephonyServiceException;
    public void connectIncomingCall(CallOptions options) throws TelephonyServiceException;
    /** The local user leaves; the others stay connected. */
    public void leaveCall() throws TelephonyServiceException;
    public void pauseCall() throws TelephonyServiceException;
    public void resumeCall() throws TelephonyServiceException;
    public void mergeCalls(Call call) throws TelephonyServiceException;
    public void transferCall(Address address) throws TelephonyServiceException;
    public void stopVideo() throws TelephonyServiceException;
    public boolean canStartVideo();
    public boolean isCapabilitySupported(String capability);
    public boolean isConnected();
    public boolean isAudioCall();
    public boolean isTelephoneCall();
    public boolean isConferenceCall();
}
