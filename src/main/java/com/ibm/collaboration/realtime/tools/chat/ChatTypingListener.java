package com.ibm.collaboration.realtime.tools.chat;

/**
 * The ChatTypingListener implements the listener interface for receiving typing ChatEvents
 *
 */
public interface ChatTypingListener {
	/**
	 * To notify that started typing
	 * @param ce the chat event which describes which user and which tool the typing event is for
	 */
	public void startedTyping(ChatEvent ce);

    /**
	 * To notify that stopped typing
	 * @param ce the chat event which describes which user and which tool the typing event is for
	 */
 	public void stoppedTyping(ChatEvent ce);

}
