/*
 * Created by the parser for the DATA indication type, keeping the received transaction id.
 */
package com.ibm.stun.messages;

/**
 * TURN Data indication (RFC 5766 section 10.4): data a peer sent to the relayed address, with the
 * peer in XOR-PEER-ADDRESS.
 */
public class DataIndication extends StunIndication {

	public DataIndication(byte[] transactionId) {
		super(MessageType.DATA_INDICATION, transactionId);
	}
}
