package com.ibm.collaboration.realtime.people;

import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;

import java.util.Arrays;
import java.util.List;

/**
 * People helpers.
 */
public class PeopleUtil {

	/** Status numbers in the order of their status strings; 0 is offline and unknown strings. */
	private static final List<String> STATUSES = Arrays.asList("offline", "active", "away", "busy", "idle",
			"inMeeting", "mobile active", "mobile away", "mobile busy", "mobile meeting");

	private static final PeopleServiceInternal service = new PeopleServiceInternal();

	public static PeopleServiceInternal getPeopleService() {
		return service;
	}

	public static PersonInternal getPerson(String contactId, String communityId) {
		return service.getPerson(contactId, communityId);
	}

	public static Person[] getPersons() {
		return service.getPersons();
	}

	/** The signed-in user of the community, or null for an unknown community. */
	public static PersonInternal getLocalPerson(String communityId) {
		Community community = CommunityUtil.getCommunity(communityId);
		return community == null ? null : getPerson(community.getUserId(), communityId);
	}

	/** The signed-in user of the community, or null for none. */
	public static Person getLocalPerson(Community community) {
		return community == null ? null : getLocalPerson(community.getId());
	}

	public static boolean isMe(Person person) {
		Community community = CommunityUtil.getCommunity(person.getCommunityId());
		return community != null && community.getUserId().equals(person.getContactId());
	}

	/** The status number of an RTC status string. */
	public static int convertFromRtcStatus(String status) {
		return Math.max(0, STATUSES.indexOf(status));
	}
}
