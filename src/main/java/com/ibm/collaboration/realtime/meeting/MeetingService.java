package com.ibm.collaboration.realtime.meeting;

import com.ibm.collaboration.realtime.Service;

/** Central interface for managing meeting services. */
public interface MeetingService extends Service
{
  /** Creates a new meeting with the specified name.
   * @param name
   *          name to give to the meeting. It can be, for example, the person's
   *          name that started the meeting or the subject of the meeting to
   *          display to participants. */
  public Meeting createMeeting(String name);

  /** Register an invitation handler that will receive notifications of incoming
   * invitations for a meeting.
   * @param h
   *          invitation handler */
  public void registerInvitationHandler(InvitationHandler h);

  /** Remove a registration of an invitation handler.
   * @param h
   *          invitation handler */
  public void unregisterInvitationHandler(InvitationHandler h);
}
