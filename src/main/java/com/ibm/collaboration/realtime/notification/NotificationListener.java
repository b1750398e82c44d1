package com.ibm.collaboration.realtime.notification;

/**
 * A listener that receives notifications from other meeting participants.
 * @see com.ibm.collaboration.realtime.notification.Notification
 * @see com.ibm.collaboration.realtime.notification.NotificationService
 * @see com.ibm.collaboration.realtime.notification.NotificationEvent
 * @ibm-api 
 */
public interface NotificationListener
{
  /**
   * This method is called when a notification has been received.
   * The implementation of this method should return immediately.
   * @param e the notification event
   */
    void notificationReceived(NotificationEvent e);
}
