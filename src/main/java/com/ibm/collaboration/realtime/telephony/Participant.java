package com.ibm.collaboration.realtime.telephony;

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
}
