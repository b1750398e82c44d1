/*
 * Keeps the invitation handlers of a session's meeting service and offers each incoming invitation
 * to them one at a time. Registration is copy-on-write under the object lock, and delivery walks a
 * private clone in registration order, ending at the first handler that claims the invitation.
 */
package com.ibm.collaboration.realtime.internal.meeting;

import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.meeting.InvitationEvent;
import com.ibm.collaboration.realtime.meeting.InvitationHandler;
import com.ibm.collaboration.realtime.meeting.Meeting;
import com.ibm.collaboration.realtime.meeting.MeetingParticipant;
import com.ibm.collaboration.realtime.meeting.MeetingService;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

public abstract class MeetingServiceImpl implements MeetingService {
	
	private static final Logger _logger = Logger.getLogger(MeetingServiceImpl.class.getName());
	
  protected RtcSession _rtcSession;

  protected Vector _invitationHandlers;

  public MeetingServiceImpl(RtcSession session) {
    _rtcSession = session;
    _invitationHandlers = new Vector(1);
  }

  public RtcSession getRtcSession() {
    return _rtcSession;
  }

  /**
   * Registering the same handler twice gives it two entries; unregistering removes one.
   */
  public synchronized void registerInvitationHandler(InvitationHandler handler) {
    Vector handlers = (Vector) _invitationHandlers.clone();
    handlers.add(handler);
    _invitationHandlers = handlers;
  }

  public synchronized void unregisterInvitationHandler(
      InvitationHandler handler) {
    Vector handlers = (Vector) _invitationHandlers.clone();
    handlers.remove(handler);
    _invitationHandlers = handlers;
  }

  /**
   * Handlers after the accepting one are never consulted, so registration order sets priority; if
   * every handler returns false, the invitation is dropped with no further action.
   */
  protected void notifyInvitationHandlers(Meeting meeting,
      MeetingParticipant inviter, String message, int code, boolean tutorReplay) {
    Vector handlers = (Vector) _invitationHandlers.clone();

    InvitationEvent event = new InvitationEvent(this, meeting, inviter, message,
        code, tutorReplay);

    // stop at the first handler that accepts the invitation
    for (Enumeration en = handlers.elements(); en.hasMoreElements();) {
      InvitationHandler handler = (InvitationHandler) en.nextElement();
      if (handler.invitationReceived(event)) {
        return;
      }
    }
  }
}
