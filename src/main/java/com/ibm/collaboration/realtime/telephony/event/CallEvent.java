/*
 * Carries one event about a call or the call service. The call manager routes it by getCallId to
 * the call filed under that id. The call then reads getEventType, getParticipantId and
 * getAddressUri to update its status and participants.
 */
package com.ibm.collaboration.realtime.telephony.event;

/**
 * An event of a call or of the call service, told apart by its event type (such as
 * "callStarted", "participantConnected", "callEnded", "incomingCall").
 */
public interface CallEvent {
    /**
     * Compared with exact strings such as "callTerminated"; a type that begins with "participant"
     * makes the call update one of its participants.
     */
    public String getEventType();
    /**
     * A null or unknown id sends the event only to the manager's own listeners.
     */
    public String getCallId();
    public String getParticipantId();
    public String getAddressUri();
    public String getReason();
    public String getDetails();
    public Object getProviderData();
    public boolean isAudioOnly();
    public boolean isVideoOnly();
    // The providers fill the events that the factory creates.
    public void setEventType(String value);
    public void setCallId(String value);
    public void setParticipantId(String value);
    public void setAddressUri(String value);
    public void setReason(String value);
    public void setDetails(String value);
    public void setProviderData(Object value);
}
