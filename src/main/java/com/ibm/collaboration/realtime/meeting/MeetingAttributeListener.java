package com.ibm.collaboration.realtime.meeting;

/**
 * Listener for meeting attribute events. An instance of this interface is
 * registered into the meeting object in order to receive updates of its
 * attributes.
 */

public interface MeetingAttributeListener
{
  /**
   * Attribute was changed (being deleted counts as an attribute changing as
   * well.
   * 
   * @param e
   *          event
   */
  public void meetingAttributeChanged(MeetingAttributeEvent e);

}
