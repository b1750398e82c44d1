/*
 * Keeps per-session listener tables for presence subscriptions and routes subscription results to
 * them: presentity and group listeners are keyed by PresentityKey, and set listeners by set name.
 * Subclasses call the protected send methods. Each one looks up the single listener for a key and
 * does nothing when none is registered. serviceDown notifies every presentity and group listener,
 * while release clears all three tables and drops the session.
 */
package com.ibm.collaboration.realtime.internal.presence;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.presence.PresenceService;
import com.ibm.collaboration.realtime.presence.PresenceServiceGroupListener;
import com.ibm.collaboration.realtime.presence.PresenceServicePresentityListener;
import com.ibm.collaboration.realtime.presence.PresenceServiceSetEvent;
import com.ibm.collaboration.realtime.presence.PresenceServiceSetListener;
import com.ibm.collaboration.realtime.presence.PresenceServiceSubscribeEvent;
import com.ibm.collaboration.realtime.presence.PresenceServiceSubscribeListener;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

public abstract class PresenceServiceImpl implements PresenceService {

	protected RtcSession _rtcSession;
	/**
	 * Each table holds at most one listener per key, so a later put for the same key replaces the
	 * earlier listener. Hashtable rejects null keys and values with a NullPointerException, so put
	 * calls need non-null arguments.
	 */
	protected Hashtable _presentityListeners = new Hashtable();
	protected Hashtable _groupListeners = new Hashtable();
	protected Hashtable _setListeners = new Hashtable();
	private static final Logger _logger = Logger.getLogger(PresenceServiceImpl.class.getName());
	
	
	public PresenceServiceImpl(RtcSession session) {
		_rtcSession = session;
	}

	public RtcSession getRtcSession(){
		return _rtcSession;
	}
	
	public synchronized void putPresentityListener(PresentityKey key,
			PresenceServicePresentityListener listener) {
		_presentityListeners.put(key, listener);
	}

	public synchronized void putGroupListener(PresentityKey key,
			PresenceServiceGroupListener listener) {
		_groupListeners.put(key, listener);
	}

	public synchronized void removePresentityListener(PresentityKey key) {
		_presentityListeners.remove(key);
	}

	public synchronized void removeGroupListener(PresentityKey key) {
		_groupListeners.remove(key);
	}
	
	public synchronized void putSetListener(String setName,
			PresenceServiceSetListener setListener) {
		_setListeners.put(setName,setListener);
	}
	
	public synchronized void removeSetListener(String setName) {
		_setListeners.remove(setName);
	}
	
	/**
	 * Entries in the presentity table are cast to PresenceServiceSubscribeListener, so any
	 * listener stored there must also be of that type or this throws ClassCastException.
	 */
	protected void sendSubscribedPresentity(PresentityKey presentity) {
		PresenceServiceSubscribeListener listener = 
			(PresenceServiceSubscribeListener)_presentityListeners.get(presentity);
		if (listener != null) {
			listener.subscribed(new PresenceServiceSubscribeEvent(presentity));
		}
	}

	/**
	 * Same lookup as for presentities, but against the group table; a key with no group listener
	 * is ignored.
	 */
	protected void sendSubscribedGroup(PresentityKey group) {
		PresenceServiceSubscribeListener listener = 
			(PresenceServiceSubscribeListener)_groupListeners.get(group);
		if (listener != null) {
			listener.subscribed(new PresenceServiceSubscribeEvent(group));
		}
	}
	
	/**
	 * Set events carry only the set name, which is also the key passed to putSetListener.
	 */
	protected void sendSubscribedSet (String setName) {
		PresenceServiceSetListener canonicalListener =
			(PresenceServiceSetListener) _setListeners.get(setName);
		if (canonicalListener != null) {
			canonicalListener.subscribed(new PresenceServiceSetEvent(setName));
		}
	}		
	
	protected void sendSubscribeFailedPresentity(PresentityKey presentity) {
		PresenceServiceSubscribeListener listener = 
			(PresenceServiceSubscribeListener)_presentityListeners.get(presentity);
		if (listener != null) {
			listener.subscribeFailed(new PresenceServiceSubscribeEvent(presentity));
		}
	}

	protected void sendSubscribeFailedGroup(PresentityKey group) {
		PresenceServiceSubscribeListener listener = 
			(PresenceServiceSubscribeListener)_groupListeners.get(group);
		if (listener != null) {
			listener.subscribeFailed(new PresenceServiceSubscribeEvent(group));
		}
	}
	
	protected void sendSubscribeFailedSet (String setName) {
		PresenceServiceSetListener canonicalListener =
			(PresenceServiceSetListener) _setListeners.get(setName);
		if (canonicalListener != null) {
			canonicalListener.subscribeFailed(new PresenceServiceSetEvent(setName));
		}
	}
	
	/**
	 * removedFromSet and removeFromSetFailed reach the same set listener, and neither removes it
	 * from the table; that is left to removeSetListener or release.
	 */
	protected void sendRemovedFromSet (String setName) {
		PresenceServiceSetListener canonicalListener =
			(PresenceServiceSetListener) _setListeners.get(setName);
		if (canonicalListener != null) {
			canonicalListener.removedFromSet(new PresenceServiceSetEvent(setName));
		}
	}

	protected void sendRemoveFromSetFailed (String setName) {
		PresenceServiceSetListener canonicalListener =
			(PresenceServiceSetListener) _setListeners.get(setName);
		if (canonicalListener != null) {
			canonicalListener.removeFromSetFailed(new PresenceServiceSetEvent(setName));
		}
	}

	public synchronized void serviceDown() {
		_logger.entering(PresenceServiceImpl.class.getName(), "serviceDown");
		// Locks this object and then each table in turn. The inner lock is the Hashtable's own
		// monitor, so its synchronized methods cannot change the table while its values are
		// iterated. Group listeners are told only after every presentity listener has been told.
		synchronized (_presentityListeners) {
			if (_presentityListeners.values() != null) {
				for (Iterator i = _presentityListeners.values().iterator(); i.hasNext();) {
					PresenceServiceSubscribeListener serviceListener = (PresenceServiceSubscribeListener)i.next();
					serviceListener.serviceDown();
				}
			}
		}
		synchronized (_groupListeners) {
			if (_groupListeners.values() != null) {
				for (Iterator i = _groupListeners.values().iterator(); i.hasNext();) {
					PresenceServiceSubscribeListener serviceListener = (PresenceServiceSubscribeListener)i.next();
					serviceListener.serviceDown();
				}
			}
		}
	}

	/**
	 * After this, getRtcSession returns null and each send method finds no listener and returns
	 * without effect.
	 */
	public void release() {
		_presentityListeners.clear();
		_groupListeners.clear();
		_setListeners.clear();
		_rtcSession = null;
	}

}
