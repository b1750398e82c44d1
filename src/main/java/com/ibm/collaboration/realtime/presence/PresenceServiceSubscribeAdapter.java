package com.ibm.collaboration.realtime.presence;

/**
 * Subscribe adapter.
 * @ibm-spi 
 */
public abstract class PresenceServiceSubscribeAdapter
  implements PresenceServiceSubscribeListener
{

  /**
   * The subscribe succeeded.
   * @param e The Event
   */
  public void subscribed(PresenceServiceSubscribeEvent e)
  {
  }

  /**
   * The subscribe failed.
   * @param e The Event
   */
  public void subscribeFailed(PresenceServiceSubscribeEvent e)
  {
  }
}
