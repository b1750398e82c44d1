/*
 * Builds the server URL under which a room's shared files live, from the session's host URL and
 * its room name.
 */
package com.ibm.rtc.meetings.documents;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtccore.connection.HttpClientManager;

/**
 * Where a meeting room's shared files are on the server.
 */
public class ContentUrl {

	/** "<host>/DocumentShare/<room>"; a file of id 42 is at the base followed by "/42". */
	public static String getUrlBase(Session session) {
		// The room name is UTF-8 encoded by HttpClientManager before it joins the path; the host
		// URL is used as given.
		return session.getHostURL() + "/DocumentShare/" + HttpClientManager.utf8Encode(session.getRoomName());
	}
}
