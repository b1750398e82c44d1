package com.ibm.collaboration.realtime.presence;

/**
 * An event concerning the subscription or membership of a set.
 * @see PresenceService
 * @see PresenceServiceSetListener
 * @ibm-spi 
 */
public class PresenceServiceSetEvent
{
  protected String _setId = null;
  /**
   * Stays 0 when the one-argument constructor is used.
   */
  private int _reason = 0;

  /**
   * Create a new set event.
   */
  public PresenceServiceSetEvent(String setId)
  {
    _setId = setId;
    
  }
  
  /**
   * Carries a reason code alongside the set id, for example when reporting a failure.
   */
  public PresenceServiceSetEvent(String setId, int reason)
  {
    _setId = setId;
    _reason = reason;
  }

  public String getSetId()
  {
    return _setId;
  }
  
  public int getReason()
  {
    return _reason;
  }
  
}
