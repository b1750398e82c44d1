package com.ibm.collaboration.realtime.telephony.impl.media;

import com.ibm.collaboration.realtime.telephony.media.MediaEventListener;
import com.ibm.collaboration.realtime.telephony.media.MediaEventManager;
import org.eclipse.core.runtime.ListenerList;

/**
 * Keeps the media event listeners of the client.
 */
public class MediaEventManagerImpl implements MediaEventManager {
    private final ListenerList<MediaEventListener> _listeners = new ListenerList<MediaEventListener>();

    public void addListener(MediaEventListener listener) {
        _listeners.add(listener);
    }
    public void removeListener(MediaEventListener listener) {
        _listeners.remove(listener);
    }
}
