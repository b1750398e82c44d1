/*
 * Lets a call service provider fill in an incoming-call event: the caller, the address called, the
 * community and place, the kind of call and the conference participants.
 */
package com.ibm.collaboration.realtime.telephony.internal.event;

import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import java.util.List;

/**
 * Setters of an incoming-call event, for call service providers.
 */
public interface IncomingCallEventInternal extends IncomingCallEvent, CallEventInternal {
    public void setAction(String value);
    public void setCalledAddressUri(String value);
    public void setCallerName(String value);
    public void setCommunityId(String value);
    /**
     * Takes a raw List of the conference participants' ids.
     */
    public void setConferenceParticipantIds(List value);
    public void setIsAudioCall(boolean value);
    public void setIsConferenceCall(boolean value);
    public void setIsTelephoneCall(boolean value);
    public void setIsVideoCall(boolean value);
    public void setIsVoiceChat(boolean value);
    public void setPlaceId(String value);
}
