package com.lotus.sametime.awareness;

/** Stand-in for the community toolkit's awareness service listener. */
public interface AwarenessServiceListener {
    void serviceAvailable(AwarenessServiceEvent event);

    void serviceUnavailable(AwarenessServiceEvent event);
}
