package com.ibm.collaboration.realtime.notification;

import com.ibm.collaboration.realtime.meeting.MeetingParticipant;

/**
 * A notification event indicating the reception of a notification.
 * Sent to objects that
 * listen to notifications when a notification is received from another
 * user associated with a presentity.
 * If notifications are sent to a meeting, notifications are broadcasted to all
 * meeting participants.
 * @see com.ibm.collaboration.realtime.meeting.MeetingSession#sendNotification(MeetingParticipant[], Notification, boolean)
 * @see com.ibm.collaboration.realtime.notification.NotificationListener
 * @ibm-api 
 */
public class NotificationEvent
{
  /**
   * The notification.
   */
  protected Notification _notification = null;
  
  /**
   * The sender of the notification.
   */
  protected MeetingParticipant _sender = null;

  //
  // flag indicating whether a response is allowed
  //
  protected boolean _isResponseAllowed = false;  

  /**
   * Create a new notification event.
   * @param notification The notification received.
   * @param sender The meeting participant who sent this notification.
   * @param isResponseAllowed indicates whether a response is allowed
   */
	public NotificationEvent (
		 Notification notification,
		 MeetingParticipant sender,
    boolean isResponseAllowed)
	{
		// No null checks are made, so the notification and the sender may be null. Handlers must
		// allow for that.
		_notification = notification;
		_sender = sender;
		// The flag is fixed at construction. Only subclasses can change it, through the protected
		// field.
		_isResponseAllowed = isResponseAllowed;
	}

  /**
   * Returns the received notification.
   * @return the received notification.
   */
	public Notification getNotification()
	{
		return _notification;
	}

  /**
   * Returns the sender of the notification.
   * @return the sender of the notification.
   */
	public MeetingParticipant getSender()
	{
		return _sender;
	}

  /**
   * Returns whether a response is allowed.
   * @return whether a response is allowed.
   */
	public boolean isResponseAllowed()
	{
		// Reports only what the sender allowed. It does not check whether a response can actually
		// be delivered.
		return _isResponseAllowed;
	}
}
