package com.ibm.collaboration.realtime.meeting;

import java.util.EventObject;

/** Event passed to InviteResponseListener of Meeting. */
public class InviteResponseEvent extends EventObject {

	/**
	 * These two fields are package-private, so classes in this package can change them after
	 * construction.
	 */
	int _reason;
	MeetingParticipant _invitee;
	protected Meeting _meeting;
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for invite response event.
	 * 
	 * @param meeting
	 *            The meeting
	 * @param invitee
	 *            The participant (invitee)
	 * @param code
	 *            The reason code
	 */
	public InviteResponseEvent(Meeting meeting, MeetingParticipant invitee,
			int code) {
		// The meeting is the EventObject source. It is also kept in a typed field so getMeeting
		// needs no cast.
		super(meeting);
		_meeting = meeting;
		_invitee = invitee;
		_reason = code;
	}

	/**
	 * Get reason.
	 * 
	 * @return The reason code
	 */
	public int getReason() {
		return _reason;
	}

	/**
	 * Get the invitee.
	 * 
	 * @return invitee
	 */
	public MeetingParticipant getInvitee() {
		return _invitee;
	}

	/**
	 * Get the meeting.
	 * 
	 * @return The meeting
	 */
	public Meeting getMeeting() {
		return _meeting;
	}
}
