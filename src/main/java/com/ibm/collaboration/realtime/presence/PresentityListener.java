package com.ibm.collaboration.realtime.presence;

/**
 * This interface defines the events every Presentity subclass
 * must define when notifying event listeners.
 */
public interface PresentityListener
{  
  /**
   * Called when the subscribtion to an underlying
   * PresentityDocument has been confirmed.
   *
   * @param e an object describing the event source.
   */
  public void subscribed(SubscribeEvent e);
  
  /**
   * Called if the subscribtion to an underlying
   * PresentityDocument has failed permanently and no further
   * events will be passed onto subscribed presentity instances.
   *
   * @param e an object describing the event source.
   * @ibm-illegal 
   */
  public void subscribeFailed(SubscribeEvent e);
}
