/*
 * Describes a call offered to the local user: caller name, called address, community, place and
 * the kind of call. Providers fill it through the setters.
 */
package com.ibm.collaboration.realtime.telephony.event;

import java.util.List;

/**
 * A call offered to the user.
 */
public interface IncomingCallEvent extends CallEvent {
    /** "accept", "reject" or "default". */
    public String getAction();
    public String getCalledAddressUri();
    public String getCallerName();
    public String getCommunityId();
    /**
     * A raw List of participant ids.
     */
    public List getConferenceParticipantIds();
    public String getPlaceId();
    public boolean isAudioCall();
    public boolean isConferenceCall();
    /**
     * This interface has no setter for this flag or for isVoiceChat, unlike the audio, video and
     * conference flags.
     */
    public boolean isTelephoneCall();
    public boolean isVideoCall();
    public boolean isVoiceChat();
    public void setCalledAddressUri(String value);
    public void setCallerName(String value);
    public void setCommunityId(String value);
    public void setPlaceId(String value);
    public void setIsAudioCall(boolean value);
    public void setIsConferenceCall(boolean value);
    public void setIsVideoCall(boolean value);
}
