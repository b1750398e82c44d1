package com.ibm.collaboration.realtime.telephony.internal.event;

import com.ibm.collaboration.realtime.telephony.event.CallEvent;

/**
 * Call event internal extensions.
 */
public interface CallEventInternal extends CallEvent{
    /** Represent telephony event provider video layout change */
    public final static String EVENT_PROVIDER_VIDEO_LAYOUT_CHANGE = "providerVideoLayoutChange";
}
