/*
 * The ordinals 0 to 3 are the two class bits MessageType encodes, so reordering them changes every
 * type code.
 */
package com.ibm.stun.messages;

/**
 * The class bits of a STUN message type (RFC 5389 section 6), in their numeric order.
 */
public enum MessageClass {
	REQUEST, INDICATION, SUCCSESS_RESPONSE, ERROR_RESPONSE
}
