/*
 * Contact event carrying a Location for the contact, held as given and returned by getLocation.
 */
package com.ibm.collaboration.realtime.presence.person;

import com.ibm.collaboration.realtime.Location;

public class ContactLocationEvent extends ContactEvent {
	private static final long serialVersionUID = 1L;
	
	private Location _location;
	
	/**
	 * The reference is stored directly, so later changes to a mutable Location show through the
	 * getter.
	 */
	public ContactLocationEvent(Object source, PersonGroup group, Person person, String contactId, Location location) {
		super(source, group, person, contactId);
		_location = location;
	}
	
	public Location getLocation() {
		return _location;
	}
}
