/*
 * Writes and removes entries of the room's maps by passing the session's room name to its
 * RtcController. A shared handler is offered that only logs failures.
 */
package com.ibm.rtc.meetings.documents.tools;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtccore.RequestHandler;

import java.util.logging.Logger;

/**
 * The meeting tools' shared state: entries of the room's maps, written through the session's
 * room controller.
 */
public class MeetingToolsController {

	public static final String ID = "com.ibm.rtc.spaces.extensions.meetingtools";

	private static final Logger logger = Logger.getLogger(MeetingToolsController.class.getName());

	private final Session session;

	/**
	 * One handler serves all calls: success does nothing, and an error logs the status and message
	 * at warning level. Callers that pass it get no other sign of failure.
	 */
	private final RequestHandler toolsRequestHandler = new RequestHandler() {
		public void success() {
		}

		public void error(int status, String message) {
			logger.warning("Meeting tools update failed: " + status + " " + message);
		}
	};

	public MeetingToolsController(Session session) {
		this.session = session;
	}

	public void updateMapEntry(String mapName, String key, String value, RequestHandler handler) {
		session.getRtcController().updateMapEntry(session.getRoomName(), mapName, key, value, handler);
	}

	public void removeMapEntry(String mapName, String key, RequestHandler handler) {
		session.getRtcController().removeMapEntry(session.getRoomName(), mapName, key, handler);
	}

	/** Logs failed updates. */
	public RequestHandler getToolsRequestHandler() {
		return toolsRequestHandler;
	}
}
