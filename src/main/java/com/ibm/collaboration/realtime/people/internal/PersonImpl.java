package com.ibm.collaboration.realtime.people.internal;

import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;

import com.ibm.collaboration.realtime.CapabilitiesList;
import com.ibm.collaboration.realtime.Location;
import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.presence.person.ContactStatusEvent;
import com.ibm.collaboration.realtime.presence.person.Person;
import com.ibm.collaboration.realtime.presence.person.PersonAdapter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A person known by contact id in a community, watched through the community's presence service
 * when the community is signed in; status changes reach the property change listeners as
 * "status". The name is the contact id; directory and location info are filled by whoever learns
 * them.
 */
public class PersonImpl implements PersonInternal {

	private final String contactId;
	private final String communityId;
	private final DirectoryInfo directoryInfo = new DirectoryInfo();
	private final Location location = new Location();
	private final CapabilitiesList capabilities = new CapabilitiesList();
	private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
	private int status;

	public PersonImpl(String contactId, String communityId, RtcSession session) {
		this.contactId = contactId;
		this.communityId = communityId;
		if (session != null) {
			Person presence = new Person(new PresentityKey(contactId), session);
			presence.addPersonListener(new PersonAdapter() {
				public void statusChanged(ContactStatusEvent event) {
					int old = status;
					status = PeopleUtil.convertFromRtcStatus(event.getStatus());
					listeners.firePropertyChange("status", old, status);
				}
			});
			presence.subscribe();
		}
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
		return contactId;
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
		return contactId + "@" + communityId;
	}

	public String getCapablityValue(String capabilityName) {
		return capabilities == null ? null : capabilities.getCapabilityByKey(capabilityName);
	}

	public boolean isTelephoneNumber() {
		return TelephonyCoreUtil.isExternalNumberContactId(contactId) || TelephonyCoreUtil.isTelUri(contactId);
	}
}
