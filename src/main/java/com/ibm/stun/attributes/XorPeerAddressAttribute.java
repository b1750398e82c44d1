/*
 * Fixes the type to XOR_PEER_ADDRESS; encoding and decoding are those of AddressAttribute.
 */
package com.ibm.stun.attributes;

import java.net.InetSocketAddress;

/**
 * XOR-PEER-ADDRESS (RFC 5766 section 14.3): the peer a TURN message is about.
 */
public class XorPeerAddressAttribute extends AddressAttribute {

	public XorPeerAddressAttribute(InetSocketAddress address) {
		super(AttributeType.XOR_PEER_ADDRESS, address);
	}
}
