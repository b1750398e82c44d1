package com.ibm.collaboration.realtime.meeting;

import com.ibm.collaboration.realtime.PresentityKey;

/** Class to be used to represent a meeting participant. Instantiate this class
 * and use its PresentityKey to identify the participant to invite. */
public class MeetingParticipant
{
  /** PresentityKey that identifies the participant. */
  protected PresentityKey _participantKey;

  /** Alias/contactId of the participant. */
  protected String _contactId;

  /** display name of the participant */
  protected String _displayName;

  /** Constructor with an id.
   * 
   * @param key
   *          PresentityKey that identifies the participant. */
  public MeetingParticipant(PresentityKey key)
  {
    _participantKey = key;
    _contactId = null;
    // A participant built without a display name gets "", never null.
    _displayName = new String("");
  }

  /** Constructor with an id and alias.
   * 
   * @param key
   *          PresentityKey that identifies the participant.
   * @param alias
   *          contact id of the participant. */
  public MeetingParticipant(PresentityKey key, String alias)
  {
    _participantKey = key;
    _contactId = alias;
    _displayName = new String("");
  }

  /** Constructor with an id and alias and displayName.
   * 
   * @param key
   *          PresentityKey that identifies the participant.
   * @param alias
   *          contact id of the participant.
   * @param displayName
   *          display name to be used for display. */
  public MeetingParticipant(PresentityKey key, String alias,
      String displayName)
  {
    _participantKey = key;
    _contactId = alias;
    _displayName = displayName;
    // A null display name becomes "", so getDisplayName never returns null.
    if (_displayName == null)
    {
      _displayName = "";
    }
  }

  /** Get the key of a meeting participant
   * 
   * @return PresentityKey that identifies the participant. */
  public PresentityKey getKey()
  {
    return _participantKey;
  }

  /** Get the ContactId of a meeting participant.
   * 
   * @return the ContactId of a meeting participant. */
  public String getContactId()
  {
    return _contactId;
  }

  /** Get the DisplayName of a meeting participant.
   * 
   * @return the displayName of a meeting participant. */
  public String getDisplayName()
  {
    return _displayName;
  }

  @Override
  public boolean equals(Object obj)
  {
    // instanceof is false for null, so equals(null) returns false.
    if (!(obj instanceof MeetingParticipant))
      return false;
    MeetingParticipant other = (MeetingParticipant) obj;
    // Equality uses the key and the contact id only; the display name is ignored. A participant
    // whose key is null throws NullPointerException here.
    if (!other.getKey().equals(_participantKey))
      return false;
    // Two null contact ids count as equal. Null and non-null never match.
    if (other.getContactId() == null) // _contactId may be null
      return _contactId == null;
    else if (_contactId == null)
      return other.getContactId() == null;
    return other.getContactId().equals(_contactId);
  }
  
  @Override
  public int hashCode() {
	// Each null field adds nothing to the sum.
	int res = 0;
	if( null != _participantKey ){
		res += _participantKey.hashCode();
	}
	if( null != _contactId ){
		res += _contactId.hashCode();
	}
	return res;
  }
}
