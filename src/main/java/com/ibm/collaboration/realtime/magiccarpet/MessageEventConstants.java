/*
 * Each constant is a MessageEventCode whose path groups it by area: im, manytomany, policy, update
 * and pubsub. Codes compare by path, so registering for one of these constants also catches events
 * built with a fresh code of the same path. The class also holds a status-to-text helper for log
 * lines.
 */
package com.ibm.collaboration.realtime.magiccarpet;

/**
 * Codes of the message events that the plug-ins post and listen to.
 */
public class MessageEventConstants {

	/**
	 * Instant-message window and text events.
	 */
	public static final MessageEventCode ImWindowOpened = new MessageEventCode("/im/window/opened");
	public static final MessageEventCode ImWindowClosed = new MessageEventCode("/im/window/closed");
	public static final MessageEventCode ImTextConnectionOpen = new MessageEventCode("/im/text/connection/open");
	public static final MessageEventCode ImTextReceived = new MessageEventCode("/im/text/received");
	public static final MessageEventCode ImTextTyping = new MessageEventCode("/im/text/typing");

	/**
	 * Voice events about preferred numbers and paused or resumed calls.
	 */
	public static final MessageEventCode ImVoiceClientPreferredNumberChange = new MessageEventCode("/im/voice/client/preferrednumber/change");
	public static final MessageEventCode ImVoiceConnectionCallPaused = new MessageEventCode("/im/voice/connection/call/paused");
	public static final MessageEventCode ImVoiceConnectionCallResumed = new MessageEventCode("/im/voice/connection/call/resumed");
	public static final MessageEventCode ImVoicePreferredNumberListRequest = new MessageEventCode("/im/voice/preferrednumber/list/request");

	/**
	 * Events for creating a many-to-many session and for a user entering or leaving it.
	 */
	public static final MessageEventCode ManyToManyCreate = new MessageEventCode("/manytomany/create");
	public static final MessageEventCode ManyToManyUserEnterExit = new MessageEventCode("/manytomany/user/enterexit");

	public static final MessageEventCode PolicyChanged = new MessageEventCode("/policy/changed");
	public static final MessageEventCode UpdateProvisioningProgress = new MessageEventCode("/update/provisioning/progress");

	/**
	 * Events of the pub/sub connection, its subscriptions and its messages.
	 */
	public static final MessageEventCode PubSubConnectionConnecting = new MessageEventCode("/pubsub/connection/connecting");
	public static final MessageEventCode PubSubConnectionConnected = new MessageEventCode("/pubsub/connection/connected");
	public static final MessageEventCode PubSubConnectionFailed = new MessageEventCode("/pubsub/connection/failed");
	public static final MessageEventCode PubSubMessageSendResult = new MessageEventCode("/pubsub/message/send/result");
	public static final MessageEventCode PubSubSubscribeSuccess = new MessageEventCode("/pubsub/subscribe/success");
	public static final MessageEventCode PubSubUnsubscribeSuccess = new MessageEventCode("/pubsub/unsubscribe/success");
	public static final MessageEventCode PubSubMessageReceived = new MessageEventCode("/pubsub/message/received");

	/**
	 * Names a person's status for logging: 0 offline, 1 available, 2 and 4 away, 3 and 8 do
	 * not disturb, 5 in a meeting; other values as their number.
	 */
	public static String mapPartnerStatusToText(int status) {
		// These numbers differ from STRtcSession.statusToString, where 4 is inMeeting and 5 is
		// idle. Here status 4 logs as "away" and 5 as "inMeeting", while 6 and 7 fall to the
		// default and log as "6" and "7".
		switch (status) {
		case 0:
			return "offline";
		case 1:
			return "available";
		case 2:
		case 4:
			return "away";
		case 3:
		case 8:
			return "dnd";
		case 5:
			return "inMeeting";
		default:
			return String.valueOf(status);
		}
	}
}
