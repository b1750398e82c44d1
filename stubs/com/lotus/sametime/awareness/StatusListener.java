package com.lotus.sametime.awareness;

/** Stand-in for the community toolkit's status listener. */
public interface StatusListener {
    void userStatusChanged(StatusEvent event);

    void groupCleared(StatusEvent event);
}
