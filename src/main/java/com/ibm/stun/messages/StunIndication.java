/*
 * Used as is for received indication types other than DATA.
 */
package com.ibm.stun.messages;

/**
 * A STUN indication: sent once, never answered.
 */
public class StunIndication extends StunMessage {

	public StunIndication(MessageType type, byte[] transactionId) {
		super(type, transactionId);
	}
}
