/*
 * Contact event that holds the removed PersonContact itself, not just its id.
 */
package com.ibm.collaboration.realtime.presence.person;

public class ContactRemovedEvent extends ContactEvent {
	private static final long serialVersionUID = 1L;
	PersonContact _contact;
	
	/**
	 * The id is read via contact.getContactId(), so a null contact throws NullPointerException.
	 */
	public ContactRemovedEvent(Object source, PersonGroup group, Person person, PersonContact contact) {
		super(source, group, person, contact.getContactId());
		_contact = contact;
	}
	
	public PersonContact getContact() {
		return _contact;
	}
}
