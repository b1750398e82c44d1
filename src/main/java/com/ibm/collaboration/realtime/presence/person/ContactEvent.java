/*
 * Person event extended with a contact id, which the contact event subclasses pass through this
 * constructor.
 */
package com.ibm.collaboration.realtime.presence.person;

public class ContactEvent extends PersonEvent {
	private static final long serialVersionUID = 1L;
	
	private String _contactId;
	
	public ContactEvent(Object source, PersonGroup group, Person person, String contactId) {
		super(source, group, person);
		_contactId = contactId;
	}

	public String getContactId() {
		return _contactId;
	}
}
