/*
 * Announces that the sending user started hosting the share; it has no fields beyond the ids and
 * is delivered to onStartHosting.
 */
package com.ibm.collaboration.realtime.appshare.message;

public class StartHostingMessage extends Message {
	public StartHostingMessage(String userID, String meetingID, String sessionID) {
		super(userID, meetingID, sessionID);
	}

	@Override
	public String getMessageType() {
		return "startHosting";
	}

	@Override
	protected void deliverTo(MessageListener listener, String fromID) {
		listener.onStartHosting(this, fromID);
	}
}
