/*
 * A chat's text, built up message by message with addMessage and then persisted with save, whose
 * result reports success.
 */
package com.ibm.collaboration.realtime.chat.logging;

/**
 * The saved text of one chat, kept by a logging service.
 */
public interface IChatTranscript {

	/** The transcript's title, e.g. the chat's subject. */
	String getName();

	String getText();

	void addMessage(String sender, String text);

	/** Writes the transcript to the logging service's store; false when that failed. */
	boolean save();
}
