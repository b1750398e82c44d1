package com.ibm.collaboration.realtime.telephony;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

import java.util.Properties;

/**
 * One participant of a call.
 */
public interface Participant {
    public String getId();
    public String getAddressUri();
    public String getDisplayName();
    public boolean isAudioMuted();
    public boolean isAudioMutedByModerator();
    public boolean isSilenced();
    public boolean isPaused();
    public boolean isTalking();
    public boolean isVideoMuted();
    public boolean isVideoMutedByModerator();
    public boolean isVisible();
    public Properties getProperties();
    public Object getProviderData();
    public ParticipantStatus getStatus();
    public boolean isModerator();
    /** Asks the call's provider to mute this participant's audio. */
    public void muteAudio() throws TelephonyServiceException;
    public void unmuteAudio() throws TelephonyServiceException;
}
