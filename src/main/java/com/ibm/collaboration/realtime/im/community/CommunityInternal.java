/*
 * Binds one community id to one RtcSession and registers itself as that session's sign-in and
 * service listener at construction. Session callbacks become community events. signedIn attaches
 * the self-status listener, caches the server's policies, fires login type 1 and asks for a login
 * token. signedOut chooses type 2, 3 or 4. Presence changes become service events. Each event goes
 * first to the listeners registered through CommunityUtil and then to this community's own. The
 * two state flags are volatile so that the getters see the callbacks' writes.
 */
package com.ibm.collaboration.realtime.im.community;

import com.ibm.collaboration.realtime.SigninInfo;
import com.ibm.collaboration.realtime.internal.sametime.STSigninInfo;

import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.Self;
import com.ibm.collaboration.realtime.SelfAdapter;
import com.ibm.collaboration.realtime.SelfStatusEvent;
import com.ibm.collaboration.realtime.ServiceListener;
import com.ibm.collaboration.realtime.SigninEvent;
import com.ibm.collaboration.realtime.SigninListener;
import com.ibm.collaboration.realtime.policy.PolicyCache;
import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.token.TokenEvent;
import com.lotus.sametime.token.TokenService;
import com.lotus.sametime.token.TokenServiceListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A community over an RtcSession: turns the session's sign-in, service and self status changes
 * into community events for its own listeners and the registered ones.
 */
public class CommunityInternal implements Community, SigninListener, ServiceListener {

	private final String _id;
	private final RtcSession _session;
	private final List<CommunityListener> _listeners = new CopyOnWriteArrayList<CommunityListener>();
	/**
	 * Set by signedIn and cleared by signedOut. It lets signedOut tell a sign-out after a session
	 * (type 2) from a sign-in that never succeeded (type 3).
	 */
	private volatile boolean _wasLoggedIn;
	/**
	 * True from login until the next signedIn or signedOut.
	 */
	private volatile boolean _loggingIn;

	/**
	 * Attached to the Self at each signedIn. It forwards every status change to all listeners as a
	 * CommunityStatusEvent.
	 */
	private final SelfAdapter _selfListener = new SelfAdapter() {
		public void myStatusChanged(SelfStatusEvent event) {
			CommunityStatusEvent e = new CommunityStatusEvent(_id, event.getStatus());
			for (CommunityListener l : listeners()) {
				l.handleCommunityStatusEvent(e);
			}
		}
	};

	public CommunityInternal(String id, RtcSession session) {
		_id = id;
		_session = session;
		session.addSigninListener(this);
		session.addServiceListener(this);
	}

	public String getId() {
		return _id;
	}

	public String getHost() {
		return _session.getSigninInfo().getHostName();
	}

	public String getUserId() {
		Self self = _session.getSelf();
		// There is no Self before sign-in, so the sign-in name is returned instead.
		return self != null ? self.getContactId() : getUsername();
	}

	public String getUsername() {
		return _session.getSigninInfo().getSigninName();
	}

	public String getAliasWithUserId() {
		return getHost() + " (" + getUserId() + ")";
	}

	/** The community id the server reports once signed in, else null. */
	public String getServerCommunityId() {
		// Only an STSession exposes the community service; any other protocol session gives null.
		Object st = _session.getProtocolSession();
		if (st instanceof STSession) {
			CommunityService service = (CommunityService) ((STSession) st).getCompApi("com.lotus.sametime.community.STBase");
			if (service != null && service.isLoggedIn()) {
				return service.getLogin().getServer().getId().getCommunityName();
			}
		}
		return null;
	}

	/**
	 * The server's version as "<name>,<number>" (such as "x,7500"), "unknown" while the server has
	 * not told it; the community server this client talks to tells none.
	 */
	public String getServerVersion() {
		return "unknown";
	}

	public boolean isLoggedIn() {
		return _session.isSignedIn();
	}

	public String getStatus() {
		Self self = _session.getSelf();
		return self != null ? self.getStatus() : "offline";
	}

	public RtcSession getRtcSession() {
		return _session;
	}

	public void addListener(CommunityListener listener) {
		_listeners.add(listener);
	}

	public void removeListener(CommunityListener listener) {
		_listeners.remove(listener);
	}

	public void login() {
		_loggingIn = true;
		_session.signIn();
	}

	public void logout() {
		_session.signOut();
	}

	/**
	 * Builds a new list for every fire, plug-in listeners first and then this community's own. A
	 * listener added or removed during a fire therefore does not change the loop in progress.
	 */
	private List<CommunityListener> listeners() {
		List<CommunityListener> all = new CopyOnWriteArrayList<CommunityListener>(CommunityUtil.getRegisteredListeners());
		all.addAll(_listeners);
		return all;
	}

	private void fireLogin(int type) {
		// Every login event carries whatever token the sign-in info holds at the moment of firing.
		CommunityLoginEvent e = new CommunityLoginEvent(_id, type, _session.getSigninInfo().getToken());
		for (CommunityListener l : listeners()) {
			l.handleCommunityLoginEvent(e);
		}
	}

	public void signedIn(SigninEvent event) {
		_wasLoggedIn = true;
		_loggingIn = false;
		// Because the status listener is attached here, status events flow only after a sign-in.
		_session.getSelf().addSelfListener(_selfListener);
		Object st = _session.getProtocolSession();
		if (st instanceof STSession) {
			CommunityService service = (CommunityService) ((STSession) st).getCompApi("com.lotus.sametime.community.STBase");
			// Policies are cached under this community's id before listeners hear of the sign-in,
			// so handlers of type 1 can already read them.
			PolicyCache.getInstance().setPolicies(_id, service.getPolicies());
		}
		fireLogin(1);
		if (st instanceof STSession) {
			// The token request follows the login event, and its answer arrives later as a
			// lifecycle event of type 5.
			requestLoginToken((TokenService) ((STSession) st).getCompApi("com.lotus.sametime.token.TokenComp"));
		}
	}

	/** Asks the server for a login token and hands it to the listeners as a lifecycle event of type 5. */
	private void requestLoginToken(final TokenService tokens) {
		tokens.addTokenServiceListener(new TokenServiceListener() {
			public void tokenGenerated(TokenEvent event) {
				// The listener removes itself after its one answer, success or failure, so
				// listeners do not pile up across repeated sign-ins.
				tokens.removeTokenServiceListener(this);
				CommunityLifecycleEvent e = new CommunityLifecycleEvent(_id, 5, event.getToken().getTokenString());
				for (CommunityListener l : listeners()) {
					l.handleCommunityLifecycleEvent(e);
				}
			}

			public void generateTokenFailed(TokenEvent event) {
				tokens.removeTokenServiceListener(this);
			}

			public void serviceAvailable(TokenEvent event) {
			}
		});
		// The listener is added before the request, so an answer delivered at once is not missed.
		tokens.generateToken();
	}

	public void signedOut(SigninEvent event) {
		// Read before clearing, because the type depends on the state before this sign-out.
		boolean wasLoggedIn = _wasLoggedIn;
		_wasLoggedIn = false;
		_loggingIn = false;
		// Reconnecting takes priority and gives 4. Otherwise a sign-out that followed signedIn
		// gives 2, and one with no signedIn before it (a failed sign-in) gives 3.
		fireLogin(event.isReconnecting() ? 4 : wasLoggedIn ? 2 : 3);
	}

	public void presenceServiceUp() {
		fireService(1);
	}

	public void presenceServiceDown() {
		fireService(2);
	}

	private void fireService(int type) {
		CommunityServiceEvent e = new CommunityServiceEvent(_id, type);
		for (CommunityListener l : listeners()) {
			l.handleCommunityServiceEvent(e);
		}
	}

	public boolean isLoggingIn() {
		// Returns false once the session is signed in, even before signedIn has cleared the flag.
		return _loggingIn && !isLoggedIn();
	}

	/** The password the user signed in with, null when the sign-in carries none. */
	public String getPassword() {
		SigninInfo info = _session.getSigninInfo();
		// Only STSigninInfo carries a password here; any other kind of sign-in info gives null.
		return info instanceof STSigninInfo ? ((STSigninInfo) info).getPassword() : null;
	}

	public CommunityConfig getConfig() {
		// Returns a new wrapper on each call over the session's current sign-in info.
		return new CommunityConfig(_session.getSigninInfo());
	}
}
