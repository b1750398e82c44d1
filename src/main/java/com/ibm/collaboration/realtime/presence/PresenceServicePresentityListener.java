package com.ibm.collaboration.realtime.presence;

/**
 * A listener that receives presence content changes of a contact.
 * @see com.ibm.collaboration.realtime.presence.PresenceService
 * @ibm-spi 
 */
public interface PresenceServicePresentityListener
  extends PresenceServiceSubscribeListener
{

  /**
   * This method is called by the PresenceService if pidf content changes.
   * @param e received XML document describing the pidf of a contact.
   * @see PresenceService
   */
  public void contentChanged(PresenceServicePresentityEvent e);

}
