package com.ibm.collaboration.realtime.presence;

/**
 * A listener that receives presence content changes of an whole set.
 *
 * @see com.ibm.collaboration.realtime.presence.PresenceService
 * @ibm-spi 
 */
public interface PresenceServiceSetListener
{
  /**
   * Each callback reports the outcome of a set request, identified by the event's set id.
   */
  public void removedFromSet(PresenceServiceSetEvent event);
  public void removeFromSetFailed(PresenceServiceSetEvent event);
  public void subscribed(PresenceServiceSetEvent event);
  public void subscribeFailed(PresenceServiceSetEvent event);
}
