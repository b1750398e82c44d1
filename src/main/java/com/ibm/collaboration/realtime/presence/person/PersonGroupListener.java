package com.ibm.collaboration.realtime.presence.person;

/**
 * Implementers must also handle every per-person callback inherited from PersonListener, not just
 * group snapshots.
 */
public interface PersonGroupListener extends PersonListener
{
	/** This function is invoked when a group snapshot is received. This event is only generated
	 * for subscribed groups. The returned snapshot contains group's info as well as all its
	 * Persons.
	 */
	void groupSnapshotReceived(PersonGroupEvent pge);
}
