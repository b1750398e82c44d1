package com.ibm.collaboration.realtime.meeting;

import java.util.EventObject;

/** ParticipantsEvent informs listeners about meeting participants joins and
 * leaves. */
public class ParticipantsEvent extends EventObject
{
  protected Meeting _meeting;

  protected MeetingParticipant[] _participants;
  private static final long serialVersionUID = 1L;
  /** Construct a participants event.
   * 
   * @param meeting  The meeting, also the source of the event
   * @param participants  An array of participants which caused the event */
  public ParticipantsEvent(Meeting meeting, MeetingParticipant[] participants)
  {
    super(meeting);
    _meeting = meeting;
    // The array is kept by reference, not copied. A change made through getParticipants is seen by
    // every holder of this event.
    _participants = participants;
  }

  /** Returns an array of participants which joined or left the meeting.
   * @return An array of the appropriate participants */
  public MeetingParticipant[] getParticipants()
  {
    return _participants;
  }

  /** Return the meeting.
   * 
   */
  public Meeting getMeeting()
  {
    return _meeting;
  }
}
