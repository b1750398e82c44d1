/*
 * Adds a joining participant's display name, roles, properties and community to a call event. The
 * call names an unseen participant by the display name and marks moderators from it.
 */
package com.ibm.collaboration.realtime.telephony.event;

import java.util.Properties;

/**
 * A participant joined a call.
 */
public interface ParticipantAddedEvent extends CallEvent {
    public String getDisplayName();
    public boolean isInitiator();
    public boolean isModerator();
    public Properties getProperties();
    public String getCommunityId();
    public void setCommunityId(String value);
    public void setDisplayName(String value);
}
