/*
 * Reads and sets a participant's connection state as a string.
 */
package com.ibm.collaboration.realtime.telephony.internal;

/**
 * The connection state of a participant, such as "connected" or "disconnected".
 */
public interface ParticipantStatusInternal extends com.ibm.collaboration.realtime.telephony.ParticipantStatus {
    public String getStatus();
    public void setStatus(String status);
}
