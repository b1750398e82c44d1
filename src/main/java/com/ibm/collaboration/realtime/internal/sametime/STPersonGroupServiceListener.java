/*
 * Both callbacks deliver a watched group's members as STWatchedUser arrays, and implementers also
 * receive the ordinary presence callbacks of STPresenceServiceListener.
 */
package com.ibm.collaboration.realtime.internal.sametime;

import com.lotus.sametime.awareness.STWatchedUser;

/**
 * Adds the batched member callbacks of a watched public group: the first batch after a
 * subscription is the snapshot, later ones are changes.
 */
public interface STPersonGroupServiceListener extends STPresenceServiceListener {

	public void groupSnapshotReceived(STWatchedUser[] users);

	public void groupUsersStatusChanged(STWatchedUser[] users);
}
