/*
 * Wraps one participant as a table row; CallParticipantTable replaces the wrapper, rather than
 * changing it, when another object with the same id arrives.
 */
package com.ibm.collaboration.realtime.telephony.ui.internal;

import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;

/**
 * A row of the participant table: the call participant it shows.
 */
public class TableCallParticipant {
    private final ParticipantInternal _participant;

    public TableCallParticipant(ParticipantInternal participant) {
        _participant = participant;
    }

    public ParticipantInternal getCallParticipant() {
        return _participant;
    }
}
