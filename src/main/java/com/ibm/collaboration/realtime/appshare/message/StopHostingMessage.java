/*
 * Announces that the host stopped sharing; it carries only the ids and is delivered to
 * onStopHosting.
 */
package com.ibm.collaboration.realtime.appshare.message;

public class StopHostingMessage extends Message {
	public StopHostingMessage(String userID, String meetingID, String sessionID) {
		super(userID, meetingID, sessionID);
	}

	@Override
	public String getMessageType() {
		return "stopHosting";
	}

	@Override
	protected void deliverTo(MessageListener listener, String fromID) {
		listener.onStopHosting(this, fromID);
	}
}
