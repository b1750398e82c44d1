/*
 * A contact's fixed id and name plus a changeable list of phone numbers. ContactMgr fills the list
 * by adding to what getPhoneNumbers returns.
 */
package com.ibm.collaboration.realtime.contacts.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored contact: its contact id, name and telephone numbers.
 */
public class Contact {

	private final String _contactId;
	private final String _name;
	/**
	 * Starts empty and is never replaced; only its contents change.
	 */
	private final List<PhoneNumber> _phoneNumbers = new ArrayList<PhoneNumber>();

	public Contact(String contactId, String name) {
		_contactId = contactId;
		_name = name;
	}

	public String getContactId() {
		return _contactId;
	}

	public String getName() {
		return _name;
	}

	/** The numbers, the live list. */
	public List<PhoneNumber> getPhoneNumbers() {
		return _phoneNumbers;
	}
}
