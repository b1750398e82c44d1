package com.ibm.collaboration.realtime.meeting;

/** Listener for meeting member notifications. The application should implement
 * this interface and register a ParticipantsListener instance with the
 * Meeting object in order to receive notifications when other participants join
 * or leave a meeting. */
public interface ParticipantsListener
{
  /** Indicates join of a participant. Fired when a participant joins the
   * meeting. */
  public void participantsJoined(ParticipantsEvent e);

  /** Indicates a participant left the meeting.Fired when a participant leaves
   * the meeting. */
  public void participantsLeft(ParticipantsEvent e);
}
