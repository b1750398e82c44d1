/*
 * Keeps a process-wide list of communities, each keyed by "signinName@host", together with the
 * plug-in listeners, which are loaded lazily. login and loginDefaultCommunity both go through
 * community(). It reuses the community with the same id, or creates one with a new RtcSession and
 * appends it. The default is the first entry in the list, which is the first community created.
 * getDefaultCommunity creates that entry from the preferences when the list is empty and the
 * platform is running. Lookups scan the copy-on-write list without locks, while creation is
 * synchronized.
 */
package com.ibm.collaboration.realtime.im.community;

import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.RtcSessionFactory;
import com.ibm.collaboration.realtime.SigninInfo;
import com.ibm.collaboration.realtime.internal.sametime.STSigninInfo;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client's communities. The first one signed in is the default community.
 */
public class CommunityUtil {

	/** Extension point whose listener elements name CommunityListener classes. */
	public static final String LISTENER_EXTENSION_POINT = "com.ibm.collaboration.realtime.im.community.communityListener";

	/** Preference qualifier of the default community's sign-in values: host, userName, password. */
	public static final String PREFERENCES = "com.ibm.collaboration.realtime.im.community";

	private static final Logger _logger = Logger.getLogger(CommunityUtil.class.getName());
	/**
	 * Insertion order is creation order, and index 0 is the default community. The list is
	 * copy-on-write so the lookup loops can iterate while community() appends.
	 */
	private static final List<CommunityInternal> _communities = new CopyOnWriteArrayList<CommunityInternal>();
	/**
	 * Null until the first getRegisteredListeners call loads it. It is assigned only inside that
	 * synchronized method.
	 */
	private static List<CommunityListener> _registeredListeners;

	/**
	 * Signs in to the default community with the sign-in values of the preferences.
	 */
	public static CommunityInternal loginDefaultCommunity() {
		return login(defaultSigninInfo());
	}

	private static SigninInfo defaultSigninInfo() {
		IPreferencesService prefs = Platform.getPreferencesService();
		SigninInfo info = RtcSessionFactory.getSigninInfo(SigninInfo.SAMETIME_PROTOCOL_ID);
		// Missing preferences fall back to host localhost and an empty name and password, which
		// gives the id "@localhost".
		info.setHostName(prefs.getString(PREFERENCES, "host", "localhost", null));
		info.setSigninName(prefs.getString(PREFERENCES, "userName", "", null));
		info.setPassword(prefs.getString(PREFERENCES, "password", "", null).toCharArray());
		return info;
	}

	/**
	 * Signs in to the community of these sign-in values, creating it on first use.
	 */
	public static CommunityInternal login(SigninInfo info) {
		// A second call with the same name and host reuses the existing community and asks its
		// session to sign in again.
		CommunityInternal community = community(info);
		community.login();
		return community;
	}

	/**
	 * Synchronized so that two concurrent logins for one id cannot both miss the lookup and create
	 * two sessions.
	 */
	private static synchronized CommunityInternal community(SigninInfo info) {
		// For example, sign-in name "user1" on host "host1" gives "user1@host1". getCommunity
		// compares with equals, so the id is case-sensitive.
		String id = info.getSigninName() + "@" + info.getHostName();
		CommunityInternal community = getCommunity(id);
		if (community == null) {
			community = new CommunityInternal(id, RtcSessionFactory.createRtcSession(info));
			_communities.add(community);
		} else if (!community.isLoggedIn() && info instanceof STSigninInfo) {
			// one not signed in takes the new password, such as one corrected after a failed sign-in
			String password = ((STSigninInfo) info).getPassword();
			// Only the SigninInfo held by the session changes, not the info passed in. A null
			// password clears the stored one.
			community.getRtcSession().getSigninInfo().setPassword(password == null ? null : password.toCharArray());
		}
		return community;
	}

	/**
	 * The first community; in the running platform the one of the preferences' sign-in values,
	 * there before it is signed in.
	 */
	public static CommunityInternal getDefaultCommunity() {
		// When the platform is not running, an empty list stays empty and null is returned.
		if (_communities.isEmpty() && Platform.isRunning()) {
			community(defaultSigninInfo());
		}
		return _communities.isEmpty() ? null : _communities.get(0);
	}

	public static String getDefaultCommunityId() {
		Community community = getDefaultCommunity();
		return community == null ? null : community.getId();
	}

	public static List getAllCommunities() {
		// Returns a copy, so callers can change it without touching the community list.
		return new ArrayList<Community>(_communities);
	}

	public static CommunityInternal getCommunity(String id) {
		for (CommunityInternal community : _communities) {
			if (community.getId().equals(id)) {
				return community;
			}
		}
		return null;
	}

	/** The host of the community, or null for an unknown one. */
	public static String getCommunityHost(String id) {
		Community community = getCommunity(id);
		return community == null ? null : community.getHost();
	}

	/** The ids of the communities on the host (an empty array when none is). */
	public static String[] getCommunityIdsByHost(String host) {
		List<String> ids = new ArrayList<String>();
		for (CommunityInternal community : _communities) {
			// The host match ignores case, so "HOST1" finds the communities on "host1". A null
			// host argument matches none.
			if (community.getHost() != null && community.getHost().equalsIgnoreCase(host)) {
				ids.add(community.getId());
			}
		}
		return ids.toArray(new String[ids.size()]);
	}

	/** The ids of the communities named so; a community is named by its id or its server's community id. */
	public static String[] getCommunityIdsByName(String name) {
		List<String> ids = new ArrayList<String>();
		for (CommunityInternal community : _communities) {
			// Both tests are exact. getServerCommunityId is null unless the community is signed
			// in, so a signed-out community matches only by its own id.
			if (community.getId().equals(name) || (name != null && name.equals(community.getServerCommunityId()))) {
				ids.add(community.getId());
			}
		}
		return ids.toArray(new String[ids.size()]);
	}

	public static String getLocalUserId(CommunityInternal community) {
		return community == null ? null : community.getUserId();
	}

	public static boolean isDefaultCommunity(String id) {
		return id != null && id.equals(getDefaultCommunityId());
	}

	public static boolean isDefaultCommunityLoggedIn() {
		Community community = getDefaultCommunity();
		return community != null && community.isLoggedIn();
	}

	public static boolean isAnyCommunityLoggedIn() {
		return getMultiCommunityStatus() != 0;
	}

	/** 0 when no community is signed in, 1 when all are, 2 when some are. */
	public static int getMultiCommunityStatus() {
		int loggedIn = 0;
		for (Community community : _communities) {
			if (community.isLoggedIn()) {
				loggedIn++;
			}
		}
		// With 3 communities and 2 signed in the result is 2. An empty list counts 0 signed in and
		// gives 0.
		return loggedIn == 0 ? 0 : loggedIn == _communities.size() ? 1 : 2;
	}

	public static Object getProtocolSession(String id) {
		CommunityInternal community = getCommunity(id);
		RtcSession session = community == null ? null : community.getRtcSession();
		// Returns null for an unknown id or for a community without a session.
		return session == null ? null : session.getProtocolSession();
	}

	/** Adds a listener told of every community's events, as one registered through LISTENER_EXTENSION_POINT. */
	public static void addListener(CommunityListener listener) {
		// The listener joins the shared list, so it hears every community, including ones created
		// later, before each community's own listeners. It also triggers the extension load if
		// that has not yet happened.
		getRegisteredListeners().add(listener);
	}

	/** The listeners the plug-ins register through LISTENER_EXTENSION_POINT; none outside a platform. */
	static synchronized List<CommunityListener> getRegisteredListeners() {
		// Extensions are read only on the first call; later calls return the same list.
		if (_registeredListeners == null) {
			_registeredListeners = new CopyOnWriteArrayList<CommunityListener>();
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			// With no extension registry, the list starts empty instead of failing.
			IConfigurationElement[] elements = registry == null ? new IConfigurationElement[0]
					: registry.getConfigurationElementsFor(LISTENER_EXTENSION_POINT);
			for (IConfigurationElement element : elements) {
				try {
					// A listener that cannot be created is logged and skipped, so the others still
					// load.
					_registeredListeners.add((CommunityListener) element.createExecutableExtension("class"));
				} catch (CoreException e) {
					_logger.log(Level.SEVERE, "community listener not created", e);
				}
			}
		}
		return _registeredListeners;
	}
}
