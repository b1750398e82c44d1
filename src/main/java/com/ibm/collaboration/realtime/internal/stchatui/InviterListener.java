/*
 * Each callback names the Inviter and the invited toolkit user, together with an integer reason
 * code supplied by the Inviter.
 */
package com.ibm.collaboration.realtime.internal.stchatui;

import com.lotus.sametime.core.types.STUser;

/**
 * Told by an Inviter of each invited user's answer: accepted, declined, or not delivered.
 */
public interface InviterListener {
	public void invitationFailed(Inviter inviter, STUser user, int reason);

	public void invitationAccepted(Inviter inviter, STUser user, int reason);

	public void invitationDeclined(Inviter inviter, STUser user, int reason);
}
