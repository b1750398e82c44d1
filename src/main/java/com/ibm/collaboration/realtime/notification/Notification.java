package com.ibm.collaboration.realtime.notification;

/**
 * A notification message sent to users.
 * @see com.ibm.collaboration.realtime.notification.NotificationEvent
 * @see com.ibm.collaboration.realtime.notification.NotificationListener
 * @see com.ibm.collaboration.realtime.notification.NotificationService
 * @ibm-api 
 */
public class Notification
{
  /**
   * The encoded notification type.
   */
	protected String _notificationType = "";
	
  /**
   * The message of this notification.
   */
	protected String _message = "";

  /**
   * Create a new notification.
   * @param notificationType an internal encoding of a notification type
   * @param message the non-localized notification message
   */
	public Notification(String notificationType, String message)
	{
		// Both values are stored as given. Passing null replaces the empty defaults, so both
		// getters can then return null.
		_notificationType = notificationType;
		_message = message;
	}

  /**
   * Create a new notification for an unknown notification type.
   * @param message the non-localized notification message
   */
	public Notification(String message)
	{
		// The type keeps its initial empty string, so getNotificationType never returns null for a
		// notification built this way.
		_message = message;
	}

  /**
   * Returns the notification type.
   * @return the notification type as previously encoded by the sender of a notification.
   */
	public String getNotificationType()
	{
		return _notificationType;
	}

  /**
   * Returns the (not translated) notification message.
   * @return the message to be shown to the user in case this notification
   *         can't be handled by the receiver.
   */
	public String getMessage()
	{
		return _message;
	}
}
