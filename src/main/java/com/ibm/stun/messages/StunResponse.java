/*
 * Holds a STUN success or error response; all of its behaviour comes from StunMessage.
 */
package com.ibm.stun.messages;

/**
 * A STUN success or error response.
 */
public class StunResponse extends StunMessage {

	public StunResponse(MessageType type, byte[] transactionId) {
		super(type, transactionId);
	}
}
