package com.ibm.collaboration.realtime.meeting;

import java.util.EventObject;

/**
 * Event fired when a meeting attribute is changed.
 */
public class MeetingAttributeEvent extends EventObject
{
  private String _attributeKey;
  private String _attributeValue;
  private static final long serialVersionUID = 1L;
  /** Meeting object */
  protected Meeting _meeting;

  /**
   * Creates a meeting attribute event.
   * 
   * @param meeting
   *          The meeting
   * @param attributeKey
   *          The attribute key
   * @param attributeValue
   *          The attribute value
   */
  public MeetingAttributeEvent(Meeting meeting, String attributeKey,
      String attributeValue)
  {
    // The meeting is the EventObject source. It is also kept in a typed field so getMeeting needs
    // no cast.
    super(meeting);
    _meeting = meeting;
    _attributeKey = attributeKey;
    _attributeValue = attributeValue;
  }

  /**
   * Gets the key of the attribute that has changed.
   * @return the key of the attribute that has changed
   */
  public String getAttributeKey()
  {
    return _attributeKey;
  }

  /**
   * Gets the new value of the attribute.
   * @return the new value of the attribute
   */
  public String getAttributeValue()
  {
    // Deleting an attribute is also reported through this event.
    return _attributeValue;
  }

  /**
   * Gets the meeting.
   * 
   * @return The meeting
   */

  public Meeting getMeeting()
  {
    return _meeting;
  }
}
