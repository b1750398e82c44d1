/*
 * Tells a call's listeners that its video layouts changed.
 */
package com.ibm.collaboration.realtime.telephony.internal.event;

import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import java.util.List;

/**
 * A change of the video layouts of a call.
 */
public interface VideoEvent extends CallEvent {
    /**
     * The new layouts, as a raw List.
     */
    public List getVideoLayouts();
}
