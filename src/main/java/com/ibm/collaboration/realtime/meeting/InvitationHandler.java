package com.ibm.collaboration.realtime.meeting;

/** Interface to be implemented by the application which registers an
 * InvitationHandler to deal with incoming invites. */
public interface InvitationHandler
{
  /** Called when there is an incoming invitation.
   * 
   * @param e the InvitationEvent
   * @return true if this event is handled by this listener. false otherwise. */
  public boolean invitationReceived(InvitationEvent e);

}
