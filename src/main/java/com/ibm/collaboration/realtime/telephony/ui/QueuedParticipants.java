/*
 * Holds a list of addresses and one invitation message for people to invite later; the list is
 * kept as passed, not copied.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import java.util.List;

/**
 * People waiting to be invited into a call once it is ready, with the invitation message.
 */
public class QueuedParticipants {
	private final List _addresses;
	private final String _invitationMessage;

	public QueuedParticipants(List addresses, String invitationMessage) {
		_addresses = addresses;
		_invitationMessage = invitationMessage;
	}

	public int getCount() {
		// A null list counts as zero queued people, so callers need no null check for the count.
		return _addresses == null ? 0 : _addresses.size();
	}

	public List getAddresses() {
		return _addresses;
	}

	public String getInvitationMessage() {
		return _invitationMessage;
	}
}
