package com.lotus.sametime.awareness;

import java.util.EventObject;

/** Stand-in for the community toolkit's awareness service event. */
public class AwarenessServiceEvent extends EventObject {
    AwarenessServiceEvent(AwarenessService source) {
        super(source);
    }
}
