package com.ibm.collaboration.realtime.telephony.event;

/**
 * An event of a call or of the call service, told apart by its event type (such as
 * "callStarted", "participantConnected", "callEnded", "incomingCall").
 */
public interface CallEvent {
    public String getEventType();
    public String getCallId();
    public String getParticipantId();
    public String getAddressUri();
    public String getReason();
    public String getDetails();
    public Object getProviderData();
    public boolean isAudioOnly();
    public boolean isVideoOnly();
}
