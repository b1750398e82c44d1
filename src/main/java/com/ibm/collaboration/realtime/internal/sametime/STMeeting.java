/*
 * Runs a meeting in one of two modes chosen by _isSessionBased. In 1-on-1 mode an IM to _partner
 * carries the chat: openIm creates and opens it, and the ImListener callbacks turn its opening,
 * closing, text and data into participant events and STChatTool calls. In session-based mode, a
 * MeetingInfo built from the tools is posted through an Inviter, and its answers add participants.
 * join accepts the invitation and, for web meetings, starts a MeetingLauncher whose launchMeeting
 * callback publishes the URL. The service keeps the meeting registered from setIm or join until
 * decline or a session-based leave.
 */
package com.ibm.collaboration.realtime.internal.sametime;

import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.internal.meeting.MeetingImpl;
import com.ibm.collaboration.realtime.internal.stchatui.ChatConstants;
import com.ibm.collaboration.realtime.internal.stchatui.Invitation;
import com.ibm.collaboration.realtime.internal.stchatui.Inviter;
import com.ibm.collaboration.realtime.internal.stchatui.InviterListener;
import com.ibm.collaboration.realtime.internal.stchatui.MeetingInfo;
import com.ibm.collaboration.realtime.internal.stchatui.MeetingLauncher;
import com.ibm.collaboration.realtime.internal.stchatui.MeetingListener;
import com.ibm.collaboration.realtime.meeting.InviteResponseEvent;
import com.ibm.collaboration.realtime.meeting.MediaInfo;
import com.ibm.collaboration.realtime.meeting.MeetingAttributeEvent;
import com.ibm.collaboration.realtime.meeting.MeetingAttributeListener;
import com.ibm.collaboration.realtime.meeting.MeetingParticipant;
import com.ibm.collaboration.realtime.meeting.Tool;
import com.ibm.collaboration.realtime.meeting.sametime.STConstants;
import com.ibm.collaboration.realtime.presence.server.ServerAttribute;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.constants.EncLevel;
import com.lotus.sametime.core.constants.MeetingTypes;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.filetransfer.FileTransfer;
import com.lotus.sametime.im.Im;
import com.lotus.sametime.im.ImEvent;
import com.lotus.sametime.im.ImListener;

import java.net.URL;
import java.util.Arrays;
import java.util.UUID;
import java.util.Vector;

/**
 * A meeting over the community session. A 1-on-1 meeting talks to its partner through an IM (its
 * chat tool) or a file transfer (its file-transfer tool). A meeting with more invitees, or one
 * upgraded to n-way, is session based: its MeetingInfo is sent to the invitees in an invitation
 * post, whose answers come back through an Inviter; if it holds web-meeting (MRC) tools, joining
 * it builds the meeting's launch URL, kept as the attribute STConstants.ST_MRC_MEETING_URL.
 */
public class STMeeting extends MeetingImpl implements ImListener, InviterListener, MeetingListener {
	/**
	 * IM type passed to createIm for the chat IM.
	 */
	private static final int IM_TYPE_CHAT = 1;

	/** The tools of a web meeting and the activity of each, as STMeetingService.getMRCTools maps activities to tools. */
	private static final String[] MRC_TOOLS = { MediaInfo.CHAT, STConstants.ST_WHITEBOARD_TOOL_NAME,
			STConstants.ST_SCREEN_SHARE_TOOL_NAME, STConstants.ST_AUDIO_TOOL_NAME, STConstants.ST_VIDEO_TOOL_NAME,
			STConstants.ST_AUDIOBRIDGE_TOOL_NAME };
	/**
	 * Must stay parallel to MRC_TOOLS: createMeetingInfo reads this array at the index where a
	 * tool's media name was found.
	 */
	private static final int[] MRC_ACTIVITIES = { ChatConstants.ST_CHAT_ACTIVITY, ChatConstants.ST_WHITEBOARD_ACTIVITY,
			ChatConstants.ST_SCREEN_SHARE_ACTIVITY, ChatConstants.ST_AUDIO_ACTIVITY, ChatConstants.ST_VIDEO_ACTIVITY,
			ChatConstants.ST_AUDIOBRIDGE_ACTIVITY };

	/**
	 * False for a 1-on-1 IM meeting. Set by invite, by join with web tools, by joinMeetingById and
	 * by handleUpgradeByPartner. Only setSessionBased clears it.
	 */
	boolean _isSessionBased;
	/**
	 * Computed by createMeetingInfo from the meeting type; join launches a web meeting only when
	 * it is true.
	 */
	boolean _isMrcMeeting;
	MeetingParticipant _partner;
	/**
	 * The invitation this meeting came from. join accepts it and decline declines it, and join
	 * passes MeetingLauncher whether it is null.
	 */
	Invitation _invitation;
	private Im _im;
	private MeetingInfo _meetingInfo;
	/** Text to send first once the IM being opened is open. */
	private String _firstText;

	public STMeeting(String name, RtcSession session) {
		super(name, session);
	}

	public static MeetingParticipant createMeetingParticipant(STUser user) {
		// Built from the STRtcSession presentity key, the login id string and the user's display
		// name.
		return new MeetingParticipant(STRtcSession.createPresentityKey(user), user.getId().getId(), user.getName());
	}

	private STMeetingService getService() {
		return (STMeetingService) _session.getMeetingService();
	}

	/** The place name of a session-based meeting, else "". */
	public String getMeetingId() {
		return _meetingInfo == null ? "" : _meetingInfo.getPlaceName();
	}

	/** A 1-on-1 meeting whose IM was closed; the next IM from the partner resumes it. */
	public boolean isClosedIM() {
		return !_isSessionBased && _im != null && !_im.isOpen();
	}

	/** Forgets the IM and the joined state, as after a sign-out. */
	public void resetState() {
		if (_im != null) {
			_im.removeImListener(this);
			// The listener is removed before the close, so this meeting does not hear the IM's
			// closing events.
			_im.close(0);
			_im = null;
		}
		_isJoined = false;
		// Participants are cleared without notifying listeners.
		_participants.clear();
	}

	/**
	 * Moves this meeting's listener from the previous IM to the new one and registers the meeting
	 * with the service. A null im throws NullPointerException at addImListener.
	 */
	public void setIm(Im im) {
		if (_im != null) {
			_im.removeImListener(this);
		}
		_im = im;
		im.addImListener(this);
		getService().addMeeting(this);
	}

	Im getIm() {
		return _im;
	}

	public void setPartner(MeetingParticipant partner) {
		_partner = partner;
	}

	public MeetingParticipant getPartner() {
		return _partner;
	}

	/** Adds tools without telling the tools listeners. */
	public void addToolsLocal(Tool[] tools) {
		addTools(tools, false);
	}

	public void setSessionBased(boolean isSessionBased) {
		_isSessionBased = isSessionBased;
	}

	public void setMeetingInfo(MeetingInfo meetingInfo) {
		_meetingInfo = meetingInfo;
	}

	/**
	 * Throws if the meeting has no FILE_TRANSFER tool, or if that tool is not an
	 * STFileTransferTool.
	 */
	public void setFileTransfer(FileTransfer fileTransfer) {
		((STFileTransferTool) getTool(MediaInfo.FILE_TRANSFER)).setFileTransfer(fileTransfer);
	}

	/** The partner turned this 1-on-1 meeting into the session-based meeting of meetingInfo. */
	public void handleUpgradeByPartner(MeetingInfo meetingInfo) {
		// From here on _isSessionBased is true, so reopenIm and upgradeToNWay no longer act.
		_isSessionBased = true;
		_meetingInfo = meetingInfo;
		notifyUpgradeToNway();
	}

	/**
	 * Uses Vector.toString; for example, a vector holding 1 and 2 gives "[1, 2]".
	 */
	public String getActivitiesAsString(Vector activities) {
		return activities.toString();
	}

	/**
	 * One invitee of a meeting that is not session based and holds no web-meeting tool becomes
	 * the partner: a chat opens the IM, with the message as its first text. Otherwise the meeting
	 * becomes session based and its invitation is posted.
	 */
	public void inviteParticipants(MeetingParticipant[] list, String message) {
		// Worked case: the first invite of one person to a chat meeting without web tools sets the
		// partner and opens the IM. A later invite of a different person, or of two people at
		// once, falls through and makes the meeting session based.
		if (!_isSessionBased && list.length == 1 && (_partner == null || _partner.equals(list[0]))
				&& !STConstants.containsMRCTool(_tools)) {
			_partner = list[0];
			addParticipant(_partner);
			// Without a chat tool the partner is only recorded: no IM opens and the message is not
			// sent.
			if (getTool(MediaInfo.CHAT) != null) {
				openIm(message);
			}
			return;
		}
		// An existing MeetingInfo, such as one from an upgrade or from joinMeetingById, is reused
		// so invitees join the same place.
		if (_meetingInfo == null) {
			_meetingInfo = createMeetingInfo(UUID.randomUUID().toString());
		}
		invite(list, message, false);
	}

	/**
	 * isElevation is true only from upgradeToNWay. A new Inviter is created per call with this
	 * meeting as its listener, so each invitee's answer comes back to invitationAccepted,
	 * invitationDeclined or invitationFailed.
	 */
	private void invite(MeetingParticipant[] list, String message, boolean isElevation) {
		_isSessionBased = true;
		STUser[] users = new STUser[list.length];
		for (int i = 0; i < list.length; i++) {
			users[i] = STRtcSession.createSTUser(list[i]);
		}
		Inviter inviter = getService().getInvitationManager().createInviter();
		inviter.setListener(this);
		inviter.invite(_meetingInfo, message, users, isElevation, false);
	}

	/**
	 * Each tool is encoded as "name!~data", with a single space when encode returns null. Tools
	 * whose media name is in MRC_TOOLS add their activity; for example, a chat tool and a
	 * whiteboard tool give both activities. With no such tool the type is a plain chat meeting;
	 * otherwise ChatConstants derives the type and the service decides whether it is a web
	 * meeting. The SSL port is 0 when the server attribute is absent, and a value that is not a
	 * number throws NumberFormatException.
	 */
	private MeetingInfo createMeetingInfo(String placeName) {
		Vector activities = new Vector();
		String[] tools = new String[_tools.size()];
		for (int i = 0; i < tools.length; i++) {
			MediaInfo info = ((Tool) _tools.get(i)).getMediaInfo();
			int j = Arrays.asList(MRC_TOOLS).indexOf(info.getMediaName());
			if (j >= 0) {
				activities.add(Integer.valueOf(MRC_ACTIVITIES[j]));
			}
			String data = info.encode();
			tools[i] = info.getMediaName() + "!~" + (data == null ? " " : data);
		}
		MeetingTypes type = activities.isEmpty() ? MeetingTypes.ST_CHAT_MEETING : ChatConstants.getMeetingType(activities);
		_isMrcMeeting = getService().isMRCMeetingType(type);
		ServerAttribute sslPort = getService().getServerAttribute(STConstants.SSL_PORT_ATTRIBUTE);
		MeetingInfo meetingInfo = new MeetingInfo(type, _meetingName, EncLevel.ENC_LEVEL_NONE, placeName, "",
				_session.getSigninInfo().getHostName(), sslPort == null ? 0 : Integer.parseInt(sslPort.getValue()), "");
		meetingInfo.setToolsArray(tools);
		return meetingInfo;
	}

	/**
	 * _firstText is set before the IM opens so that imOpened or openImFailed can find it. setIm
	 * runs before open so this meeting hears those callbacks.
	 */
	private void openIm(String firstText) {
		_firstText = firstText;
		Im im = getService().getImService().createIm(STRtcSession.createSTUser(_partner), IM_TYPE_CHAT);
		setIm(im);
		im.open();
	}

	/** Opens the IM of a 1-on-1 meeting again to send text; false if this meeting has none. */
	boolean reopenIm(String text) {
		// Only a 1-on-1 meeting that has already had an IM can reopen one; the partner stays the
		// same.
		if (_isSessionBased || _partner == null || _im == null) {
			return false;
		}
		openIm(text);
		return true;
	}

	/**
	 * Null when there is no chat tool or it is another implementation; the IM callbacks then drop
	 * chat content.
	 */
	private STChatTool getChatTool() {
		Tool chat = getTool(MediaInfo.CHAT);
		return chat instanceof STChatTool ? (STChatTool) chat : null;
	}

	/**
	 * Accepts the invitation this meeting came from, if any. A web meeting is then launched: its
	 * URL becomes the meeting attribute STConstants.ST_MRC_MEETING_URL.
	 */
	public void join() {
		// The invitation is accepted first. A meeting with web tools but no MeetingInfo yet
		// becomes session based under a fresh random place name, which also sets _isMrcMeeting.
		if (_invitation != null) {
			_invitation.accept();
		}
		if (_meetingInfo == null && STConstants.containsMRCTool(_tools)) {
			_isSessionBased = true;
			_meetingInfo = createMeetingInfo(UUID.randomUUID().toString());
		}
		joined();
		getService().addMeeting(this);
		// The launcher's answer arrives at launchMeeting or meetingCreationFailed, with this
		// meeting as its only listener.
		if (_isMrcMeeting) {
			Vector listeners = new Vector(1);
			listeners.add(this);
			new MeetingLauncher((STSession) _session.getProtocolSession(), _meetingInfo, listeners, false,
					_invitation == null, _session);
		}
	}

	public void joinMeetingById(String meetingId, Tool[] tools) {
		// Tools are added first because createMeetingInfo encodes them and join checks them for
		// web tools.
		addTools(tools);
		_isSessionBased = true;
		_meetingInfo = createMeetingInfo(meetingId);
		join();
	}

	public void decline() {
		// An invited meeting declines its invitation with reason 0, and a 1-on-1 meeting closes
		// its IM with the decline code; in both cases the service then drops the meeting.
		if (_invitation != null) {
			_invitation.decline(0);
		} else if (_im != null) {
			_im.close(ChatConstants.ST_DECLINE_MEETING);
		}
		getService().removeMeeting(this);
	}

	/** A 1-on-1 meeting stays known as a closed IM, to be resumed by the partner's next IM. */
	public void leave() {
		// Closes with reason 0. A 1-on-1 meeting stays registered and keeps its IM object, which
		// is what isClosedIM and reopenIm test.
		if (_im != null) {
			_im.close(0);
		}
		if (_isSessionBased) {
			getService().removeMeeting(this);
		}
		_isJoined = false;
		notifyLeft(0);
	}

	/** Puts newTool in the place of the tool whose media name is host. */
	public boolean replaceLocalTool(String host, Tool newTool) {
		// The new tool takes the old tool's position in _tools. The method returns false and
		// changes nothing when no tool has that name.
		Tool old = getTool(host);
		if (old == null) {
			return false;
		}
		_tools.set(_tools.indexOf(old), newTool);
		return true;
	}

	/** Makes this 1-on-1 meeting session based; the partner's meeting follows it. */
	public void upgradeToNWay() {
		// Does nothing for a meeting that is already session based or has no partner. A fresh
		// MeetingInfo is sent to the partner as an elevation, and listeners hear of the upgrade at
		// once, without waiting for the answer.
		if (_isSessionBased || _partner == null) {
			return;
		}
		_meetingInfo = createMeetingInfo(UUID.randomUUID().toString());
		invite(new MeetingParticipant[] { _partner }, "", true);
		notifyUpgradeToNway();
	}

	/* ImListener */

	public void imOpened(ImEvent e) {
		// Once the IM opens, the partner counts as having both accepted and joined.
		addParticipant(_partner);
		notifyInvitationAccepted(new InviteResponseEvent(this, _partner, 0));
		notifyParticipantsJoined(new MeetingParticipant[] { _partner });
		// The text is taken and cleared before sending, so it is sent at most once, and an empty
		// text is dropped. The chat tool now finds the IM open and fires its sent event.
		String text = _firstText;
		_firstText = null;
		if (text != null && text.length() > 0 && getChatTool() != null) {
			getChatTool().sendMessage(text);
		}
	}

	public void openImFailed(ImEvent e) {
		notifyInvitationFailed(new InviteResponseEvent(this, _partner, e.getReason()));
		String text = _firstText;
		_firstText = null;
		// Any queued text is reported to the chat listeners as failed, with the IM's reason.
		if (text != null && text.length() > 0 && getChatTool() != null) {
			getChatTool().messageFailed(text, e.getReason());
		}
	}

	public void imClosed(ImEvent e) {
		// The partner is removed without a removal event, then listeners are told the partner
		// left. The IM object is kept for reopenIm.
		_participants.removeElement(_partner);
		notifyParticipantsLeft(new MeetingParticipant[] { _partner });
	}

	public void textReceived(ImEvent e) {
		if (getChatTool() != null) {
			getChatTool().textReceived(e.getText());
		}
	}

	public void dataReceived(ImEvent e) {
		if (getChatTool() != null) {
			getChatTool().dataReceived(e.getDataType(), e.getDataSubType(), e.getData());
		}
	}

	/* InviterListener */

	public void invitationAccepted(Inviter inviter, STUser user, int reason) {
		// Each accepting invitee is added and reported both as an acceptance and as a join;
		// declines and failures are only reported.
		MeetingParticipant p = createMeetingParticipant(user);
		addParticipant(p);
		notifyInvitationAccepted(new InviteResponseEvent(this, p, reason));
		notifyParticipantsJoined(new MeetingParticipant[] { p });
	}

	public void invitationDeclined(Inviter inviter, STUser user, int reason) {
		notifyInvitationDeclined(new InviteResponseEvent(this, createMeetingParticipant(user), reason));
	}

	public void invitationFailed(Inviter inviter, STUser user, int reason) {
		notifyInvitationFailed(new InviteResponseEvent(this, createMeetingParticipant(user), reason));
	}

	/* MeetingListener */

	public void launchMeeting(MeetingInfo meetingInfo, URL url) {
		// The URL is stored before listeners hear of it, so a listener that reads the attribute
		// sees the new value. Listeners are called over a copy of the list.
		_attributes.put(STConstants.ST_MRC_MEETING_URL, url.toString());
		MeetingAttributeEvent e = new MeetingAttributeEvent(this, STConstants.ST_MRC_MEETING_URL, url.toString());
		for (Object l : (Vector) _attrListeners.clone()) {
			((MeetingAttributeListener) l).meetingAttributeChanged(e);
		}
	}

	public void meetingCreationFailed(MeetingInfo meetingInfo, int reason) {
		// A failed launch is reported as a join failure with the launcher's reason.
		notifyJoinFailed(reason);
	}
}
