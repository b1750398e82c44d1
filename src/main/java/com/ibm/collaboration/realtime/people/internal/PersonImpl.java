/*
 * Represents one person by contact id and community and, once given a signed-in session, watches
 * its presence. Watching subscribes a presence Person whose listener turns RTC status strings into
 * status numbers, fires "status" changes and keeps the capabilities list current. The name is the
 * contact id, which also stands in for the display name until one is set; directory info, location
 * and plug-in data are filled in by other code.
 */
package com.ibm.collaboration.realtime.people.internal;

import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;

import com.ibm.collaboration.realtime.CapabilitiesList;
import com.ibm.collaboration.realtime.Location;
import com.ibm.collaboration.realtime.NullValueException;
import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.presence.person.ContactCapabilityEvent;
import com.ibm.collaboration.realtime.presence.person.ContactStatusEvent;
import com.ibm.collaboration.realtime.presence.person.Person;
import com.ibm.collaboration.realtime.presence.person.PersonAdapter;
import com.ibm.collaboration.realtime.presence.person.PersonContact;
import com.ibm.collaboration.realtime.presence.person.PersonEvent;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

/**
 * A person known by contact id in a community, watched through the community's presence service
 * when the community is signed in; status changes reach the property change listeners as
 * "status", and the capabilities it announces fill its capabilities list. The name is the contact
 * id, the display name too until one is set; directory and location info are filled by whoever
 * learns them.
 */
public class PersonImpl implements PersonInternal {

	private final String contactId;
	private final String communityId;
	private DirectoryInfo directoryInfo;
	private final Location location = new Location();
	private final CapabilitiesList capabilities = new CapabilitiesList();
	private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
	private final Map<String, Object> data = new HashMap<String, Object>();
	/**
	 * A PeopleUtil status number; 0 until the first presence event arrives.
	 */
	private int status;
	private String displayName;
	private boolean telephoneNumber;
	/**
	 * Set on the first watch with a session, so a person subscribes at most once.
	 */
	private boolean watched;

	public PersonImpl(String contactId, String communityId, RtcSession session) {
		this.contactId = contactId;
		this.communityId = communityId;
		// With a null session the person stays unwatched until
		// PeopleServiceInternal.loadPersonData calls watch.
		watch(session);
	}

	/** Starts watching the person's presence in the session, once; a null session does nothing. */
	public synchronized void watch(RtcSession session) {
		if (session != null && !watched) {
			watched = true;
			// This Person is the presence class imported from presence.person, not the people
			// interface.
			Person presence = new Person(new PresentityKey(contactId), session);
			presence.addPersonListener(new PersonAdapter() {
				public void statusChanged(ContactStatusEvent event) {
					setStatus(PeopleUtil.convertFromRtcStatus(event.getStatus()));
				}

				public void turnedOnline(PersonEvent event) {
					// The capabilities of the contact are copied over existing keys, and keys the
					// contact lacks are kept.
					PersonContact contact = event.getPerson().getContact(contactId);
					if (contact != null) {
						capabilities.getCapabilities().putAll(contact.getCapabilities().getCapabilities());
						setStatus(PeopleUtil.convertFromRtcStatus(contact.getStatus()));
					}
				}

				public void turnedOffline(PersonEvent event) {
					setStatus(0);
				}

				public void capabilityChanged(ContactCapabilityEvent event) {
					try {
						capabilities.put(event.getCapabilityKey(), event.getCapabilityValue());
					} catch (NullValueException e) {
						capabilities.remove(event.getCapabilityKey());
					}
				}

				public void capabilityRemoved(ContactCapabilityEvent event) {
					capabilities.remove(event.getCapabilityKey());
				}
			});
			// Subscribes only after the listener is in place.
			presence.subscribe();
		}
	}

	private void setStatus(int newStatus) {
		int old = status;
		status = newStatus;
		// PropertyChangeSupport fires nothing when old and new values are equal, so 2 followed by
		// 2 sends no event; listeners run on the thread that delivered the presence event.
		listeners.firePropertyChange("status", old, status);
	}

	public String getContactId() {
		return contactId;
	}

	public String getCommunityId() {
		return communityId;
	}

	public String getName() {
		return contactId;
	}

	public String getDisplayName() {
		return displayName == null ? contactId : displayName;
	}

	public void setDisplayName(String displayName) {
		String old = getDisplayName();
		this.displayName = displayName;
		// Fires only when the displayed name changes; setting null falls back to the contact id.
		listeners.firePropertyChange("displayName", old, getDisplayName());
	}

	public String getId() {
		// Matches the registry key in PeopleServiceInternal.
		return contactId + "@" + communityId;
	}

	public void refreshStatus() {
		// A null old value makes PropertyChangeSupport fire even though the status is unchanged.
		listeners.firePropertyChange("status", null, status);
	}

	public int getStatus() {
		return status;
	}

	/** External persons have no community. */
	public boolean isExternal() {
		return communityId == null;
	}

	public DirectoryInfo getDirectoryInfo() {
		return directoryInfo;
	}

	public void setDirectoryInfo(DirectoryInfo directoryInfo) {
		this.directoryInfo = directoryInfo;
	}

	public Location getLocationInfo() {
		return location;
	}

	public CapabilitiesList getCapabilitiesList() {
		return capabilities;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		listeners.removePropertyChangeListener(listener);
	}

	public PropertyChangeListener[] getPropertyChangeListeners() {
		return listeners.getPropertyChangeListeners();
	}

	public String toString() {
		return getId();
	}

	public String getCapablityValue(String capabilityName) {
		return capabilities == null ? null : capabilities.getCapabilityByKey(capabilityName);
	}

	public boolean isCapabilitySupported(String capabilityName) {
		String value = getCapablityValue(capabilityName);
		// "true" and "1" count as supported; "FALSE" and a missing capability do not.
		return value != null && !"false".equalsIgnoreCase(value);
	}

	public Object getData(String key) {
		// data is locked on the map itself, apart from the lock on this object that watch uses.
		synchronized (data) {
			return data.get(key);
		}
	}

	public void setData(String key, Object value) {
		synchronized (data) {
			if (value == null) {
				data.remove(key);
			} else {
				data.put(key, value);
			}
		}
	}

	public void setIsTelephoneNumber(boolean isTelephoneNumber) {
		telephoneNumber = isTelephoneNumber;
	}

	public boolean isTelephoneNumber() {
		// True when the flag is set or when TelephonyCoreUtil recognizes the contact id as an
		// external number or a tel URI.
		return telephoneNumber || TelephonyCoreUtil.isExternalNumberContactId(contactId) || TelephonyCoreUtil.isTelUri(contactId);
	}
}
