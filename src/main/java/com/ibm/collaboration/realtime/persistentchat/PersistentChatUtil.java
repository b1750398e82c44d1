/*
 * Static helpers around the shared HTTP client from HTTPUtils. They provide a room controller,
 * created on first use with that client and the shared notification center, and room passwords
 * kept under one store key. They also cut a JSON object out of a response and build a request for
 * a verb.
 */
package com.ibm.collaboration.realtime.persistentchat;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.web.utils.HTTPUtils;
import com.ibm.rtccore.HttpRtcController;
import com.ibm.rtccore.connection.HttpClientManager;
import com.ibm.rtccore.notificationcenter.NotificationCenter;
import com.ibm.rtccore.util.DefaultCommandDispatcher;
import com.ibm.rtccore.util.PasswordUtils;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;

/**
 * The persistent chat plug-in's links to the advanced server session: its notification center,
 * room controller and HTTP client, room passwords and response helpers.
 */
public class PersistentChatUtil {

	/**
	 * Every room password is stored under this one key, with the space name telling the rooms
	 * apart.
	 */
	private static final String ROOM_PASSWORDS = ExtPersistentChatPlugin.PLUGIN_ID + ".rooms";

	/**
	 * Created on first use and then kept; guarded by the synchronized getter.
	 */
	private static HttpRtcController controller;

	/** The center the HTTP client and the room controller notify. */
	public static NotificationCenter getNotificationCenter() {
		return NotificationCenter.getSharedNotificationCenter();
	}

	public static synchronized HttpRtcController getHttpRtcController() {
		if (controller == null) {
			// The update dispatcher is started here, once, before it is given to the new
			// controller.
			DefaultCommandDispatcher updates = new DefaultCommandDispatcher();
			updates.start();
			controller = new HttpRtcController(5, getHttpClient(), getNotificationCenter(), updates);
		}
		return controller;
	}

	public static HttpClientManager getHttpClient() {
		return HTTPUtils.getHttpClient();
	}

	/** The password given for the room, or null. */
	public static String retrievePassword(String spaceName) {
		return PasswordUtils.retrievePassword(ROOM_PASSWORDS, spaceName);
	}

	static void storePassword(String spaceName, String password) {
		PasswordUtils.storePassword(ROOM_PASSWORDS, spaceName, password);
	}

	/** What relative links in room texts are relative to. */
	public static String getBrowserBaseUrl() {
		return HTTPUtils.getAdvancedServerBaseUrl();
	}

	/** The JSON object in a server answer (which may wrap it in HTML), or null when there is none. */
	public static JSONObject parseJSONAttributes(String text) throws IOException {
		// Takes the text from the first '{' to the last '}'. Example: <pre>{"a":1}</pre> parses
		// {"a":1}. Null text, or text without '{' or '}', gives null.
		int start = text == null ? -1 : text.indexOf('{');
		int end = start < 0 ? -1 : text.lastIndexOf('}');
		return end < 0 ? null : JSONObject.parse(text.substring(start, end + 1));
	}

	/** A request of the verb (GET, POST, PUT or DELETE) for the URL. */
	public static HttpMethod getMethod(String verb, String url) {
		// The verb is matched ignoring case, and anything unrecognised, including null, becomes a
		// GET.
		if ("DELETE".equalsIgnoreCase(verb)) {
			return new DeleteMethod(url);
		} else if ("PUT".equalsIgnoreCase(verb)) {
			return new PutMethod(url);
		} else if ("POST".equalsIgnoreCase(verb)) {
			return new PostMethod(url);
		}
		return new GetMethod(url);
	}
}
