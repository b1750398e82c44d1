/*
 * Adds a setter to the read-only call status so the owning code can replace it.
 */
package com.ibm.collaboration.realtime.telephony.impl;

import com.ibm.collaboration.realtime.telephony.CallStatus;

/**
 * A call's status as the call changes it.
 */
public interface CallStatusInternal extends CallStatus {
    public void setStatus(String status);
}
