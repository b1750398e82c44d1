package com.ibm.collaboration.realtime.notification;

/**
 * A listener that receives administration messages.
 * @see com.ibm.collaboration.realtime.notification.AdminMessageEvent
 * @see com.ibm.collaboration.realtime.meeting.MeetingSession
 * @ibm-api 
 */
public interface AdminMessageListener
{
  /**
   * This method is called when a administration message has been received.
   * The implementation of this method should return immediately.
   * @param e the administration message event
   */
    void adminMessageReceived(AdminMessageEvent e);
}
