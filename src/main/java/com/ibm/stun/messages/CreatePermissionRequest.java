/*
 * Builds a request with a single XOR-PEER-ADDRESS for the peer; the address is XOR-ed with this
 * request's transaction id when it is encoded.
 */
package com.ibm.stun.messages;

import com.ibm.stun.attributes.XorPeerAddressAttribute;

import java.net.InetSocketAddress;

/**
 * TURN CreatePermission request (RFC 5766 section 9.1) for one peer address.
 */
public class CreatePermissionRequest extends StunRequest {

	private CreatePermissionRequest() {
		super(MessageMethod.CREATE_PERMISSION);
	}

	public static CreatePermissionRequest createRequest(InetSocketAddress peer) {
		CreatePermissionRequest request = new CreatePermissionRequest();
		request.addAttribute(new XorPeerAddressAttribute(peer));
		return request;
	}
}
