package com.ibm.collaboration.realtime.meeting;

/** Listener for current user's meeting events. 
 * An instance of MyMeetingStatusListener should be added to a meeting in order to get notification to join, leave, etc. */
public interface MyMeetingStatusListener
{
  /** Indicates the user has successfully joined the meeting */
  public void joined(MyMeetingStatusEvent e);

  /** Indicates failure to join to a meeting */
  public void joinFailed(MyMeetingStatusEvent e);

  /** Indicates that the user left the meeting. The reason is given by the
   * event's reason code. */
  public void left(MyMeetingStatusEvent e);

/** Indicates that a session was created so the participant can use it.  
 * */
public void sessionCreated(MyMeetingStatusEvent e);


/** Indicates this meeting is upgraded to an N-way meeting (from 1-on-1).
 * */
public void upgradedToNWay(MyMeetingStatusEvent e);

}
