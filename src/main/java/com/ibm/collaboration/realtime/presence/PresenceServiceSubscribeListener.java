package com.ibm.collaboration.realtime.presence;

/**
 * A listener that receives subscripe and service changes. A subclass must not block within the methods.
 * For performance reason all processing must be done asynchronously.
 * @see com.ibm.collaboration.realtime.presence.PresenceService
 * @ibm-spi 
 */
public interface PresenceServiceSubscribeListener
{

  /**
   * The subscribe succeeded.
   * @param e The Event
   */
  public void subscribed(PresenceServiceSubscribeEvent e);

  /**
   * The subscribe failed.
   * @param e The Event
   */
  public void subscribeFailed(PresenceServiceSubscribeEvent e);

  /**
   * The presence service went down.
   */
  public void serviceDown();
}
