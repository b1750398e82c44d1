/*
 * Maps each method to its 12-bit code. fromCode() scans all values and returns null for a code it
 * does not know, which makes parsing drop the message.
 */
package com.ibm.stun.messages;

/**
 * STUN methods of RFC 5389 and the TURN methods of RFC 5766.
 */
public enum MessageMethod {
	BINDING(0x001), ALLOCATE(0x003), REFRESH(0x004), SEND(0x006), DATA(0x007), CREATE_PERMISSION(0x008),
	CHANNEL_BIND(0x009);

	private final int _code;

	MessageMethod(int code) {
		_code = code;
	}

	public int getCode() {
		return _code;
	}

	public static MessageMethod fromCode(int code) {
		for (MessageMethod method : values()) {
			if (method._code == code) {
				return method;
			}
		}
		return null;
	}
}
