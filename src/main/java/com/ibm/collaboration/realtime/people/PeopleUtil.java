package com.ibm.collaboration.realtime.people;

import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.internal.PersonImpl;
import java.util.HashMap;
import java.util.Map;

/**
 * People helpers. Each person is made once per contact id and community and then kept.
 */
public class PeopleUtil {
    private static final Map<String, Person> _people = new HashMap<String, Person>();

    public static synchronized Person getPerson(String contactId, String communityId) {
        String key = contactId + "\n" + communityId;
        Person person = _people.get(key);
        if (person == null) {
            person = new PersonImpl(contactId, communityId);
            _people.put(key, person);
        }
        return person;
    }
    /** The signed-in user of the community, or null for an unknown community. */
    public static Person getLocalPerson(String communityId) {
        Community community = CommunityUtil.getCommunity(communityId);
        return community == null ? null : getPerson(community.getUserId(), communityId);
    }
    public static boolean isMe(Person person) {
        Community community = CommunityUtil.getCommunity(person.getCommunityId());
        return community != null && community.getUserId().equals(person.getContactId());
    }
}
