/*
 * Wraps the data and the peer in a new indication with a fresh transaction id and returns the
 * encoded bytes.
 */
package com.ibm.stun.messages;

import com.ibm.stun.attributes.DataAttribute;
import com.ibm.stun.attributes.XorPeerAddressAttribute;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * TURN Send indication (RFC 5766 section 10.1): data for the TURN server to relay to a peer.
 */
public class SendIndication extends StunIndication {

	private SendIndication() {
		super(MessageType.get(MessageMethod.SEND, MessageClass.INDICATION), null);
	}

	public static ByteBuffer generateIndication(ByteBuffer data, InetSocketAddress peer) {
		SendIndication indication = new SendIndication();
		indication.addAttribute(new XorPeerAddressAttribute(peer));
		byte[] bytes = new byte[data.remaining()];
		// Copies through a duplicate, so the caller's buffer position and limit stay unchanged.
		data.duplicate().get(bytes);
		indication.addAttribute(new DataAttribute(bytes));
		return indication.encode();
	}
}
