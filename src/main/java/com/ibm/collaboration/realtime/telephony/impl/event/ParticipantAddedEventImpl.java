/*
 * Call event announcing a participant, carrying a display name, a community id and a properties
 * set the caller fills through getProperties.
 */
package com.ibm.collaboration.realtime.telephony.impl.event;

import com.ibm.collaboration.realtime.telephony.event.ParticipantAddedEvent;
import java.util.Properties;

/**
 * A participant joined a call.
 */
public class ParticipantAddedEventImpl extends CallEventImpl implements ParticipantAddedEvent {
    private static final long serialVersionUID = 1L;
    private String _displayName = null;
    private String _communityId = null;
    /**
     * Final and created empty, with no setter; callers add entries to the returned object itself.
     */
    private final Properties _properties = new Properties();

    ParticipantAddedEventImpl() {
    }
    public String getDisplayName() {
        return _displayName;
    }
    public void setDisplayName(String value) {
        _displayName = value;
    }
    public String getCommunityId() {
        return _communityId;
    }
    public void setCommunityId(String value) {
        _communityId = value;
    }
    public boolean isInitiator() {
        // Always false whatever the event describes, and isModerator below is the same.
        return false;
    }
    public boolean isModerator() {
        return false;
    }
    public Properties getProperties() {
        return _properties;
    }
}
