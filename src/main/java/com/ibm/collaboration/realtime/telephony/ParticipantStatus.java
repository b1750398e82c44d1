/*
 * Exposes a participant's state only as a string, to be compared by value.
 */
package com.ibm.collaboration.realtime.telephony;

/**
 * Where a participant stands in a call: invited, connected, disconnected, declined...
 */
public interface ParticipantStatus {
    public String getStatus();
}
