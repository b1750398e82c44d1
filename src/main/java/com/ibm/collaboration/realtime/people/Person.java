package com.ibm.collaboration.realtime.people;

/**
 * A person of a community, as the client's people services hand it around.
 */
public interface Person {

	String getDisplayName();

	String getContactId();

	String getCommunityId();
}
