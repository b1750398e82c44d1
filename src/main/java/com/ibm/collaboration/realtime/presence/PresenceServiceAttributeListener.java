package com.ibm.collaboration.realtime.presence;

/**
 * Adds to a {@link com.ibm.collaboration.realtime.presence.PresenceServicePresentityListener
 * PresenceServiceContentListener} the
 * reception of changes on any PIDF element attribute.
 * @see com.ibm.collaboration.realtime.presence.PresenceServicePresentityListener
 * @ibm-spi 
 */
public interface PresenceServiceAttributeListener
  extends PresenceServiceSubscribeListener
{
  /**
   * This method is called by the ContactListService if a contacts pidf attribute changes.
   * Subscribing to this pidf may be done by using
   * {@link PresenceService#putPresentityListener(PresentityKey key, PresenceServicePresentityListener s)}.
   * @param xPath  xPath-like access to a concrete element (i.e. "pidf.tuple[1].contact.value")
   * @param value  the default string value of the specified pidf element (or null in some cases)
   */
  void attributeChanged(String xPath, String value);
}
