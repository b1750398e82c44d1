package com.ibm.collaboration.realtime.people.internal;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.presence.person.ContactStatusEvent;
import com.ibm.collaboration.realtime.presence.person.Person;
import com.ibm.collaboration.realtime.presence.person.PersonAdapter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A person watched through the presence service of its community; status changes reach the
 * property change listeners as "status".
 */
public class PersonImpl implements PersonInternal {

	private final String contactId;
	private final String communityId;
	private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
	private String status = Person.PERSON_STATUS_OFFLINE;

	public PersonImpl(String contactId, String communityId, RtcSession session) {
		this.contactId = contactId;
		this.communityId = communityId;
		Person presence = new Person(new PresentityKey(contactId), session);
		presence.addPersonListener(new PersonAdapter() {
			public void statusChanged(ContactStatusEvent event) {
				String old = status;
				status = event.getStatus();
				listeners.firePropertyChange("status", old, status);
			}
		});
		presence.subscribe();
	}

	public String getContactId() {
		return contactId;
	}

	public String getCommunityId() {
		return communityId;
	}

	public String getDisplayName() {
		return contactId;
	}

	public String getStatus() {
		return status;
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
}
