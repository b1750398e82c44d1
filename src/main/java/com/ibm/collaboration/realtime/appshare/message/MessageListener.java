/*
 * Receives each kind of decoded message together with the sender's user id; each message's
 * deliverTo calls the one method that matches its kind.
 */
package com.ibm.collaboration.realtime.appshare.message;

public interface MessageListener {
	void onHostInformation(HostInformationMessage msg, String fromUserID);

	void onLateJoinerRequest(LateJoinerRequestMessage msg, String fromUserID);

	void onMouseUpdate(MouseUpdateMessage msg, String fromUserID);

	void onServerImageUpdate(ServerImageUpdateMessage msg, String fromUserID);

	void onStartHosting(StartHostingMessage msg, String fromUserID);

	void onStopHosting(StopHostingMessage msg, String fromUserID);
}
