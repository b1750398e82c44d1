/*
 * A Properties map tagged with a fixed id. Call creates one per participant id and merges the
 * reported properties into it.
 */
package com.ibm.collaboration.realtime.telephony.tcspi;

import java.util.Properties;

/**
 * A participant of a conference call: its properties by name
 * (com.ibm.telephony.conferencing.property.*).
 */
public class Participant extends Properties {
    private static final long serialVersionUID = 1L;
    private final String _id;

    public Participant(String id) {
        _id = id;
    }
    public String getId() {
        return _id;
    }
}
