package com.ibm.collaboration.realtime.tools.chat;

/**
 * One event class serves received, sent and failed messages. Only the text constructor of
 * ChatEvent sets a reason; otherwise getReason gives 0.
 */
public interface ChatMessageListener {
	/**
	 * Notify that a chat message has been received 
	 * @param ce the chat event descripting the chat sent message
	 */
	public void messageReceived(ChatEvent ce);
	
	/**
	 * Notify that a chat message has been sent 
	 * @param ce the chat event descripting the chat sent message
	 */
	public void messageSent(ChatEvent ce);
	
	/**
	 * Notify that a chat message could not be sent 
	 * @param ce the chat event descripting the error
	 */
	public void messageSendFailed(ChatEvent ce);

}
