/*
 * Ties a meeting room to its server connection. The constructor normalizes the host URL, creates
 * the content controller and registers the action and permissions controllers under fixed ids.
 * join enters the room through the RTC controller and then fetches this user's policies over HTTP.
 * The notification center is always taken from the RTC controller rather than kept here. The
 * controller map is guarded by the session's lock, so controllers can be added and looked up from
 * any thread.
 */
package com.ibm.rtc.meetings.core;

import com.ibm.rtc.meetings.core.actions.ActionController;
import com.ibm.rtc.meetings.core.content.ContentController;
import com.ibm.json.java.JSONObject;
import com.ibm.rtc.meetings.permissions.PermissionsController;
import com.ibm.rtc.meetings.policy.PolicyCache;
import com.ibm.rtccore.HttpRtcController;
import com.ibm.rtccore.connection.HttpClientManager;
import com.ibm.rtccore.notificationcenter.NotificationCenter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.methods.GetMethod;

/**
 * One meeting room the user is in: the server session (host, user, HTTP client), the room's
 * controller of shared lists and maps, its notification center, its contents and the controllers
 * of the room's parts by id.
 */
public class Session {

	private static final Logger logger = Logger.getLogger(Session.class.getName());

	private final String hostURL;
	private final String roomName;
	private final HttpClientManager httpClientManager;
	private final HttpRtcController rtcController;
	private final ContentController contentController;
	private final Map<String, Object> controllers = new HashMap<String, Object>();

	public Session(String hostURL, String roomName, HttpClientManager httpClientManager, HttpRtcController rtcController) {
		// Only one trailing slash is removed: "server/" becomes "server", but "server//" keeps one
		// slash.
		this.hostURL = hostURL.endsWith("/") ? hostURL.substring(0, hostURL.length() - 1) : hostURL;
		this.roomName = roomName;
		this.httpClientManager = httpClientManager;
		this.rtcController = rtcController;
		// The fields are assigned first because each controller receives this while the
		// constructor is still running.
		contentController = new ContentController(this);
		// getController must be asked with these exact ids; note the different capitalization of
		// the two keys.
		addController("ActionController", new ActionController(this));
		addController("permissionsController", new PermissionsController(this));
	}

	/**
	 * Enters the room; its state and later changes arrive as the controller's updates. The
	 * server's policies for this user (GET /rtc/policies, a JSON object of id to value) go to the
	 * PolicyCache.
	 */
	public void join(String displayName) {
		rtcController.join(roomName, null, displayName);
		// The response is handled in the callback given to execMethod, not in join's own flow.
		httpClientManager.execMethod(new GetMethod(hostURL + "/rtc/policies"), (status, method) -> {
			// Any status other than 200 is ignored, and the policy cache is left as it was.
			if (status == 200) {
				try {
					Map<String, String> values = new HashMap<String, String>();
					for (Object e : JSONObject.parse(httpClientManager.getResponseAsString(method)).entrySet()) {
						// Keys and values are converted with String.valueOf, so a nested object or
						// a JSON null is stored as its string form.
						values.put(String.valueOf(((Map.Entry) e).getKey()), String.valueOf(((Map.Entry) e).getValue()));
					}
					// The policies are filed under the host URL and the user name current when the
					// response is handled.
					PolicyCache.getPolicyCache().setPolicies(hostURL, getUserName(), values);
				} catch (IOException e) {
					logger.log(Level.WARNING, "Bad policies of " + hostURL, e);
				}
			}
		});
	}

	public void leave() {
		rtcController.leave(roomName);
	}

	/** The server's URL, without a trailing '/'. */
	public String getHostURL() {
		return hostURL;
	}

	public String getRoomName() {
		return roomName;
	}

	public String getUserName() {
		return httpClientManager.getUserName();
	}

	public HttpClientManager getHttpClientManager() {
		return httpClientManager;
	}

	public HttpRtcController getRtcController() {
		return rtcController;
	}

	public NotificationCenter getNotificationCenter() {
		return rtcController.getNotificationCenter();
	}

	public ContentController getContentController() {
		return contentController;
	}

	/** The controller registered under the id, or null. */
	public synchronized Object getController(String id) {
		return controllers.get(id);
	}

	public synchronized void addController(String id, Object controller) {
		controllers.put(id, controller);
	}
}
