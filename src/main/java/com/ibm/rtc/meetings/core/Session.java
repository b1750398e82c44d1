package com.ibm.rtc.meetings.core;

import com.ibm.rtc.meetings.core.actions.ActionController;
import com.ibm.rtc.meetings.core.content.ContentController;
import com.ibm.rtc.meetings.permissions.PermissionsController;
import com.ibm.rtccore.HttpRtcController;
import com.ibm.rtccore.connection.HttpClientManager;
import com.ibm.rtccore.notificationcenter.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * One meeting room the user is in: the server session (host, user, HTTP client), the room's
 * controller of shared lists and maps, its notification center, its contents and the controllers
 * of the room's parts by id.
 */
public class Session {

	private final String hostURL;
	private final String roomName;
	private final HttpClientManager httpClientManager;
	private final HttpRtcController rtcController;
	private final ContentController contentController;
	private final Map<String, Object> controllers = new HashMap<String, Object>();

	public Session(String hostURL, String roomName, HttpClientManager httpClientManager, HttpRtcController rtcController) {
		this.hostURL = hostURL.endsWith("/") ? hostURL.substring(0, hostURL.length() - 1) : hostURL;
		this.roomName = roomName;
		this.httpClientManager = httpClientManager;
		this.rtcController = rtcController;
		contentController = new ContentController(this);
		addController("ActionController", new ActionController(this));
		addController("permissionsController", new PermissionsController(this));
	}

	/** Enters the room; its state and later changes arrive as the controller's updates. */
	public void join(String displayName) {
		rtcController.join(roomName, null, displayName);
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
