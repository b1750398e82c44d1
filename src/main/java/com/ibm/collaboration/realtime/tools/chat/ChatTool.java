package com.ibm.collaboration.realtime.tools.chat;

import com.ibm.collaboration.realtime.meeting.Tool;

/**
 * The User RTC provides the ChatTool interface so a chat tool can be started on a
 * meeting. It is simple message exchange in a given meeting session. ChatTool can be
 * used to communicate any type of messages. The application cannot assume any specific
 * message format. When sending a message, it needs to specify the type and subType of
 * a message. An incoming message should be handled only when cretain message receiving
 * conditions are met.
 *
 */
public interface ChatTool extends Tool {
	/**
	 * To Send a chat message
	 * @param message
	 */
	public void sendMessage(String message);

	/**
	 * To send any type of message
	 */
	public void sendMessage(String msgType,String msgSubType,byte[] msgBytes);

	/**
	 * Add chat message listener.
	 * @param listener
	 */
	public void addChatMessageListener(ChatMessageListener listener);

	/**
	 * Remove chat message listener.
	 * @param listener
	 */
	public void removeChatMessageListener(ChatMessageListener listener);

	/**
	 * To send a started typing message
	 */
	public void startTyping();

	/**
	 * To send a stopped typing message
	 */
	public void stopTyping();

	/**
	 * Add chat typing listener
	 * @param listener
	 */
	public void addChatTypingListener(ChatTypingListener listener);

	/**
	 * Remove chat typing listener
	 * @param listener
	 */
	public void removeChatTypingListener(ChatTypingListener listener);
}
