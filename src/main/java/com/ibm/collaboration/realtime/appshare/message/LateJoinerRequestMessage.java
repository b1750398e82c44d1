/*
 * Has no fields beyond sender, meeting and session; Viewer85 sends it on connecting, and delivery
 * calls the listener's onLateJoinerRequest.
 */
package com.ibm.collaboration.realtime.appshare.message;

public class LateJoinerRequestMessage extends Message {
	public LateJoinerRequestMessage(String userID, String meetingID, String sessionID) {
		super(userID, meetingID, sessionID);
	}

	@Override
	public String getMessageType() {
		return "lateJoinerRequest";
	}

	@Override
	protected void deliverTo(MessageListener listener, String fromID) {
		listener.onLateJoinerRequest(this, fromID);
	}
}
