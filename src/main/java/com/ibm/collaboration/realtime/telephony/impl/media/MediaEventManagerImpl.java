/*
 * Keeps its own list of media event listeners, so they outlive any one delegate: each add or
 * remove is recorded here and mirrored onto the delegate when one is set. All three methods hold
 * this object's lock, so a listener change cannot interleave with a delegate swap.
 */
package com.ibm.collaboration.realtime.telephony.impl.media;

import com.ibm.collaboration.realtime.telephony.internal.media.MediaEventManagerInternal;
import com.ibm.collaboration.realtime.telephony.media.MediaEventListener;
import com.ibm.collaboration.realtime.telephony.media.MediaEventManager;
import org.eclipse.core.runtime.ListenerList;

/**
 * Keeps the media event listeners of the client and registers them with the delegate, the media
 * engine of the provider that set one.
 */
public class MediaEventManagerImpl implements MediaEventManagerInternal {
    private final ListenerList<MediaEventListener> _listeners = new ListenerList<MediaEventListener>();
    private MediaEventManager _delegate = null;

    public synchronized void addListener(MediaEventListener listener) {
        _listeners.add(listener);
        if (_delegate != null) {
            _delegate.addListener(listener);
        }
    }
    public synchronized void removeListener(MediaEventListener listener) {
        _listeners.remove(listener);
        if (_delegate != null) {
            _delegate.removeListener(listener);
        }
    }
    public synchronized void setDelegate(MediaEventManager delegate) {
        for (MediaEventListener l : _listeners) {
            // Each kept listener leaves the old delegate before joining the new one, so listeners
            // added before any delegate existed reach the one set later; with null only detaching
            // happens, and passing the current delegate again removes and re-adds each listener.
            if (_delegate != null) {
                _delegate.removeListener(l);
            }
            if (delegate != null) {
                delegate.addListener(l);
            }
        }
        _delegate = delegate;
    }
}
