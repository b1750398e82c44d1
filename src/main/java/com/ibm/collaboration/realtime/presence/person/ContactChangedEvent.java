/*
 * Contact event adding no data of its own; its type alone distinguishes it.
 */
package com.ibm.collaboration.realtime.presence.person;

public class ContactChangedEvent extends ContactEvent {
	private static final long serialVersionUID = 1L;
	
	public ContactChangedEvent(Object source, PersonGroup group, Person person, String contactId) {
		super(source, group, person, contactId);
	}
}
