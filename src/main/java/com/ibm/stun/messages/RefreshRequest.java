/*
 * Always carries a four-byte LIFETIME, even for 0, since that value is what asks for deletion.
 */
package com.ibm.stun.messages;

import com.ibm.stun.attributes.StunAttribute;
import com.ibm.stun.attributes.StunAttribute.AttributeType;

/**
 * TURN Refresh request (RFC 5766 section 7.1); lifetime 0 deletes the allocation.
 */
public class RefreshRequest extends StunRequest {

	private RefreshRequest() {
		super(MessageMethod.REFRESH);
	}

	public static RefreshRequest createRequest(int lifetime) {
		RefreshRequest request = new RefreshRequest();
		request.addAttribute(StunAttribute.create(AttributeType.LIFETIME, lifetime, 4));
		return request;
	}
}
