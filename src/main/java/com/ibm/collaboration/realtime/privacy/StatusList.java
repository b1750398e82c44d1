/*
 * Holds a set of contact ids, kept in insertion order with duplicates dropped, and answers whether
 * a person's contact id is among them.
 */
package com.ibm.collaboration.realtime.privacy;

import com.ibm.collaboration.realtime.people.Person;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A list of persons, by contact id, that a status setting applies to.
 */
public class StatusList {

	private final Set<String> _contactIds = new LinkedHashSet<String>();

	public StatusList(Iterable<String> contactIds) {
		for (String contactId : contactIds) {
			_contactIds.add(contactId);
		}
	}

	public boolean contains(Person person) {
		// A null person is never contained.
		return person != null && _contactIds.contains(person.getContactId());
	}
}
