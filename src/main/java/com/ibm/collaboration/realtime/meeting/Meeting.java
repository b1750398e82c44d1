package com.ibm.collaboration.realtime.meeting;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;

/** Central interface for managing a meeting. */
public interface Meeting
{

  /** Returns name of the meeting */
  public String getMeetingName();

  /** Returns the ID of the meeting if there is a meeting id attached to a
   * meeting, otherwise, return null or empty String "" */
  public String getMeetingId();

  /** Return the session of the meeting. */
  public RtcSession getSession();

  /** Invite a list of presentities to join a meeting.
   * @param list
   *          list of presentities to invite
   * @param message
   *          a message to send with the invitation */
  public void inviteParticipants(PresentityKey[] list, String message);

  /** Invite a list of participants to join the meeting
   * @param list
   *          list of participants to add
   * @param message
   *          a message to send with the invitation */
  public void inviteParticipants(MeetingParticipant[] list, String message);

  /** Add a listener of response for invite request */
  public void addInviteResponseListener(InviteResponseListener listener);

  /** Remove a listener of response for invite request */
  public void removeInviteResponseListener(InviteResponseListener listener);

  /** @return an array of MeetingParticipants participating in this meeting at
   *         the moment. */
  public MeetingParticipant[] getParticipants();

/** Get the partners of this user in the meeting.
 * Partners are the people who invited or responded to an invitation from this user.
 * @return an array of MeetingParticipants that are partners of the user in the meeting.
 */
public MeetingParticipant[] getPartners();

  /** @return a MeetingParticipant by its Presentity key or null if not
   *         available. */
  public MeetingParticipant getParticipant(PresentityKey presentityKey);

  /** Add a ParticipantsListener to get a notification when participants join
   * or leave the meeting */
  public void addParticipantsListener(ParticipantsListener listener);

  /** Remove a ParticipantsListener */
  public void removeParticipantsListener(ParticipantsListener listener);

  /** Join the meeting. */
  public void join();
  
  /**
   * Join to an existing meeting by meeting id.
   * The meeting id can be get by Meeting.getMeetingId() method.
   * @param meetingId the id of the meeting
   * @param tools an array of tool objects for the user how join the meeting.
   */
  public void joinMeetingById(String meetingId, Tool[] tools);
  
  /** Declines a meeting. */
  public void decline();
  
  /** Leaves the meeting. */
  public void leave();

  /** @return is the user joined to the meeting. */
  public boolean isJoined();

  /** Add a MyMeetingStatusListener to get a notification when the user the meeting
   * status changes */
  public void addMyStatusListener(MyMeetingStatusListener listener);

  /** Remove a MyMeetingStatusListener */
  public void removeMyStatusListener(MyMeetingStatusListener listener);

  /** Bulk add new tools */
  public void addTools(Tool[] tools);

  /** Bulk remove tools */
  public void removeTools(Tool[] tools);

  /** Gets all available tools in this meeting. This API allows you to get a
   * reference to a tool object once participating in a meeting without caching
   * it explicitly. */
  public Tool[] getTools();

  /** Add a ToolsListener to get notifications on tools changes */
  public void addToolsListener(ToolsListener listener);

  /** Remove a ToolsListener */
  public void removeToolsListener(ToolsListener listener);

  /** Replaces a local tool with another tool.
   * @param host
   *          the host used by the tool
   * @param newTool
   *          the new tool to replace with the host tool */
  public boolean replaceLocalTool(String host, Tool newTool);

  /**
   * Gets the meeting attribute with the given key.
   * @param key the attribute key
   * @return the attribute with the given key
   */
  public String getMeetingAttribute(String key);

  /**
   * Add a MeetingAttributeListener to get a notification when the attribute
   * changes
   * 
   * @param listener the listener to add
   */
  public void addAttributesListener(MeetingAttributeListener listener);

  /**
   * Removes an attribute listener.
   * 
   * @param listener the listener to remove
   */
  public void removeAttributesListener(MeetingAttributeListener listener);
 
  /**
   * Upgrades a 1-on-1 session to an N-way session.
   */
  public void upgradeToNWay();
}
