/*
 * Builds STUN requests and answers received ones: createResponse gives a success response with the
 * same method and transaction id, and sendErrorMessage builds an error response with ERROR-CODE,
 * plus UNKNOWN-ATTRIBUTES when a list is given, then encodes it and sends it on the request's own
 * connection.
 */
package com.ibm.stun.messages;

import com.ibm.stun.attributes.ErrorCodeAttribute;
import com.ibm.stun.attributes.StunAttribute;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A STUN request. A received request answers through the connection it arrived on.
 */
public class StunRequest extends StunMessage {

	/**
	 * Used for parsed messages, where the type and transaction id come from the wire.
	 */
	public StunRequest(MessageType type, byte[] transactionId) {
		super(type, transactionId);
	}

	/**
	 * Passes null as the transaction id to StunMessage's constructor for an outgoing request.
	 */
	public StunRequest(MessageMethod method) {
		super(MessageType.get(method, MessageClass.REQUEST), null);
	}

	/** A success response with this request's method and transaction id. */
	public StunResponse createResponse() {
		return new StunResponse(MessageType.get(_type.getMethod(), MessageClass.SUCCSESS_RESPONSE), _transactionId);
	}

	public void sendErrorMessage(int code, String reason) {
		sendErrorMessage(code, reason, null);
	}

	/** Sends an error response; a 420 lists the unknown attributes (RFC 5389 section 7.3.1). */
	public void sendErrorMessage(int code, String reason, List<Short> unknownAttributes) {
		ErrorResponse response = new ErrorResponse(MessageType.get(_type.getMethod(), MessageClass.ERROR_RESPONSE),
				_transactionId);
		response.addAttribute(new ErrorCodeAttribute(code, reason));
		if (unknownAttributes != null) {
			// Each attribute type takes two bytes, so three unknown types give a 6-byte value and
			// an empty list gives an empty one; ByteBuffer writes shorts big-endian, which is
			// network order.
			ByteBuffer list = ByteBuffer.allocate(unknownAttributes.size() * 2);
			for (Short attribute : unknownAttributes) {
				list.putShort(attribute);
			}
			response.addAttribute(new StunAttribute(StunAttribute.AttributeType.UNKNOWN_ATTRIBUTES, list.array()));
		}
		// Sends through the inherited _connection, and the caller gets no response object back.
		_connection.send(response.encode());
	}
}
