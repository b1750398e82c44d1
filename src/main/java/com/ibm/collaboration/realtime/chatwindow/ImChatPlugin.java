/*
 * Registry of the open chat windows keyed by conversation id, kept in a concurrent map so lookups
 * need no extra locking.
 */
package com.ibm.collaboration.realtime.chatwindow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open chat windows by conversation id.
 */
public class ImChatPlugin {

	private static final Map<String, ImChatWindowHandler> windows = new ConcurrentHashMap<String, ImChatWindowHandler>();

	public static ImChatWindowHandler getChatWindow(String conversationId) {
		return windows.get(conversationId);
	}

	static void opened(ImChatWindowHandler handler) {
		windows.put(handler.getConversationId(), handler);
	}

	static void closed(ImChatWindowHandler handler) {
		// Removes the entry only while it still points to this handler, so a newer window for the
		// same conversation stays registered.
		windows.remove(handler.getConversationId(), handler);
	}
}
