/*
 * Keeps one watched user's presence as a table of contacts keyed by login id, updating it from
 * presence events and telling the document listeners of each change. userStatusChanged creates
 * contacts, replaces their status and reports when the person as a whole turns online or offline.
 * Location and capability events rewrite every contact. Each change builds a new PersonContact
 * with the updated fields and puts it back under the same id before notifying.
 */
package com.ibm.collaboration.realtime.internal.sametime;

import com.ibm.collaboration.realtime.CapabilitiesList;
import com.ibm.collaboration.realtime.Location;
import com.ibm.collaboration.realtime.NullValueException;
import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.internal.presence.person.PersonDocument;
import com.ibm.collaboration.realtime.presence.PresenceServicePresentityEvent;
import com.ibm.collaboration.realtime.presence.person.Person;
import com.ibm.collaboration.realtime.presence.person.PersonContact;
import com.lotus.sametime.awareness.STWatchedUser;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A watched Sametime user: one contact per login id, kept from the toolkit's status, location,
 * capability and attribute events and reported to the document listeners.
 */
public class STPersonDocument extends PersonDocument implements STPresenceServiceListener {

	/**
	 * Starts with no contacts; a contact appears with the first status event that is not offline.
	 */
	public STPersonDocument() {
	}

	/**
	 * A member of a watched public group; its events come through the group's document.
	 */
	public STPersonDocument(STWatchedUser user, PresentityKey group, RtcSession session) {
		// The key comes from the watched user, and the user's current status is applied at once,
		// so an online member starts with one contact.
		super(STRtcSession.createPresentityKey(user), session);
		userStatusChanged(user);
	}

	public void contentChanged(PresenceServicePresentityEvent evt) {
	}

	public void groupCleared(STWatchedUser member) {
	}

	public void userStatusChanged(STWatchedUser user) {
		String id = user.getId().getId();
		String status = STRtcSession.statusToString(user.getStatus());
		// The online state is sampled before and after the change, so only a real transition is
		// reported.
		boolean wasOnline = isPersonOnline(_contacts);
		PersonContact old = (PersonContact) _contacts.get(id);
		// The display name follows every event, even an offline event for an unknown contact.
		_displayName = user.getName();
		// An offline event for a contact never seen adds nothing and reports nothing.
		if (old == null && Person.PERSON_STATUS_OFFLINE.equals(status)) {
			return;
		}
		// Going offline drops the location. A known contact otherwise keeps its location and
		// capabilities, and a new contact starts with an empty list. For example, a known contact
		// going offline stays in the table with offline status, no location and its old
		// capabilities, and is reported as a status change.
		PersonContact contact = new PersonContact(id, status, user.getStatus().getDescription(),
				old == null || Person.PERSON_STATUS_OFFLINE.equals(status) ? null : old.getLocation(),
				old == null ? new CapabilitiesList() : old.getCapabilities());
		_contacts.put(id, contact);
		if (old == null) {
			notifyContactAdded(contact);
		} else {
			notifyStatusChanged(contact);
		}
		boolean isOnline = isPersonOnline(_contacts);
		// Turned-online or turned-offline fires only when isPersonOnline changes across this
		// event; a change between two online statuses fires neither.
		if (isOnline && !wasOnline) {
			notifyTurnedOnline();
		} else if (wasOnline && !isOnline) {
			notifyTurnedOffline();
		}
	}

	public void locationChanged(com.lotus.sametime.location.Location location) {
		// The one location is given to every contact, and each contact is reported as a location
		// change.
		Location l = STSelf.fromSTLocation(location);
		for (Enumeration e = _contacts.elements(); e.hasMoreElements();) {
			PersonContact c = (PersonContact) e.nextElement();
			PersonContact contact = new PersonContact(c.getContactId(), c.getStatus(), c.getStatusDescription(), l, c.getCapabilities());
			_contacts.put(c.getContactId(), contact);
			notifyLocationChanged(contact);
		}
	}

	public void locationRemoved(com.lotus.sametime.location.Location location) {
		// Clears the location of every contact and reports each one.
		for (Enumeration e = _contacts.elements(); e.hasMoreElements();) {
			PersonContact c = (PersonContact) e.nextElement();
			PersonContact contact = new PersonContact(c.getContactId(), c.getStatus(), c.getStatusDescription(), null, c.getCapabilities());
			_contacts.put(c.getContactId(), contact);
			notifyLocationRemoved(contact);
		}
	}

	/**
	 * values maps login ids to the capability's value; a contact missing from it no longer has
	 * the capability.
	 */
	public void contactsCapabilityChanged(String capability, Hashtable values, PresentityKey presentity, String groupId) {
		// Example: if values holds only id a with "x", contact a gets the capability as "x", and
		// contact b loses it if b had it. A contact b without the capability is left unreported.
		for (Enumeration e = _contacts.elements(); e.hasMoreElements();) {
			PersonContact c = (PersonContact) e.nextElement();
			String value = (String) values.get(c.getContactId());
			if (value != null) {
				setCapability(c, capability, value);
			} else if (c.getCapabilities().exists(capability)) {
				setCapability(c, capability, null);
			}
		}
	}

	public void userCapabilityChanged(String capability, String value, PresentityKey presentity, String groupId) {
		// Applies the same value to every contact, reporting each one.
		for (Enumeration e = _contacts.elements(); e.hasMoreElements();) {
			setCapability((PersonContact) e.nextElement(), capability, value);
		}
	}

	public void userCapabilityRemoved(String capability, PresentityKey presentity, String groupId) {
		for (Enumeration e = _contacts.elements(); e.hasMoreElements();) {
			setCapability((PersonContact) e.nextElement(), capability, null);
		}
	}

	public void userAttributeChanged(int key, String value, PresentityKey presentity, String groupId) {
		// Attributes belong to the person rather than to a contact, so they pass straight to the
		// listeners.
		notifyAttributeChanged(key, value);
	}

	public void userAttributeRemoved(int key, PresentityKey presentity, String groupId) {
		notifyAttributeRemoved(key);
	}

	/** Sets the capability of the contact, or removes it when value is null. */
	private void setCapability(PersonContact c, String capability, String value) {
		CapabilitiesList caps = c.getCapabilities();
		try {
			if (value != null) {
				caps.put(capability, value);
			} else {
				caps.remove(capability);
			}
		} catch (NullValueException ex) {
			return;
		}
		PersonContact contact = new PersonContact(c.getContactId(), c.getStatus(), c.getStatusDescription(), c.getLocation(), caps);
		_contacts.put(c.getContactId(), contact);
		if (value != null) {
			notifyCapabilityChanged(contact, capability, value);
		} else {
			notifyCapabilityRemoved(contact, capability);
		}
	}
}
