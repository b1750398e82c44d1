/*
 * A read-only view of a conference party; ParticipantImpl is the value class that implements it.
 */
package com.ibm.collaboration.realtime.telephony.sti.participant;

/** A party of an STI conference: an address, a name (or a server's language) and its roles. */
public interface Participant {
	public String getAddress();
	public String getName();
	public boolean isModerator();
	public boolean isServer();
}
