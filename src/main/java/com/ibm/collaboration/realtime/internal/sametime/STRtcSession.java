/*
 * Wraps one toolkit STSession. The constructor fetches the community component, registers this
 * object as its login listener, and builds the presence, meeting and notification services and the
 * STSelf around it. signIn and signOut go to the community service, and its answers come back
 * through loggedIn and loggedOut. Those two methods update the shared _signedIn flag, reset the
 * Self and the meeting service, notify sign-in and service listeners, and may start a new sign-in.
 * Static helpers convert toolkit users, statuses and capability ids to and from the client's keys
 * and strings.
 */
package com.ibm.collaboration.realtime.internal.sametime;

import com.ibm.collaboration.realtime.CapabilitiesList;
import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.Self;
import com.ibm.collaboration.realtime.Service;
import com.ibm.collaboration.realtime.ServiceListener;
import com.ibm.collaboration.realtime.SigninEvent;
import com.ibm.collaboration.realtime.SigninInfo;
import com.ibm.collaboration.realtime.SigninListener;
import com.ibm.collaboration.realtime.meeting.MeetingParticipant;
import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.community.LoginEvent;
import com.lotus.sametime.community.LoginListener;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STId;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.core.types.STUserStatus;

import java.util.Arrays;
import java.util.Vector;

/**
 * A session with a Sametime community: a toolkit session signed in to the community server, with
 * its presence, meeting and notification services and, while signed in, its Self.
 */
public class STRtcSession implements RtcSession, LoginListener {

	/** Status strings by toolkit status type; other types are reported as their digits. */
	private static final String[] STATUS_TYPES = { "offline", "active", "away", "busy", "inMeeting",
			"idle", "mobile active", "mobile away", "mobile busy", "mobile meeting" };

	/** Capability keys by toolkit capability id, counted from CAPABILITY_BASE. */
	private static final String[] CAPABILITY_KEYS = { CapabilitiesList.CAMERA, CapabilitiesList.FILE_TRANSFER,
			CapabilitiesList.MICROPHONE, CapabilitiesList.SPEAKER, CapabilitiesList.AUDIO_VIDEO,
			CapabilitiesList.RICH_TEXT, CapabilitiesList.NWAY_RICH_TEXT, CapabilitiesList.VOIP,
			CapabilitiesList.VOICE_CHAT, CapabilitiesList.TELEPHONY, CapabilitiesList.P2P_FILE_TRANSFER,
			CapabilitiesList.ICT_CAPABILITIES, CapabilitiesList.CHAT_FROM_MRC, "com.ibm.st.cap.prodVersion",
			"com.ibm.st.capSoftphone" };
	/**
	 * A capability id is this base plus the key's index in CAPABILITY_KEYS: CAMERA is 0x1000,
	 * FILE_TRANSFER is 0x1001, and the last key, at index 14, is 0x100E. Reordering or inserting
	 * keys changes every later id.
	 */
	private static final int CAPABILITY_BASE = 0x1000;

	private final SigninInfo _signinInfo;
	private final STSession _session;
	private final CommunityService _community;
	private final STPresenceService _presenceService;
	private final STNotificationService _notificationService;
	private final STMeetingService _meetingService;
	private final STSelf _self;
	/**
	 * Both listener lists are copy-on-write: add and remove build a new Vector under the lock and
	 * swap it in. The loops in loggedIn and loggedOut therefore walk a Vector that is never
	 * changed under them, even if a listener adds or removes listeners while it is being called.
	 */
	private Vector _signinListeners = new Vector();
	private Vector _serviceListeners = new Vector();
	/**
	 * Volatile because it is written in the login callbacks and read by getSelf and isSignedIn,
	 * possibly from other threads.
	 */
	private volatile boolean _signedIn;
	/**
	 * Read only in loggedOut, so a change takes effect at the next sign-out event.
	 */
	private volatile boolean _autoReSignin;

	public STRtcSession(SigninInfo signinInfo) {
		_signinInfo = signinInfo;
		_session = new STSession("STRtcSession " + signinInfo.getSigninName());
		// The community component is fetched first because STNotificationService is built on it.
		// Registering as login listener here means every later signIn reports back through
		// loggedIn or loggedOut.
		_community = (CommunityService) _session.getCompApi("com.lotus.sametime.community.STBase");
		_community.addLoginListener(this);
		_presenceService = new STPresenceService(_session, this);
		_meetingService = new STMeetingService(_session, this);
		_notificationService = new STNotificationService(_community, this);
		// One STSelf serves every sign-in of this session, and loggedIn refills it each time.
		_self = new STSelf(this, _session);
	}

	public Self getSelf() {
		// The Self lives as long as the session but is handed out only while signed in, so callers
		// must handle null.
		return _signedIn ? _self : null;
	}

	public Service getMeetingService() {
		return _meetingService;
	}

	public Service getPresenceService() {
		return _presenceService;
	}

	public Service getNotificationService() {
		return _notificationService;
	}

	public void signIn() {
		// Only an STSigninInfo carries a password; any other SigninInfo signs in with a null
		// password.
		String password = _signinInfo instanceof STSigninInfo ? ((STSigninInfo) _signinInfo).getPassword() : null;
		_community.loginByPassword(_signinInfo.getHostName(), _signinInfo.getSigninName(), password);
	}

	public void signOut() {
		_community.logout();
	}

	public boolean isSignedIn() {
		return _signedIn;
	}

	public SigninInfo getSigninInfo() {
		return _signinInfo;
	}

	public void setAutoReSignin(boolean autoReSignin) {
		_autoReSignin = autoReSignin;
	}

	public synchronized void addSigninListener(SigninListener l) {
		Vector v = (Vector) _signinListeners.clone();
		v.addElement(l);
		_signinListeners = v;
	}

	public synchronized void removeSigninListener(SigninListener l) {
		Vector v = (Vector) _signinListeners.clone();
		v.removeElement(l);
		_signinListeners = v;
	}

	public synchronized void addServiceListener(ServiceListener l) {
		Vector v = (Vector) _serviceListeners.clone();
		v.addElement(l);
		_serviceListeners = v;
	}

	public synchronized void removeServiceListener(ServiceListener l) {
		Vector v = (Vector) _serviceListeners.clone();
		v.removeElement(l);
		_serviceListeners = v;
	}

	public Object getProtocolSession() {
		return _session;
	}

	// From LoginListener
	public void loggedIn(LoginEvent event) {
		// The flag is set before the Self is filled and before listeners run, so a signedIn
		// listener that calls getSelf gets the Self rather than null.
		_signedIn = true;
		_self.loggedIn(event.getLogin().getMyUserInstance(), _signinInfo);
		SigninEvent e = new SigninEvent(this, 0);
		for (Object l : _signinListeners) {
			((SigninListener) l).signedIn(e);
		}
		// Service listeners hear presenceServiceUp only after every sign-in listener has run.
		for (Object l : _serviceListeners) {
			((ServiceListener) l).presenceServiceUp();
		}
	}

	// From LoginListener: a sign-out, a failed sign-in or a dropped connection (reason not 0)
	public void loggedOut(LoginEvent event) {
		// The previous flag tells a session that really ended apart from a sign-in attempt that
		// never succeeded.
		boolean wasSignedIn = _signedIn;
		_signedIn = false;
		// A retry needs all three conditions: the session had been signed in, auto re-signin is
		// on, and the reason is not 0. A sign-out with reason 0 never retries. A failed sign-in
		// never retries either, because wasSignedIn is false, so a retry that itself fails does
		// not loop.
		boolean reconnect = wasSignedIn && _autoReSignin && event.getReason() != 0;
		if (wasSignedIn) {
			// The Self and meeting service are reset, and presence reported down, only when a
			// signed-in session ends; a failed sign-in skips this.
			_self.loggedOut();
			_meetingService.loggedOut();
			for (Object l : _serviceListeners) {
				((ServiceListener) l).presenceServiceDown();
			}
		}
		// The event carries the reconnect flag so sign-in listeners can tell that a new sign-in
		// follows.
		SigninEvent e = new SigninEvent(this, event.getReason(), reconnect);
		for (Object l : _signinListeners) {
			((SigninListener) l).signedOut(e);
		}
		if (reconnect) {
			// The retry starts only after every listener has heard of the sign-out, and its result
			// again arrives through loggedIn or loggedOut.
			signIn();
		}
	}

	public static PresentityKey createPresentityKey(STUser user) {
		// The key keeps only the toolkit user's id string, not the name.
		return new PresentityKey(user.getId().getId());
	}

	public static STUser createSTUser(PresentityKey key) {
		// Rebuilds a toolkit user from the key alone. The id string doubles as the user name and
		// the last argument is empty, so the real display name is not restored.
		return new STUser(new STId(key.getId(), ""), key.getId(), "");
	}

	public static STUser createSTUser(MeetingParticipant participant) {
		return createSTUser(participant.getKey());
	}

	public static String statusToString(STUserStatus status) {
		int type = status.getStatusType();
		// The status type indexes STATUS_TYPES: type 3 gives "busy", while type 12 or a negative
		// type gives its digits, such as "12".
		return type >= 0 && type < STATUS_TYPES.length ? STATUS_TYPES[type] : String.valueOf(type);
	}

	public static STUserStatus stringToStatus(String statusType, String description) {
		// Inverse of statusToString: "away" gives type 2. A string not in the table must be a
		// number, so "12" gives 12, and any other string makes Integer.parseInt throw
		// NumberFormatException.
		int type = Arrays.asList(STATUS_TYPES).indexOf(statusType);
		return new STUserStatus((short) (type >= 0 ? type : Integer.parseInt(statusType)), description);
	}

	public static Integer[] getCapabilityIds() {
		// One id per key, in table order: with 15 keys the result runs from 0x1000 to 0x100E.
		Integer[] ids = new Integer[CAPABILITY_KEYS.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = CAPABILITY_BASE + i;
		}
		return ids;
	}

	/** Returns the capability key of a toolkit capability id, or null. */
	public static String capabilityIntToKey(int id) {
		// Subtracting the base turns the id into a table index: 0x1002 gives index 2, which is
		// MICROPHONE. Ids below 0x1000 or above 0x100E give null.
		int i = id - CAPABILITY_BASE;
		return i >= 0 && i < CAPABILITY_KEYS.length ? CAPABILITY_KEYS[i] : null;
	}

	/** Returns the toolkit capability id of a capability key, or -1. */
	public static int capabilityKeyToInt(String key) {
		// A linear search of the table by equals. An unknown or null key gives -1, which
		// STSelf.setCapabilities reports as UNKNOWN_CAPABILITY.
		int i = Arrays.asList(CAPABILITY_KEYS).indexOf(key);
		return i < 0 ? -1 : CAPABILITY_BASE + i;
	}

	/**
	 * Older clients publish capabilities as user attributes under the capability ids; returns the
	 * capability key of such an attribute key, or null for a plain attribute.
	 */
	public static String oldCapabilityIntToKey(int attributeKey) {
		// Attribute keys use the same numbering as capability ids, so this is the same lookup:
		// 0x1001 gives FILE_TRANSFER, and any key outside the range gives null.
		return capabilityIntToKey(attributeKey);
	}
}
