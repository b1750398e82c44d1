/*
 * Answers phone lookups over the contact manager's stored contacts: numbers by person or by exact
 * contact name, and the reverse, the persons who have a given number. Number equality always goes
 * through TelephonyCoreUtil.isSamePhoneNumber, both for lookups and for skipping duplicates on
 * add. Matching contacts are resolved to persons in the default community.
 */
package com.ibm.collaboration.realtime.telephony.ui.contacts;

import com.ibm.collaboration.realtime.contacts.storage.Contact;
import com.ibm.collaboration.realtime.contacts.storage.ContactMgr;
import com.ibm.collaboration.realtime.contacts.storage.PhoneNumber;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The telephone numbers stored with the user's contacts, as the telephony UI looks them up: by
 * person, by contact name, and the persons a number belongs to.
 */
public class ContactStorage {

	private final ContactMgr _contactMgr = ContactMgr.getInstance();

	/** The stored numbers of the person, an empty array when none is stored. */
	public PhoneNumber[] getPhoneNumbers(Person person) {
		return _contactMgr.getPhoneNumbers(person);
	}

	/** The stored numbers of the contacts of that name, an empty list when none is stored. */
	public List<PhoneNumber> getPhoneNumbers(String name) {
		List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
		for (Contact contact : _contactMgr.getAllContacts()) {
			// Names must match exactly, case included; a null name matches nothing, and several
			// contacts with that name pool their numbers.
			if (name != null && name.equals(contact.getName())) {
				numbers.addAll(contact.getPhoneNumbers());
			}
		}
		return numbers;
	}

	/** Stores the number with the person unless the person has the same number already. */
	public void addPhoneNumber(Person person, PhoneNumber number) {
		for (PhoneNumber stored : getPhoneNumbers(person)) {
			// Uses isSamePhoneNumber rather than string equality, so different written forms it
			// treats as equal are not stored twice; number must not be null.
			if (TelephonyCoreUtil.isSamePhoneNumber(stored.getValue(), number.getValue())) {
				return;
			}
		}
		_contactMgr.addPhoneNumber(person, number);
	}

	/** The first contact person with the number, external persons left out when asked; or null. */
	public PersonInternal getPersonFromPhoneNumber(String phoneNumber, boolean excludeExternal) {
		for (PersonInternal person : getMatchingPersonsFromPhoneNumber(phoneNumber)) {
			// Contacts are tried in the manager's order; with excludeExternal the first internal
			// match wins.
			if (!excludeExternal || !person.isExternal()) {
				return person;
			}
		}
		return null;
	}

	/** The contact persons (of the default community) that have the number stored. */
	public List<PersonInternal> getMatchingPersonsFromPhoneNumber(String phoneNumber) {
		List<PersonInternal> persons = new ArrayList<PersonInternal>();
		for (Contact contact : _contactMgr.getAllContacts()) {
			for (PhoneNumber number : contact.getPhoneNumbers()) {
				if (TelephonyCoreUtil.isSamePhoneNumber(number.getValue(), phoneNumber)) {
					// Always resolved in the default community; a contact id with no person there
					// adds nothing.
					PersonInternal person = PeopleUtil.getPerson(contact.getContactId(), CommunityUtil.getDefaultCommunityId());
					if (person != null) {
						persons.add(person);
					}
					// One match is enough per contact, so a contact that holds the number twice
					// adds its person once.
					break;
				}
			}
		}
		return persons;
	}
}
