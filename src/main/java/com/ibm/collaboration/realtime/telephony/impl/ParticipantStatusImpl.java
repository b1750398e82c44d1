/*
 * Holds a participant's status as one volatile string, starting at "connecting" and replaced whole
 * by setStatus, so a change on one thread is seen by readers on others; toString returns that
 * text.
 */
package com.ibm.collaboration.realtime.telephony.impl;

import com.ibm.collaboration.realtime.telephony.internal.ParticipantStatusInternal;

/**
 * A participant's status; a new participant is "connecting".
 */
public class ParticipantStatusImpl implements ParticipantStatusInternal {
    private volatile String _status = "connecting"; //$NON-NLS-1$

    ParticipantStatusImpl() {
    }
    public String getStatus() {
        return _status;
    }
    public void setStatus(String status) {
        _status = status;
    }
    public String toString() {
        return _status;
    }
}
