/*
 * One shared store mapping contact ids to contacts. Every method synchronizes on the instance, and
 * callers receive arrays or new collections rather than the internal map.
 */
package com.ibm.collaboration.realtime.contacts.storage;

import com.ibm.collaboration.realtime.people.Person;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stored telephone numbers of the contacts.
 */
public class ContactMgr {

	private static final ContactMgr _instance = new ContactMgr();

	private final Map<String, Contact> _contacts = new LinkedHashMap<String, Contact>();

	public static ContactMgr getInstance() {
		return _instance;
	}

	public synchronized void addPhoneNumber(Person person, PhoneNumber number) {
		// The first number for a contact id creates the contact with the person's display name at
		// that moment. Later numbers join that contact without changing the name, and duplicate
		// numbers are kept.
		_contacts.computeIfAbsent(person.getContactId(), k -> new Contact(k, person.getDisplayName()))
				.getPhoneNumbers().add(number);
	}

	/** The numbers of the person, an empty array when none is stored. */
	public synchronized PhoneNumber[] getPhoneNumbers(Person person) {
		Contact contact = _contacts.get(person.getContactId());
		return contact == null ? new PhoneNumber[0] : contact.getPhoneNumbers().toArray(new PhoneNumber[0]);
	}

	/** The contacts with stored numbers, in the order they were first stored; a copy. */
	public synchronized Collection<Contact> getAllContacts() {
		return new ArrayList<Contact>(_contacts.values());
	}
}
