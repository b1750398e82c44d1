/*
 * The single callback receives the Invitation and a flag that says whether it is a partner
 * elevation.
 */
package com.ibm.collaboration.realtime.internal.stchatui;

/**
 * Told by the InvitationManager of each meeting invitation received. A partner elevation turns an
 * existing 1-on-1 conversation with the inviter into the invited meeting.
 */
public interface STInvitationListener {
	public void invitedToMeeting(Invitation invitation, boolean isPartnerElevation);
}
