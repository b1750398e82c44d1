package com.ibm.collaboration.realtime.presence;

/**
 * A listener that receives presence content changes and membership of a contact list.
 * @see com.ibm.collaboration.realtime.presence.PresenceService
 * @ibm-spi 
 */
public interface PresenceServiceGroupListener
  extends PresenceServiceSubscribeListener
{

  /**
   * Is called by the PresenceService, if a snapshot is received with the current members of a group.
   * <P> Be aware that this method is called for every member of the group.
   * @param e received XML documents describing the pidf of the contacts.
   * @see PresenceService
   */
  void groupSnapshotReceived(PresenceServicePresentityEvent[] e);

/**
   * Is called by the PresenceService, if the status or members of a group changes.
   * <P> Be aware that this method is called for every member of the group with a new status.
   * @param e received XML documents describing the pidf of the contacts.
   * @see PresenceService
   */
  void groupMembersStatusChanged(PresenceServicePresentityEvent[] e);

}
