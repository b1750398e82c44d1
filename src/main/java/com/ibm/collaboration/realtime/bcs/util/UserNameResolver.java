/*
 * Maps a name to a contact id by checking the signed-in user first, then scanning all known
 * persons of the same community.
 */
package com.ibm.collaboration.realtime.bcs.util;

import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PeopleUtil;

/**
 * Finds the community contact id of an advanced server user name.
 */
public class UserNameResolver {

	/**
	 * The contact id of the community's person whose id or name is the user name, else null.
	 */
	public static String resolveUserNameToId(String userName, Community community) {
		if (userName == null || community == null) {
			return null;
		}
		if (userName.equals(community.getUsername())) {
			// The user's own name maps to the community's user id without a scan.
			return community.getUserId();
		}
		Person[] persons = PeopleUtil.getPersons();
		for (int i = 0; i < persons.length; i++) {
			if (community.getId().equals(persons[i].getCommunityId())
					&& (userName.equals(persons[i].getContactId()) || userName.equals(persons[i].getName()))) {
				return persons[i].getContactId();
			}
		}
		return null;
	}
}
