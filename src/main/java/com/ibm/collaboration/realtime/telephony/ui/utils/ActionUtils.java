/*
 * Decides whether inviting others is allowed, using only the call, the local participant and the
 * counts the caller passes in.
 */
package com.ibm.collaboration.realtime.telephony.ui.utils;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.Participant;

/**
 * Rules of the call window's actions.
 */
public class ActionUtils {

	/**
	 * Whether the local participant may invite others into the call: not while the call is paused
	 * or locked, in a conference only as its moderator, and only while one more participant stays
	 * within the call's maximum.
	 */
	public static boolean isInviteOthersAllowed(Call call, Participant localParticipant, boolean isConference,
			int numConnected, int maxParticipants, boolean isPaused) {
		if (call == null || localParticipant == null || isPaused || call.isLocked()) {
			return false;
		}
		if (isConference && !localParticipant.isModerator()) {
			return false;
		}
		// Strictly less, so one free place is needed: 3 connected of 4 allows an invite, 4 of 4
		// does not.
		return numConnected < maxParticipants;
	}
}
