package com.ibm.collaboration.realtime.presence;

import com.ibm.collaboration.realtime.PresentityKey;

/**
 * A subscribe event.
 * @see PresenceServiceSubscribeListener
 * @ibm-spi 
 */
public class PresenceServiceSubscribeEvent
{
  protected PresentityKey _key = null;
  /**
   * Stays 0 unless the two-argument constructor supplies a reason.
   */
  private int _reason = 0;

  /**
   * Create a new subscribe event.
   * @param key the presentity key.
   */
  public PresenceServiceSubscribeEvent(PresentityKey key)
  {
    _key = key;
  }
  
  public PresenceServiceSubscribeEvent(PresentityKey key, int reason)
  {
    // Chains to the one-argument constructor so the key is always assigned in one place.
    this(key);
    _reason = reason;
  }

  /**
   * Gets the key.
   * @return The key.
   */
  public PresentityKey getKey()
  {
    return _key;
  }

  /**
   * Gets the reason for subscribe failed or the service is down.
   * @return The reason for subscribe failed or the service is down.
   */
  public int getReason()
  {
    return _reason;
  }
}
