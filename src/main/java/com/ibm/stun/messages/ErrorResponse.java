/*
 * getErrorMessage() gives the first ERROR-CODE's text, with its code and reason, or a fixed
 * message when the response carries none.
 */
package com.ibm.stun.messages;

import com.ibm.stun.attributes.StunAttribute;

/**
 * A STUN error response; its ERROR-CODE tells why the request failed.
 */
public class ErrorResponse extends StunResponse {

	public ErrorResponse(MessageType type, byte[] transactionId) {
		super(type, transactionId);
	}

	public String getErrorMessage() {
		StunAttribute error = getAttribute(StunAttribute.AttributeType.ERROR_CODE);
		return error == null ? "no ERROR-CODE" : error.toString();
	}
}
