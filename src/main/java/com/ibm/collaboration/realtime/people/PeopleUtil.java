/*
 * Static helpers over one shared PeopleServiceInternal. They look up persons by id and the
 * signed-in user per community, judge whether a person is online or can be chatted with, and map
 * RTC status strings to the status numbers persons carry, which are indices into STATUSES.
 */
package com.ibm.collaboration.realtime.people;

import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * People helpers.
 */
public class PeopleUtil {

	/** Status numbers in the order of their status strings; 0 is offline and unknown strings. */
	private static final List<String> STATUSES = Arrays.asList("offline", "active", "away", "busy", "idle",
			"inMeeting", "mobile active", "mobile away", "mobile busy", "mobile meeting");

	/**
	 * The single person registry of the client, made when this class loads; every helper here goes
	 * through it.
	 */
	private static final PeopleServiceInternal service = new PeopleServiceInternal();

	public static PeopleServiceInternal getPeopleService() {
		return service;
	}

	public static PersonInternal getPerson(String contactId, String communityId) {
		return service.getPerson(contactId, communityId);
	}

	/** The person known under the id (Person.getId), or null. */
	public static PersonInternal getPersonById(String id) {
		// Linear scan over a snapshot of all persons.
		for (Person p : getPersons()) {
			if (p.getId().equals(id)) {
				// The cast holds because the service stores only PersonImpl objects.
				return (PersonInternal) p;
			}
		}
		return null;
	}

	public static Person[] getPersons() {
		return service.getPersons();
	}

	/** The signed-in user of the community, or null for an unknown community. */
	public static PersonInternal getLocalPerson(String communityId) {
		Community community = CommunityUtil.getCommunity(communityId);
		// getPerson creates the person when it is missing, so asking for the local person
		// registers it.
		return community == null ? null : getPerson(community.getUserId(), communityId);
	}

	/** The signed-in user of the community, or null for none. */
	public static PersonInternal getLocalPerson(Community community) {
		return community == null ? null : getLocalPerson(community.getId());
	}

	/** The signed-in user of the default community, or null when there is none. */
	public static PersonInternal getLocalPerson() {
		return getLocalPerson(CommunityUtil.getDefaultCommunity());
	}

	public static boolean isMe(Person person) {
		Community community = CommunityUtil.getCommunity(person.getCommunityId());
		// Compares the community's user id with the contact id; a person of an unknown community
		// is never the local user.
		return community != null && community.getUserId().equals(person.getContactId());
	}

	/** True when the person's status is other than offline. */
	public static boolean isOnline(Person person) {
		// convertFromRtcStatus also maps unknown status strings to 0, so such persons count as
		// offline.
		return person.getStatus() != 0;
	}

	/** True when the signed-in user is one of the persons. */
	public static boolean isIncludeYourself(Person[] persons) {
		for (Person person : persons) {
			if (isMe(person)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The persons one can chat with now: community users (not external, not bare numbers) whose
	 * community is signed in and who are online and not in do not disturb (busy, mobile busy).
	 */
	public static PersonInternal[] getChattablePersons(Person[] persons) {
		List<PersonInternal> chattable = new ArrayList<PersonInternal>();
		for (Person person : persons) {
			Community community = CommunityUtil.getCommunity(person.getCommunityId());
			int status = person.getStatus();
			// The excluded numbers are indexOf("busy") = 3 and indexOf("mobile busy") = 8; for
			// example, status 2 (away) passes and status 3 does not.
			if (person instanceof PersonInternal && !person.isExternal()
					&& !((PersonInternal) person).isTelephoneNumber() && community != null
					&& community.isLoggedIn() && status != 0 && status != STATUSES.indexOf("busy")
					&& status != STATUSES.indexOf("mobile busy")) {
				chattable.add((PersonInternal) person);
			}
		}
		return chattable.toArray(new PersonInternal[0]);
	}

	/** The status number of an RTC status string. */
	public static int convertFromRtcStatus(String status) {
		// indexOf returns -1 for an unknown string, which max raises to 0: "away" gives 2, an
		// unknown string gives 0.
		return Math.max(0, STATUSES.indexOf(status));
	}
}
