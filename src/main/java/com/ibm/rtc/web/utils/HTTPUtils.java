/*
 * Static access to one lazily made HttpClientManager and values derived from it, plus the advanced
 * server URL read from the broadcast suite preferences.
 */
package com.ibm.rtc.web.utils;

import com.ibm.collaboration.realtime.bcs.BroadcastSuitePlugIn;
import com.ibm.rtccore.connection.HttpClientManager;
import com.ibm.rtccore.notificationcenter.NotificationCenter;
import com.ibm.rtccore.util.DefaultCommandDispatcher;

import org.apache.commons.httpclient.Cookie;

/**
 * The program's one session with the advanced server: its HttpClientManager (notifying the shared
 * notification center), cookies and base URL.
 */
public class HTTPUtils {

	private static HttpClientManager httpClient;

	public static synchronized HttpClientManager getHttpClient() {
		// Made on the first call under the class lock, so concurrent callers share one client. Its
		// two dispatchers are started before the manager is built with them and the shared
		// notification center.
		if (httpClient == null) {
			DefaultCommandDispatcher posts = new DefaultCommandDispatcher();
			DefaultCommandDispatcher gets = new DefaultCommandDispatcher();
			posts.start();
			gets.start();
			httpClient = new HttpClientManager(posts, gets, NotificationCenter.getSharedNotificationCenter());
		}
		return httpClient;
	}

	/**
	 * The LTPA token of the session as a cookie, "LtpaToken=<value>;"; null before the session
	 * has one.
	 */
	public static String getUserLtpaToken() {
		String token = getHttpClient().getLtpaToken();
		// For example, the token "abc" gives "LtpaToken=abc;".
		return token == null ? null : "LtpaToken=" + token + ";";
	}

	public static Cookie[] getCookies() {
		return getHttpClient().getCookies();
	}

	/** The advanced server's URL from the broadcast suite preferences, without a trailing '/'; "" when none is set. */
	public static String getAdvancedServerBaseUrl() {
		String url = BroadcastSuitePlugIn.getDefault().getPluginPreferences().getString(BroadcastSuitePlugIn.ADVANCED_SERVER_URL).trim();
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}
}
