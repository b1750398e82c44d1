/*
 * Template for logging services. Subclasses supply starting and stopping of logging, the chat
 * partners with history, and four factories for one-to-one and n-way transcripts. The base answers
 * both the logging and the auto-save policy with true, so only a subclass that overrides them can
 * say no.
 */
package com.ibm.collaboration.realtime.chat.logging.internal;

import com.ibm.collaboration.realtime.chat.logging.IChatPersonHistory;
import com.ibm.collaboration.realtime.chat.logging.IChatTranscript;
import com.ibm.collaboration.realtime.people.Person;

/**
 * Base of the chat-logging services: each keeps transcripts of chats in its own store.
 */
public abstract class AbstractLoggingService {

	/** An installed logging service logs. */
	public boolean isLogging() {
		return true;
	}

	/** Whether chats may be saved without the user asking; no policy forbids it here. */
	protected boolean checkAllowAutoSavePolicy() {
		return true;
	}

	protected abstract void startLogging();

	protected abstract void stopLogging();

	public abstract IChatPersonHistory[] getChatPersons();

	public abstract IChatTranscript createNWayTranscript(String ownerId, String ownerEmail, String name, String associatedId);

	public abstract IChatTranscript createTranscript(String ownerId, String ownerEmail, Person chatPerson, String transcriptId);

	public abstract IChatTranscript getNewTranscript(String ownerId, String ownerName, Person chatPerson, String sessionId);

	public abstract IChatTranscript getNewNwayTranscript(String ownerId, String ownerName, String subject, String sessionId);
}
