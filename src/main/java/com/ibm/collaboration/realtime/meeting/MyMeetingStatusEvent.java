package com.ibm.collaboration.realtime.meeting;

import java.util.EventObject;

/** Event fired when the current user's status changes within a meeting. */
public class MyMeetingStatusEvent extends EventObject
{
  private static final long serialVersionUID = 1L;

  protected Meeting _meeting;

  /** reason for meeting status change. */
  int m_reason;

  /**
   * The reason stays 0 when this constructor is used.
   */
  public MyMeetingStatusEvent(Meeting meeting)
  {
    super(meeting);
    _meeting = meeting;
  }

  /** Creates a meetings status event. */
  public MyMeetingStatusEvent(Meeting meeting, int reason)
  {
    // The meeting is the event source and is also kept for a typed getMeeting.
    super(meeting);
    m_reason = reason;
    _meeting = meeting;
  }

  /** Returns the reason for meeting status change. */
  public int getReason()
  {
    return m_reason;
  }

  /** Return the meeting. */
  public Meeting getMeeting()
  {
    return _meeting;
  }
}
