/*
 * Every request carries REQUESTED-TRANSPORT; LIFETIME, RESERVATION-TOKEN or EVEN-PORT, and
 * REQUESTED-ADDRESS-FAMILY are added only when asked for.
 */
package com.ibm.stun.messages;

import com.ibm.stun.attributes.StunAttribute;
import com.ibm.stun.attributes.StunAttribute.AttributeType;

/**
 * TURN Allocate request (RFC 5766 section 6.1) for a UDP relayed address.
 */
public class AllocateRequest extends StunRequest {
	private static final int UDP_PROTOCOL = 17;

	private AllocateRequest() {
		super(MessageMethod.ALLOCATE);
	}

	/**
	 * lifetime 0 leaves the server's default; evenPort and reserve ask for an even port (and the
	 * next one reserved); a reservation token asks for a port reserved earlier.
	 */
	public static AllocateRequest createRequest(int lifetime, boolean evenPort, boolean reserve,
			byte[] reservationToken, boolean ipv6) {
		AllocateRequest request = new AllocateRequest();
		// The protocol number goes in the first of four bytes: 17 << 24 gives 11 00 00 00.
		request.addAttribute(StunAttribute.create(AttributeType.REQUESTED_TRANSPORT, UDP_PROTOCOL << 24, 4));
		if (lifetime > 0) {
			request.addAttribute(StunAttribute.create(AttributeType.LIFETIME, lifetime, 4));
		}
		// A reservation token wins over evenPort, so the two are never both added.
		if (reservationToken != null) {
			request.addAttribute(new StunAttribute(AttributeType.RESERVATION_TOKEN, reservationToken));
		} else if (evenPort) {
			// EVEN-PORT is one byte whose top bit asks the server to reserve the next port as
			// well.
			request.addAttribute(new StunAttribute(AttributeType.EVEN_PORT, new byte[] { (byte) (reserve ? 0x80 : 0) }));
		}
		if (ipv6) {
			// Family 0x02 in the first byte asks for an IPv6 relayed address.
			request.addAttribute(StunAttribute.create(AttributeType.REQUESTED_ADDRESS_FAMILY, 0x02L << 24, 4));
		}
		return request;
	}
}
