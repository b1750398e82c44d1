/*
 * Exposes a call's state only as a string, to be compared by value.
 */
package com.ibm.collaboration.realtime.telephony;

/**
 * The state of a call: "created", "starting", "connected" or "ended".
 */
public interface CallStatus {
    public String getStatus();
}
