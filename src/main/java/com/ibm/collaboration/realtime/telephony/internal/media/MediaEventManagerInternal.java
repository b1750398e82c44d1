/*
 * Lets a provider plug its media engine in behind the media event manager.
 */
package com.ibm.collaboration.realtime.telephony.internal.media;

import com.ibm.collaboration.realtime.telephony.media.MediaEventManager;

/**
 * The media event manager as a provider sees it: the provider's media engine becomes the delegate
 * that the client's media event listeners are registered with.
 */
public interface MediaEventManagerInternal extends MediaEventManager {
    /**
     * The engine's manager becomes the one that listeners are registered with.
     */
    public void setDelegate(MediaEventManager delegate);
}
