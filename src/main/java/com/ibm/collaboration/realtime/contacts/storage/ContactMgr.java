package com.ibm.collaboration.realtime.contacts.storage;

import com.ibm.collaboration.realtime.people.Person;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored telephone numbers of the contacts.
 */
public class ContactMgr {

	private static final ContactMgr _instance = new ContactMgr();

	private final Map<String, List<PhoneNumber>> _numbers = new LinkedHashMap<String, List<PhoneNumber>>();

	public static ContactMgr getInstance() {
		return _instance;
	}

	public synchronized void addPhoneNumber(Person person, PhoneNumber number) {
		_numbers.computeIfAbsent(person.getContactId(), k -> new ArrayList<PhoneNumber>()).add(number);
	}

	/** The numbers of the person, an empty array when none is stored. */
	public synchronized PhoneNumber[] getPhoneNumbers(Person person) {
		List<PhoneNumber> list = _numbers.get(person.getContactId());
		return list == null ? new PhoneNumber[0] : list.toArray(new PhoneNumber[0]);
	}
}
