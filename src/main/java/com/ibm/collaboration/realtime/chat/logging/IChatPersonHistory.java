/*
 * One chat partner's name together with all transcripts stored for that partner.
 */
package com.ibm.collaboration.realtime.chat.logging;

/**
 * The transcripts a logging service holds of chats with one person.
 */
public interface IChatPersonHistory {

	String getName();

	IChatTranscript[] getTranscripts();
}
