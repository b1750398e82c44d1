/*
 * Holds the client-side state of one meeting (its name, joined flag, tools, participants and
 * attributes) and fans events out to five listener lists. Each list is replaced rather than
 * edited: the synchronized add/remove methods clone it, change the clone and swap the reference,
 * while each notify method iterates over its own clone without a lock, so a listener that adds or
 * removes listeners during a callback does not disturb the delivery in progress. getPartners()
 * returns nothing until joined() has run, and joined() adds the local user to the participant list
 * before telling status listeners.
 */
package com.ibm.collaboration.realtime.internal.meeting;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.Self;
import com.ibm.collaboration.realtime.meeting.InviteResponseEvent;
import com.ibm.collaboration.realtime.meeting.InviteResponseListener;
import com.ibm.collaboration.realtime.meeting.Meeting;
import com.ibm.collaboration.realtime.meeting.MeetingAttributeListener;
import com.ibm.collaboration.realtime.meeting.MeetingParticipant;
import com.ibm.collaboration.realtime.meeting.MyMeetingStatusEvent;
import com.ibm.collaboration.realtime.meeting.MyMeetingStatusListener;
import com.ibm.collaboration.realtime.meeting.ParticipantsEvent;
import com.ibm.collaboration.realtime.meeting.ParticipantsListener;
import com.ibm.collaboration.realtime.meeting.Tool;
import com.ibm.collaboration.realtime.meeting.ToolsEvent;
import com.ibm.collaboration.realtime.meeting.ToolsListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class MeetingImpl implements Meeting {
  protected RtcSession _session;

  /**
   * Becomes true in joined(), which returns early when it is already set; getPartners() returns an
   * empty array while it is false.
   */
  protected boolean _isJoined;

  protected String _meetingName;

  /**
   * Tools in insertion order; addTools keeps at most one per media name, but removeTools matches
   * by equals on the Tool objects instead.
   */
  protected Vector _tools;

  protected Vector _myMeetingStatusListeners;

  protected Vector _inviteListeners;

  protected Vector _participantsListeners;

  protected Vector _toolsListeners;

  /**
   * Participants in the order added, kept free of equals-duplicates by addParticipant.
   */
  protected Vector _participants;

  protected Hashtable _attributes = new Hashtable(1);

  protected Vector _attrListeners;

  /**
   * Every list starts non-null with capacity 1, so the notify and lookup methods need no null
   * checks; _isJoined starts false.
   */
  protected MeetingImpl(String meetingName, RtcSession session) {
    _tools = new Vector(1);
    _myMeetingStatusListeners = new Vector(1);
    _inviteListeners = new Vector(1);
    _participantsListeners = new Vector(1);
    _toolsListeners = new Vector(1);
    _attrListeners = new Vector(1);

    _meetingName = meetingName;
    _participants = new Vector(1);
    _session = session;
  }

  public boolean isJoined() {
    return _isJoined;
  }

  /**
   * Linear scan comparing each tool's media name with toolName; returns the first match or null,
   * and addTools uses null as its not-present test.
   */
  protected Tool getTool(String toolName) {
    for (Enumeration en = _tools.elements(); en.hasMoreElements();) {
      Tool tool = (Tool) en.nextElement();
      if (tool.getMediaInfo().getMediaName().equals(toolName)) {
        return tool;
      }
    }

    return null;
  }

  public String getMeetingName() {
    return _meetingName;
  }

  public void setMeetingName(String name) {
    _meetingName = name;
  }

  public RtcSession getSession() {
    return _session;
  }

  public void addTools(Tool[] tools) {
    addTools(tools, true);
  }

  /**
   * Each accepted tool enters _tools before the next one is checked, so duplicates inside the same
   * array are dropped too: with existing [audio] and input [audio, video, video], only the first
   * video is added and listeners get [video]. With notify true, listeners are called even when
   * nothing was new and receive an empty array; with notify false the tools are stored silently.
   */
  protected void addTools(Tool[] tools, boolean notify) {
    Vector added = new Vector(tools.length);
    for (int i = 0; i < tools.length; i++) {
      if (getTool(tools[i].getMediaInfo().getMediaName()) == null) {
        _tools.add(tools[i]);
        added.add(tools[i]);
      }
    }

    if (notify) {
      Tool[] addedarray = new Tool[added.size()];
      added.toArray(addedarray);
      notifyToolsAdded(addedarray);
    }
  }

  /**
   * Removes one equal occurrence of each Tool and sends no event to tools listeners.
   */
  public void removeTools(Tool[] tools) {
    for (int i = 0; i < tools.length; i++) {
      _tools.remove(tools[i]);
    }
  }

  /**
   * Returns a fresh array, so callers cannot change _tools through it.
   */
  public Tool[] getTools() {
    Tool[] tools = new Tool[_tools.size()];
    _tools.toArray(tools);
    return tools;
  }

  public MeetingParticipant[] getParticipants() {
    return participantsVectorToArray(_participants);
  }

  public MeetingParticipant[] getPartners() {
    if (!_isJoined) {
      return new MeetingParticipant[0];
    }

    // Works on a clone so the shared participant list keeps the local user.
    Vector parts = (Vector) _participants.clone();
    Self self = _session.getSelf();
    // The probe has an empty display name, unlike the entry joined() adds, so removal relies on
    // MeetingParticipant's equals treating the two as equal; only the first equal element is
    // removed.
    parts.removeElement(new MeetingParticipant(self.getKey(), self
        .getContactId(), ""));

    return participantsVectorToArray(parts);
  }

  /**
   * Returns the first participant whose key equals the given one, or null; key must be non-null
   * because equals is called on it.
   */
  public MeetingParticipant getParticipant(PresentityKey key) {
    for (Enumeration en = _participants.elements(); en.hasMoreElements();) {
      MeetingParticipant part = (MeetingParticipant) en.nextElement();
      if (key.equals(part.getKey())) {
        return part;
      }
    }
    return null;
  }

  /**
   * Duplicates by equals are ignored, and no participants event fires here;
   * notifyParticipantsJoined is a separate call.
   */
  public void addParticipant(MeetingParticipant participant) {
    if (!_participants.contains(participant)) {
      _participants.add(participant);
    }
  }

  /**
   * Copy-on-write: the clone is edited and then published, so a notify loop already walking the
   * old list sees no change. Adding a listener twice gives it two entries and remove drops one;
   * the same pattern holds for every add/remove pair below.
   */
  public synchronized void addMyStatusListener(MyMeetingStatusListener l) {
    Vector listeners = (Vector) _myMeetingStatusListeners.clone();
    listeners.add(l);
    _myMeetingStatusListeners = listeners;
  }

  public synchronized void removeMyStatusListener(MyMeetingStatusListener l) {
    Vector listeners = (Vector) _myMeetingStatusListeners.clone();
    listeners.remove(l);
    _myMeetingStatusListeners = listeners;
  }

  public synchronized void addInviteResponseListener(InviteResponseListener l) {
    Vector listeners = (Vector) _inviteListeners.clone();
    listeners.add(l);
    _inviteListeners = listeners;
  }

  public synchronized void removeInviteResponseListener(
      InviteResponseListener l) {
    Vector listeners = (Vector) _inviteListeners.clone();
    listeners.remove(l);
    _inviteListeners = listeners;
  }

  public synchronized void addParticipantsListener(ParticipantsListener l) {
    Vector listeners = (Vector) _participantsListeners.clone();
    listeners.add(l);
    _participantsListeners = listeners;
  }

  public synchronized void removeParticipantsListener(ParticipantsListener l) {
    Vector listeners = (Vector) _participantsListeners.clone();
    listeners.remove(l);
    _participantsListeners = listeners;
  }

  public synchronized void addToolsListener(ToolsListener l) {
    Vector listeners = (Vector) _toolsListeners.clone();
    listeners.add(l);
    _toolsListeners = listeners;
  }

  public synchronized void removeToolsListener(ToolsListener l) {
    Vector listeners = (Vector) _toolsListeners.clone();
    listeners.remove(l);
    _toolsListeners = listeners;
  }

  public synchronized void addAttributesListener(MeetingAttributeListener l) {
    Vector listeners = (Vector) _attrListeners.clone();
    listeners.add(l);
    _attrListeners = listeners;
  }

  public synchronized void removeAttributesListener(MeetingAttributeListener l) {
    Vector listeners = (Vector) _attrListeners.clone();
    listeners.remove(l);
    _attrListeners = listeners;
  }

  /**
   * Returns null for a name with no attribute; stored values are cast to String.
   */
  public String getMeetingAttribute(String name) {
    return (String) _attributes.get(name);
  }

  /**
   * A second call returns before touching state or notifying. The local user, with its display
   * name, is added before listeners fire, so a listener calling getParticipants() already sees it.
   */
  public void joined() {
    if (_isJoined) {
      // we're already joined
      return;
    }

    _isJoined = true;
    Self self = _session.getSelf();
    addParticipant(new MeetingParticipant(self.getKey(), self.getContactId(),
        self.getDisplayName()));
    notifyJoined();
  }

  public void notifyJoined() {
    MyMeetingStatusEvent e = new MyMeetingStatusEvent(this);
    for (Enumeration en = ((Vector) _myMeetingStatusListeners.clone())
        .elements(); en.hasMoreElements();) {
      MyMeetingStatusListener listener = (MyMeetingStatusListener) en
          .nextElement();
      listener.joined(e);
    }
  }

  /**
   * Carries the failure cause in the event and changes no state.
   */
  public void notifyJoinFailed(int cause) {
    MyMeetingStatusEvent e = new MyMeetingStatusEvent(this, cause);
    for (Enumeration en = ((Vector) _myMeetingStatusListeners.clone())
        .elements(); en.hasMoreElements();) {
      MyMeetingStatusListener listener = (MyMeetingStatusListener) en
          .nextElement();
      listener.joinFailed(e);
    }
  }

  /**
   * Only notifies; _isJoined stays true and the participant list keeps its entries.
   */
  public void notifyLeft(int cause) {
    MyMeetingStatusEvent e = new MyMeetingStatusEvent(this, cause);
    for (Enumeration en = ((Vector) _myMeetingStatusListeners.clone())
        .elements(); en.hasMoreElements();) {
      MyMeetingStatusListener listener = (MyMeetingStatusListener) en
          .nextElement();
      listener.left(e);
    }
  }

  protected void notifyUpgradeToNway() {
    MyMeetingStatusEvent e = new MyMeetingStatusEvent(this);
    for (Enumeration en = ((Vector) _myMeetingStatusListeners.clone())
        .elements(); en.hasMoreElements();) {
      MyMeetingStatusListener listener = (MyMeetingStatusListener) en
          .nextElement();
      listener.upgradedToNWay(e);
    }
  }

  protected void notifySessionCreated() {
    MyMeetingStatusEvent e = new MyMeetingStatusEvent(this);
    for (Enumeration en = ((Vector) _myMeetingStatusListeners.clone())
        .elements(); en.hasMoreElements();) {
      MyMeetingStatusListener listener = (MyMeetingStatusListener) en
          .nextElement();
      listener.sessionCreated(e);
    }
  }

  /**
   * Each invite notifier forwards the caller's event object unchanged to every invite listener in
   * registration order.
   */
  public void notifyInvitationAccepted(InviteResponseEvent e) {
    for (Enumeration en = ((Vector) _inviteListeners.clone()).elements(); en
        .hasMoreElements();) {
      InviteResponseListener listener = (InviteResponseListener) en
          .nextElement();
      listener.invitationAccepted(e);
    }
  }

  public void notifyInvitationDeclined(InviteResponseEvent e) {
    for (Enumeration en = ((Vector) _inviteListeners.clone()).elements(); en
        .hasMoreElements();) {
      InviteResponseListener listener = (InviteResponseListener) en
          .nextElement();
      listener.invitationDeclined(e);
    }
  }

  public void notifyInvitationFailed(InviteResponseEvent e) {
    for (Enumeration en = ((Vector) _inviteListeners.clone()).elements(); en
        .hasMoreElements();) {
      InviteResponseListener listener = (InviteResponseListener) en
          .nextElement();
      listener.invitationFailed(e);
    }
  }

  /**
   * Wraps each key in a key-only MeetingParticipant and delegates to the MeetingParticipant[]
   * overload; an empty ids array still makes that call with an empty array.
   */
  public void inviteParticipants(PresentityKey[] ids, String message) {
    MeetingParticipant[] parts = new MeetingParticipant[ids.length];
    for (int i = 0; i < ids.length; i++) {
      parts[i] = new MeetingParticipant(ids[i]);
    }
    inviteParticipants(parts, message);
  }

  /**
   * Empty arrays are dropped so participants listeners never see an event with nobody in it;
   * notifyParticipantsLeft keeps the same rule. Neither method changes _participants.
   */
  public void notifyParticipantsJoined(MeetingParticipant[] participants) {
    if (participants.length == 0) {
      return;
    }

    ParticipantsEvent e = new ParticipantsEvent(this, participants);
    for (Enumeration en = ((Vector) _participantsListeners.clone())
        .elements(); en.hasMoreElements();) {
      ParticipantsListener listener = (ParticipantsListener) en.nextElement();
      listener.participantsJoined(e);
    }
  }

  protected void notifyParticipantsLeft(MeetingParticipant[] participants) {
    if (participants.length == 0) {
      return;
    }

    ParticipantsEvent e = new ParticipantsEvent(this, participants);
    for (Enumeration en = ((Vector) _participantsListeners.clone())
        .elements(); en.hasMoreElements();) {
      ParticipantsListener listener = (ParticipantsListener) en.nextElement();
      listener.participantsLeft(e);
    }
  }

  /**
   * Has no empty-array check, and builds a new ToolsEvent for each listener rather than sharing
   * one.
   */
  protected void notifyToolsAdded(Tool[] tools) {
    for (Enumeration en = ((Vector) _toolsListeners.clone()).elements(); en
        .hasMoreElements();) {
      ToolsListener listener = (ToolsListener) en.nextElement();
      listener.toolsAdded(new ToolsEvent(this, tools));
    }
  }

  /**
   * copyInto needs an array at least as long as the vector; sizing it from size() gives an exact
   * copy.
   */
  protected MeetingParticipant[] participantsVectorToArray(Vector participants) {
    MeetingParticipant[] array = new MeetingParticipant[participants.size()];
    participants.copyInto(array);
    return array;
  }

  /**
   * Appends each key's string form followed by ';', so keys k1 and k2 give "k1;k2;"; a null vector
   * gives "". Ten characters per participant is only the buffer's starting capacity.
   */
  protected String participantsToString(Vector participants) {
    if (participants == null) {
      return "";
    }

    StringBuffer buffer = new StringBuffer(participants.size() * 10);
    for (Enumeration en = participants.elements(); en.hasMoreElements();) {
      MeetingParticipant part = (MeetingParticipant) en.nextElement();
      buffer.append(part.getKey()).append(";");
    }
    return buffer.toString();
  }
}
