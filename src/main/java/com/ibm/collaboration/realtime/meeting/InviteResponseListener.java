package com.ibm.collaboration.realtime.meeting;

/**
 * Listener for meeting invite response events. An instance of this listener is
 * added to a Meeting session when it invites participants. The listener then
 * receives calls with the result of participant invitation (accept, decline or
 * fail).
 */
public interface InviteResponseListener
{

  /**
   * Indicates that the invitation was accepted.
   * 
   * @param e
   *          The event
   */
  public void invitationAccepted(InviteResponseEvent e);

  /**
   * Indicates that the invitation was declined.
   * 
   * @param e
   *          The event
   */
  public void invitationDeclined(InviteResponseEvent e);

  /**
   * Indicates that the invitation failed.
   * 
   * @param e
   *          The event
   */
  public void invitationFailed(InviteResponseEvent e);
}
