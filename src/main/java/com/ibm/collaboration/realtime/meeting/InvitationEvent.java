package com.ibm.collaboration.realtime.meeting;

import java.util.EventObject;

/** Event fired when there is an invitation to start a meeting. */
public class InvitationEvent extends EventObject
{
  private static final long serialVersionUID = 1L;

  /** reason code of the invite response */
  protected long m_reason;

  /** Meeting to which MeetingParticipant is inviting. */
  protected Meeting m_meeting;

  /** Sender of the invitation. */
  protected MeetingParticipant m_sender;

  /** specifies whether the meeting is 1/1 */
  protected boolean m_is1On1;

  /** the number of the invitees */
  protected int _inviteesNum;

  /** the message sent with the invitation */
  protected String _message;

  /** Constructor for an incoming invite
   * @param source  The source of the event
   * @param meeting The meeting to which the participant is inviting
   * @param sender  Sender of the invitation */
  public InvitationEvent(Object source, Meeting meeting,
				MeetingParticipant sender, String message, int inviteesNum,
				boolean is1On1)
  {
    // An incoming invite never sets m_reason, so getReason returns 0 for it.
    super(source);
    m_meeting = meeting;
    m_sender = sender;
    m_is1On1 = is1On1;
    // The invitee count is stored as given, with no range check.
    _inviteesNum = inviteesNum;
    _message = message;
  }

  /** Constructor for an invite response
   * @param source  The source of the event
   * @param reason  The reason code of the response */
  public InvitationEvent(Object source, long reason)
  {
    // A response event sets only the reason. Meeting, sender and message stay null, the invitee
    // count is 0 and isOneOnOne is false.
    super(source);
    m_reason = reason;
  }

  /** Returns the meeting to which the participant is inviting.
   * @return The meeting to which the participant is inviting */
  public Meeting getMeeting()
  {
    return m_meeting;
  }

  /** Returns the sender of the invitation.
   * @return The sender of the invitation */
  public MeetingParticipant getSender()
  {
    return m_sender;
  }

  /** Return the invite response.
   * @return The invite response */
  public long getReason()
  {
    // This is only meaningful for an event built with the response constructor.
    return m_reason;
  }

  /** Return whether the meeting is 1/1
   * @return The meeting is 1/1 or not */
  public boolean isOneOnOne()
  {
    return m_is1On1;
  }

  /** Return the number of the invitees
   * @return The number of the invitees */
  public int getNumberOfInvitees()
  {
    return _inviteesNum;
  }

  /** Return the message sent with the invitation */
  public String getMessage()
  {
    return _message;
  }
}
