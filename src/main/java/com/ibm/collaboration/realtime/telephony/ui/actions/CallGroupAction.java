/*
 * Builds the call list of a group action from its directly given persons, followed by the online
 * members of its groups, each member resolved in its group's own community; getOnlinePersons then
 * filters that list.
 */
package com.ibm.collaboration.realtime.telephony.ui.actions;

import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.actions.GroupAction;
import com.ibm.collaboration.realtime.presence.person.PersonGroup;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the group actions that call people: the persons the action was given together with the
 * members of its groups, each person once.
 */
public abstract class CallGroupAction extends GroupAction {

	/** The persons and group members, in that order. */
	protected Person[] getAllPersons() {
		// Insertion order and equality together drop repeats: persons [A, B] and a group with [B,
		// C] give [A, B, C].
		Set<Person> persons = new LinkedHashSet<Person>();
		for (Person person : getPersons()) {
			persons.add(person);
		}
		for (PersonGroup group : getGroups()) {
			String communityId = getCommunityId(group);
			for (com.ibm.collaboration.realtime.presence.person.Person member : group.getOnlineMembers()) {
				// Members that do not resolve to a person in that community are skipped.
				Person person = PeopleUtil.getPerson(member.getKey().getId(), communityId);
				if (person != null) {
					persons.add(person);
				}
			}
		}
		return persons.toArray(new Person[0]);
	}

	/** Those of getAllPersons that are online. */
	protected Person[] getOnlinePersons() {
		Set<Person> online = new LinkedHashSet<Person>();
		for (Person person : getAllPersons()) {
			// Needed because the directly given persons may be offline; the group members already
			// came from getOnlineMembers.
			if (PeopleUtil.isOnline(person)) {
				online.add(person);
			}
		}
		return online.toArray(new Person[0]);
	}

	/** The community whose session the group belongs to, else the default community. */
	private static String getCommunityId(PersonGroup group) {
		for (Object community : CommunityUtil.getAllCommunities()) {
			// Sessions are compared by identity; when no community matches, the default one is
			// used.
			if (((CommunityInternal) community).getRtcSession() == group.getSession()) {
				return ((CommunityInternal) community).getId();
			}
		}
		return CommunityUtil.getDefaultCommunityId();
	}
}
