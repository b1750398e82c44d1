package com.ibm.collaboration.realtime.people;

/**
 * A person the client shows: someone of a community, watched for their status.
 */
public interface Person {

	public String getContactId();

	public String getCommunityId();

	public String getDisplayName();

	public String getStatus();
}
