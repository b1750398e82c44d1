package com.ibm.collaboration.realtime.notification;

/**
 * A notification event of an administration message. Sent to objects that
 * listen for administration messages if messages arrive at the meeting
 * session.
 * @see com.ibm.collaboration.realtime.notification.AdminMessageListener
 * @ibm-api 
 */
public class AdminMessageEvent
{
  /**
   * The administration message.
   */
	protected String _message = "";

  /**
   * Create a new administration message event.
   * @param message the administration message
   */
	public AdminMessageEvent(String message)
	{
		// Stored as given. A null argument replaces the empty default, so getMessage can return
		// null.
		_message = message;
	}

  /**
   * Returns the administration message.
   * @return the administration message.
   */
	public String getMessage()
	{
		return _message;
	}
}
