/*
 * Registration point for MediaEventListener callbacks: listeners are added and removed here.
 */
package com.ibm.collaboration.realtime.telephony.media;

/**
 * Registers listeners for media events.
 */
public interface MediaEventManager {
    public void addListener(MediaEventListener listener);
    public void removeListener(MediaEventListener listener);
}
