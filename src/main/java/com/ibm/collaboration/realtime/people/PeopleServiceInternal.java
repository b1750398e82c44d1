/*
 * Keeps one PersonImpl per contact id and community under the key contactId@communityId, in
 * insertion order, so getPersons lists persons in the order they were made. getPerson creates a
 * person and has it watch presence when its community is already signed in; loadPersonData later
 * starts the watch for persons made before sign-in. All map access is synchronized on the service.
 */
package com.ibm.collaboration.realtime.people;

import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.internal.PersonImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The persons the client watches, one per contact id and community.
 */
public class PeopleServiceInternal {

	private final Map<String, PersonImpl> persons = new LinkedHashMap<String, PersonImpl>();

	/**
	 * Returns the person, made once per contact id and community; it is watched while its
	 * community is signed in.
	 */
	public synchronized PersonInternal getPerson(String contactId, String communityId) {
		return getPerson(contactId, communityId, true);
	}

	/** The person, made when there is none yet and create is true, else null. */
	public synchronized PersonInternal getPerson(String contactId, String communityId, boolean create) {
		// This key matches PersonImpl.getId, so PeopleUtil.getPersonById finds persons made here;
		// a null community gives "id@null".
		String key = contactId + "@" + communityId;
		PersonImpl person = persons.get(key);
		if (person == null && create) {
			CommunityInternal community = CommunityUtil.getCommunity(communityId);
			person = new PersonImpl(contactId, communityId,
					community != null && community.isLoggedIn() ? community.getRtcSession() : null);
			persons.put(key, person);
		}
		return person;
	}

	/**
	 * Makes sure the presence data of the persons (status, capabilities) is coming in: persons
	 * made before their community signed in start being watched now.
	 */
	public void loadPersonData(Person[] persons) {
		// Not synchronized: it only walks the caller's array, and PersonImpl.watch does nothing
		// for a person that is already watched.
		for (Person person : persons) {
			CommunityInternal community = CommunityUtil.getCommunity(person.getCommunityId());
			if (person instanceof PersonImpl && community != null && community.isLoggedIn()) {
				((PersonImpl) person).watch(community.getRtcSession());
			}
		}
	}

	public synchronized Person[] getPersons() {
		return persons.values().toArray(new Person[0]);
	}

	public synchronized Person[] getPersonsByCommunity(String communityId) {
		List<Person> list = new ArrayList<Person>();
		for (PersonImpl person : persons.values()) {
			// communityId must not be null, because equals is called on it.
			if (communityId.equals(person.getCommunityId())) {
				list.add(person);
			}
		}
		return list.toArray(new Person[0]);
	}
}
