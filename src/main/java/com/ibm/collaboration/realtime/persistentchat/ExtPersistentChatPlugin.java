/*
 * Keeps the plug-in singleton and the static login state for the advanced server session.
 * fireLoginEvent runs login in a background system job, which connects the shared HTTP client by
 * token or by password. On success, login sets the loggedIn and relogin flags and tells every
 * listener; on failure, listeners get the status code. fireLogoutEvent clears loggedIn, notifies
 * the listeners and can log the client out. Both are synchronized on the class, so a logout waits
 * for a running login to finish.
 */
package com.ibm.collaboration.realtime.persistentchat;

import com.ibm.collaboration.realtime.SigninInfo;
import com.ibm.collaboration.realtime.bcs.CommunityAdapter;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.internal.sametime.STSigninInfo;
import com.ibm.rtc.web.utils.HTTPUtils;
import com.ibm.rtccore.connection.HttpClientManager;
import com.ibm.rtccore.connection.httpclient.LoginResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the persistent chat plug-in. It starts and ends the session with the advanced
 * server (HTTPUtils) when the community signs in and out, and tells its listeners.
 */
public class ExtPersistentChatPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.collaboration.realtime.persistentchat";

	/** Extension point whose action elements (class, label) fill a chat room window's tool bar. */
	public static final String CHAT_WINDOW_ACTIONS = PLUGIN_ID + ".chatWindowActions";

	/** Where the advanced server verifies a community token. */
	static final String TOKEN_VERIFY_URL = "/token_verify.jsp";

	/** True until the first session of this run has started. */
	public static boolean firstTimeSinceBootUp = true;

	private static ExtPersistentChatPlugin plugin;
	/**
	 * Copy-on-write, so listeners can be added or removed while the login job on another thread is
	 * iterating them.
	 */
	private static final List<IPersistentChatPluginListener> listeners = new CopyOnWriteArrayList<IPersistentChatPluginListener>();
	/**
	 * Volatile because the login job writes these flags while other threads read them.
	 */
	private static volatile boolean loggedIn;
	private static volatile boolean relogin;

	public ExtPersistentChatPlugin() {
		// Each new instance replaces the static reference; getDefault returns null after stop.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static ExtPersistentChatPlugin getDefault() {
		return plugin;
	}

	public static void addListener(IPersistentChatPluginListener listener) {
		listeners.add(listener);
	}

	public static void removeListener(IPersistentChatPluginListener listener) {
		listeners.remove(listener);
	}

	public static boolean isLoggedIn() {
		return loggedIn;
	}

	/** True when the session running is not the first of this run. */
	public static boolean isRelogin() {
		return relogin;
	}

	/**
	 * Signs in to the advanced server in the background, with the token or else the community's
	 * name and password, and tells the listeners. Nothing happens while no server is set.
	 */
	public static void fireLoginEvent(final String token) {
		Job job = new Job("persistentChatLogin") {
			protected IStatus run(IProgressMonitor monitor) {
				login(token);
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}

	private static synchronized void login(String token) {
		String url = HTTPUtils.getAdvancedServerBaseUrl();
		// An empty base URL means no server is set, so neither the flags nor the listeners change.
		if (url.length() == 0) {
			return;
		}
		HttpClientManager client = HTTPUtils.getHttpClient();
		String user = CommunityAdapter.getAdvancedServerUserName();
		if (token != null) {
			client.connectWithLtpaToken(url, user, token, null, TOKEN_VERIFY_URL);
		} else {
			client.connect(url, user, communityPassword(), null);
		}
		// Success is judged by client.isLoggedIn, not by the LoginResult, which serves only as the
		// failure code.
		LoginResult result = client.login();
		if (client.isLoggedIn()) {
			// Example: the first success of a run leaves relogin false and clears
			// firstTimeSinceBootUp, and any later success in the same run sets relogin true.
			relogin = !firstTimeSinceBootUp;
			firstTimeSinceBootUp = false;
			loggedIn = true;
			for (IPersistentChatPluginListener l : listeners) {
				l.communityLoginEvent();
			}
		} else {
			for (IPersistentChatPluginListener l : listeners) {
				l.errorConnecting(result == null ? 0 : result.statusCode);
			}
		}
	}

	private static String communityPassword() {
		Community community = CommunityAdapter.getCommunity();
		// The password is null unless the community is a CommunityInternal whose session sign-in
		// info is an STSigninInfo.
		SigninInfo info = community instanceof CommunityInternal ? ((CommunityInternal) community).getRtcSession().getSigninInfo() : null;
		return info instanceof STSigninInfo ? ((STSigninInfo) info).getPassword() : null;
	}

	/**
	 * Ends the session for the listeners (they leave their rooms), then, when asked, signs out of
	 * the server.
	 */
	public static synchronized void fireLogoutEvent(boolean serverLogout) {
		// The flag is cleared before the listeners run, so any of them that checks isLoggedIn
		// already sees the session as over.
		loggedIn = false;
		for (IPersistentChatPluginListener l : listeners) {
			l.communityLogoutEvent();
		}
		HttpClientManager client = HTTPUtils.getHttpClient();
		if (serverLogout && client.isLoggedIn()) {
			client.logout();
			// The client's own flag is also set false, so a later client.isLoggedIn check sees it
			// as logged out.
			client.setLoggedIn(false);
		}
	}
}
