/*
 * Chat tool of an STMeeting. Outgoing text, data and typing notices go on the meeting's IM, and
 * the meeting calls textReceived, dataReceived and messageFailed with what comes back. Every
 * message outcome reaches the message listeners through fireMessage with a kind code, while typing
 * notices go only to the typing listeners. Listener lists are copied on write, so firing iterates
 * a stable snapshot without locking.
 */
package com.ibm.collaboration.realtime.internal.sametime;

import com.ibm.collaboration.realtime.meeting.CollaborationTool;
import com.ibm.collaboration.realtime.tools.chat.ChatEvent;
import com.ibm.collaboration.realtime.tools.chat.ChatMessageListener;
import com.ibm.collaboration.realtime.tools.chat.ChatTool;
import com.ibm.collaboration.realtime.tools.chat.ChatTypingListener;
import com.lotus.sametime.im.Im;

import java.util.Vector;

/**
 * The chat tool of a meeting over the community session: text and typed data go through the IM
 * the meeting holds with its partner, and what the partner sends comes back from the meeting.
 * Created by name through ToolFactory.
 */
public class STChatTool extends CollaborationTool implements ChatTool {
	/** Data type of typing notices; the subtype says whether typing started or stopped. */
	static final String TYPING = "typing";

	/**
	 * Replaced, never changed in place, by the synchronized add and remove methods. A listener
	 * added while an event is firing first hears the next event.
	 */
	private Vector _messageListeners = new Vector(1);
	private Vector _typingListeners = new Vector(1);

	public STChatTool() {
	}

	/**
	 * Throws ClassCastException if the tool's meeting is not an STMeeting.
	 */
	private STMeeting getSTMeeting() {
		return (STMeeting) _meeting;
	}

	/**
	 * Sends on the open IM. In a 1-on-1 meeting whose IM is closed the IM is opened again and the
	 * text goes first on it; messageSendFailed tells when that cannot be done.
	 */
	public void sendMessage(String message) {
		Im im = getSTMeeting().getIm();
		// The sent event fires only after sendText. When the IM is reopened instead, nothing fires
		// here: STMeeting.imOpened sends the text through this method once the IM opens, or
		// openImFailed reports the failure.
		if (im != null && im.isOpen()) {
			im.sendText(message);
			fireMessage(1, new ChatEvent(this, message, getSTMeeting().getPartner(), 0));
		} else if (!getSTMeeting().reopenIm(message)) {
			// Reason 0 when there is no IM to reopen, as in a session-based meeting.
			messageFailed(message, 0);
		}
	}

	/**
	 * Data is never queued for a reopen: without an open IM, the event is fired at once as a send
	 * failure.
	 */
	public void sendMessage(String msgType, String msgSubType, byte[] msgBytes) {
		Im im = getSTMeeting().getIm();
		ChatEvent e = new ChatEvent(this, msgType, msgSubType, msgBytes, getSTMeeting().getPartner());
		if (im != null && im.isOpen()) {
			im.sendData(msgType, msgSubType, msgBytes);
			fireMessage(1, e);
		} else {
			fireMessage(2, e);
		}
	}

	public void startTyping() {
		sendTyping("start");
	}

	public void stopTyping() {
		sendTyping("stop");
	}

	/**
	 * Typing notices are dropped silently when the IM is not open.
	 */
	private void sendTyping(String state) {
		Im im = getSTMeeting().getIm();
		if (im != null && im.isOpen()) {
			// Sent as data of type TYPING with an empty payload; the state string is the subtype
			// that dataReceived tests.
			im.sendData(TYPING, state, new byte[0]);
		}
	}

	public synchronized void addChatMessageListener(ChatMessageListener listener) {
		Vector v = (Vector) _messageListeners.clone();
		v.add(listener);
		_messageListeners = v;
	}

	public synchronized void removeChatMessageListener(ChatMessageListener listener) {
		Vector v = (Vector) _messageListeners.clone();
		v.remove(listener);
		_messageListeners = v;
	}

	public synchronized void addChatTypingListener(ChatTypingListener listener) {
		Vector v = (Vector) _typingListeners.clone();
		v.add(listener);
		_typingListeners = v;
	}

	public synchronized void removeChatTypingListener(ChatTypingListener listener) {
		Vector v = (Vector) _typingListeners.clone();
		v.remove(listener);
		_typingListeners = v;
	}

	/* From the meeting: what the partner sent. */

	void textReceived(String text) {
		fireMessage(0, new ChatEvent(this, text, getSTMeeting().getPartner(), 0));
	}

	/**
	 * Any subtype other than "start", including null, counts as stopped typing.
	 */
	void dataReceived(String type, String subType, byte[] data) {
		if (TYPING.equals(type)) {
			ChatEvent e = new ChatEvent(this, getSTMeeting().getPartner());
			for (Object l : _typingListeners) {
				if ("start".equals(subType)) {
					((ChatTypingListener) l).startedTyping(e);
				} else {
					((ChatTypingListener) l).stoppedTyping(e);
				}
			}
		} else {
			fireMessage(0, new ChatEvent(this, type, subType, data, getSTMeeting().getPartner()));
		}
	}

	void messageFailed(String text, int reason) {
		fireMessage(2, new ChatEvent(this, text, getSTMeeting().getPartner(), reason));
	}

	/** kind: 0 received, 1 sent, 2 send failed. */
	private void fireMessage(int kind, ChatEvent e) {
		// Any kind other than 0 or 1 is treated as a send failure.
		for (Object o : _messageListeners) {
			ChatMessageListener l = (ChatMessageListener) o;
			if (kind == 0) {
				l.messageReceived(e);
			} else if (kind == 1) {
				l.messageSent(e);
			} else {
				l.messageSendFailed(e);
			}
		}
	}
}
