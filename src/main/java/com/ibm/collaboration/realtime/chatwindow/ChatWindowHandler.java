/*
 * Lets chat window actions ask which conversation their window shows.
 */
package com.ibm.collaboration.realtime.chatwindow;

/**
 * A chat window as its actions see it: the conversation it shows.
 */
public interface ChatWindowHandler {

	public String getConversationId();
}
