package com.ibm.collaboration.realtime.presence;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

//
// A class holding a set of presentities and groups. New presentities and groups
// can be added and they can be removed. Listeners registered on the set are
// passed on to every member, and the whole set is subscribed through the
// presence service.
//

public class PresentitySet implements Subscribable {

	/**
	 * Registered once per class, so every set shares this logger.
	 */
	private static final Logger _logger = Logger.getLogger(PresentitySet.class.getName());

	Hashtable _presentities = new Hashtable(); // The presenties in the set (PresentityKey's are keys)
	/**
	 * Group members, keyed by PresentityKey like _presentities but kept apart so each goes to the
	 * service in its own argument.
	 */
	Hashtable _groups = new Hashtable();
	// Listeners registered to this set; they are copied to each member.
	private Vector _setListeners = new Vector(1);
	/**
	 * Becomes true only when the service confirms through subscribed(); subscribe() itself leaves
	 * it false, and subscribeFailed() or unsubscribe() reset it.
	 */
	protected boolean _isSubscribed = false;
	protected String _setId;
	protected RtcSession _session; // Needed for subscribe stuff (get the PresenceService)
	protected PresenceService _presenceService;

	/**
	 * The session must not be null: its presence service is fetched and cast here.
	 */
	protected PresentitySet(String setId, RtcSession session) {
		super();
		_session = session;
		_presenceService = (PresenceService) session.getPresenceService();
		_setId = setId;
	}

	// Adds presentities to the set; when the set is subscribed, the new members
	// are subscribed as well.
	protected void addPresentities(Presentity[] presentities) {
		_logger.entering(PresentitySet.class.getName(), "addPresentities");
		PresentityKey[] pKeys = new PresentityKey[presentities.length];
		for (int i = 0; i < presentities.length; i++) {
			Presentity p = presentities[i];
			// If already a member, skip it
			if (_presentities.containsKey(p.getKey())) {
				continue;
			}
			// Members are marked so their subscription state follows the set rather than being
			// changed one by one.
			p.markAsUnsubscribable();
			_presentities.put(p.getKey(), p);

			// The member must report to every listener attached through the set, including ones
			// added earlier.
			this.copySetListenersToPresentity(p);
			if (_isSubscribed) {
				p.subscribedAsSetMember();
				pKeys[i] = p.getKey(); // only save the successful added presentities
			}
		}
		if (_isSubscribed) {
			// Only person keys go to the service here; the group argument is null.
			_presenceService.subscribeSet(_setId, pKeys, null);
		}
	}

	// Adds groups to the set; when the set is subscribed, the new groups are
	// subscribed as well.
	protected void addGroups(Presentity[] presentities) {
		_logger.entering(PresentitySet.class.getName(), "addGroups");
		PresentityKey[] gKeys = new PresentityKey[presentities.length];
		for (int i = 0; i < presentities.length; i++) {
			Presentity p = presentities[i];
			// If already active, skip it
			if (_groups.containsKey(p.getKey())) {
				continue;
			}
			p.markAsUnsubscribable();
			_groups.put(p.getKey(), p);

			copySetListenersToPresentity(p);
			if (_isSubscribed) {
				p.subscribedAsSetMember();
				gKeys[i] = p.getKey();
			}
		}
		if (_isSubscribed) {
			// Only group keys go to the service here; the person argument is null.
			_presenceService.subscribeSet(_setId, null, gKeys);
		}
	}

	// Copies every listener of this set to a newly added person (group), so the
	// member delivers its events to the listeners attached through the set.
	private void copySetListenersToPresentity(Presentity presentity) {
		// Iterating without a lock works because add/removeSetListener swap in a new Vector rather
		// than changing the one being read.
		for (PresentityListener pWL : (Vector<PresentityListener>) this._setListeners) {
			presentity.addPresentityListener(pWL);
		}
	}

	protected synchronized void removePresentities(PresentityKey[] pKeys) {
		_logger.entering(PresentitySet.class.getName(), "removePresentities");
		PresentityKey gArray[] = new PresentityKey[pKeys.length];

		for (int i = 0; i < pKeys.length; i++) {
			PresentityKey pKey = pKeys[i];
			// Hashtable.remove returns null for a key not in the set and throws
			// NullPointerException for a null key.
			Presentity oldPerson = (Presentity) _presentities.remove(pKey);
			if (oldPerson == null) {
				continue;
			}
			// Detaching the set listeners stops the removed member from reporting to them.
			removeSetListenersFromPresentity(oldPerson);
			if (_isSubscribed) {
				oldPerson.unsubscribedAsSetMember();
				gArray[i] = oldPerson.getKey(); // Only save the successfully removed presentities
			}
		}
		if (_isSubscribed) {
			// The service answers through removedFromSet or removeFromSetFailed on
			// _serviceListener.
			_presenceService.removeFromSet(_setId, gArray, null);
		}
	}

	private void removeSetListenersFromPresentity(Presentity oldPres) {
		_logger.entering(PresentitySet.class.getName(), "removeSetListenersFromPerson");
		for (PresentityListener pWL : (Vector<PresentityListener>) this._setListeners) {
			oldPres.removePresentityListener(pWL);
		}
	}

	protected void removeGroups(PresentityKey[] presence) {
		_logger.entering(PresentitySet.class.getName(), "removeGroups");
		PresentityKey gArray[] = new PresentityKey[presence.length];

		for (int i = 0; i < presence.length; i++) {
			PresentityKey gKey = presence[i];
			Presentity oldGroup = (Presentity) _groups.remove(gKey);
			if (oldGroup == null) {
				continue;
			}
			removeSetListenersFromPresentity(oldGroup);
			if (_isSubscribed) {
				oldGroup.unsubscribedAsSetMember();
				gArray[i] = oldGroup.getKey(); // Only save the successfully removed presentities
			}
		}
		if (_isSubscribed) {
			_presenceService.removeFromSet(_setId, null, gArray);
		}
	}

	/**
	 * @return the Presentity in a set, identified by the key, null if not found
	 */
	protected Presentity getPresentity(PresentityKey key) {
		return (Presentity) _presentities.get(key);
	}

	protected Presentity getPresentityGroup(PresentityKey key) {
		return (Presentity) _groups.get(key);
	}

	/**
	 * Returns an array with the presentity keys of the presentities in the set
	 */
	protected PresentityKey[] getPresentityKeys() {
		// The array is sized to the table, so toArray fills it in place; an empty set gives a
		// zero-length array.
		PresentityKey[] keys = new PresentityKey[_presentities.size()];
		_presentities.keySet().toArray(keys);
		return keys;
	}

	protected PresentityKey[] getGroupKeys() {
		PresentityKey[] keys = new PresentityKey[_groups.size()];
		_groups.keySet().toArray(keys);
		return keys;
	}

	public void subscribe() {
		_logger.entering(PresentitySet.class.getName(), "subscribe");
		// The subscription itself is handled by the presence service
		_presenceService.putSetListener(_setId, _serviceListener);
		for (Presentity presentity : (Collection<Presentity>) _presentities.values()) {
			presentity.subscribedAsSetMember();
		}
		for (Presentity group : (Collection<Presentity>) _groups.values()) {
			group.subscribedAsSetMember();
		}
		// _isSubscribed is not set here; it waits for the subscribed event.
		_presenceService.subscribeSet(_setId, getPresentityKeys(), getGroupKeys());
	}

	public void unsubscribe() {
		_logger.entering(PresentitySet.class.getName(), "unsubscribe");
		_presenceService.removeSetListener(_setId);
		for (Presentity presentity : (Collection<Presentity>) _presentities.values()) {
			presentity.unsubscribedAsSetMember();
		}
		for (Presentity group : (Collection<Presentity>) _groups.values()) {
			group.unsubscribedAsSetMember();
		}
		_presenceService.unsubscribeSet(_setId);
		// Unlike subscribe(), this clears the flag at once without waiting for a reply.
		_isSubscribed = false;
	}

	public boolean isSubscribed() {
		return _isSubscribed;
	}

	protected synchronized void addSetListener(PresentityListener listener) {
		_logger.entering(PresentitySet.class.getName(), "addSetListener");
		// Copy-on-write: clone, change, then swap the reference, so loops over the old Vector keep
		// a stable list.
		Vector newSetListeners = (Vector) _setListeners.clone();
		newSetListeners.add(listener);
		_setListeners = newSetListeners;

		// Existing members get the listener here; later members get it from
		// copySetListenersToPresentity.
		for (Presentity presentity : (Collection<Presentity>) _presentities.values()) {
			presentity.addPresentityListener(listener);
		}
		for (Presentity group : (Collection<Presentity>) _groups.values()) {
			group.addPresentityListener(listener);
		}
	}

	protected synchronized void removeSetListener(PresentityListener removeListener) {
		_logger.entering(PresentitySet.class.getName(), "removeSetListener");
		Vector newSetListeners = (Vector) _setListeners.clone();
		// Vector.remove drops only the first match, so a listener added twice stays registered
		// once.
		newSetListeners.remove(removeListener);
		_setListeners = newSetListeners;

		for (Presentity presentity : (Collection<Presentity>) _presentities.values()) {
			presentity.removePresentityListener(removeListener);
		}
		for (Presentity group : (Collection<Presentity>) _groups.values()) {
			group.removePresentityListener(removeListener);
		}
	}

	////// Events for the sets

	protected void removedFromSet(PresenceServiceSetEvent event) {
	}

	protected void removeFromSetFailed(PresenceServiceSetEvent event) {
		// The remove failed; the _presentities/_groups objects stay unchanged
	}

	protected void subscribed(PresenceServiceSetEvent event) {
		// Set before notifying, so listeners calling isSubscribed() already see true.
		_isSubscribed = true;
		Iterator iterator = this._setListeners.iterator();
		// One event goes to all listeners; its getSet() is this set and getPresentity() is null.
		SubscribeEvent pEvent = new SubscribeEvent(this);
		while (iterator.hasNext()) {
			((PresentityListener) iterator.next()).subscribed(pEvent);
		}
	}

	protected void subscribeFailed(PresenceServiceSetEvent event) {
		_isSubscribed = false;
		Iterator iterator = this._setListeners.iterator();
		SubscribeEvent pEvent = new SubscribeEvent(this);
		while (iterator.hasNext()) {
			((PresentityListener) iterator.next()).subscribeFailed(pEvent);
		}
	}

	public String getSetId() {
		return _setId;
	}

	// Forwards the presence service's set events to this set
	protected PresenceServiceSetListener _serviceListener = new PresenceServiceSetListener() {
		public void removedFromSet(PresenceServiceSetEvent event) {
			PresentitySet.this.removedFromSet(event);
		}

		public void removeFromSetFailed(PresenceServiceSetEvent event) {
			PresentitySet.this.removeFromSetFailed(event);
		}

		public void subscribed(PresenceServiceSetEvent event) {
			PresentitySet.this.subscribed(event);
		}

		public void subscribeFailed(PresenceServiceSetEvent event) {
			PresentitySet.this.subscribeFailed(event);
		}
	};
}
