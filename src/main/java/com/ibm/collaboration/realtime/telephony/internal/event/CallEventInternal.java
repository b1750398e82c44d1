/*
 * Adds setters to the CallEvent interface so an event's fields can be filled in after it is
 * created, and defines the event-type name for provider video layout changes.
 */
package com.ibm.collaboration.realtime.telephony.internal.event;

import com.ibm.collaboration.realtime.telephony.event.CallEvent;

/**
 * Call event internal extensions.
 */
public interface CallEventInternal extends CallEvent{
    /** Represent telephony event provider video layout change */
    public final static String EVENT_PROVIDER_VIDEO_LAYOUT_CHANGE = "providerVideoLayoutChange";
    /**
     * Takes the event type as a String, such as EVENT_PROVIDER_VIDEO_LAYOUT_CHANGE above.
     */
    public void setEventType(String value);
    public void setDetails(String value);
    public void setProviderData(Object value);
    public void setAddressUri(String value);
    public void setCallId(String value);
    public void setIsAudioOnly(boolean value);
    public void setIsVideoOnly(boolean value);
    public void setParticipantId(String value);
    public void setReason(String value);
}
