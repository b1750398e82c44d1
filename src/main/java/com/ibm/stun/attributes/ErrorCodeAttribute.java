/*
 * Encodes the code after two zero bytes as a class byte (the hundreds) and a number byte (the
 * rest), followed by the UTF-8 reason.
 */
package com.ibm.stun.attributes;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * ERROR-CODE (RFC 5389 section 15.6): class and number of the error and a reason phrase.
 */
public class ErrorCodeAttribute extends StunAttribute {
	private final int _code;
	private final String _reason;

	public ErrorCodeAttribute(int code, String reason) {
		super(AttributeType.ERROR_CODE, null);
		_code = code;
		// A null reason is stored as empty, so neither encoding nor toString sees null.
		_reason = reason == null ? "" : reason;
		byte[] text = _reason.getBytes(StandardCharsets.UTF_8);
		// Example: 438 gives class 4 and number 38.
		_value = ByteBuffer.allocate(4 + text.length).putShort((short) 0).put((byte) (code / 100))
				.put((byte) (code % 100)).put(text).array();
	}

	static ErrorCodeAttribute decodeError(byte[] value) {
		// Only the low three bits of the class byte count, and decoding goes back through the
		// constructor, so _value is rebuilt from the code and the reason.
		int code = (value[2] & 0x07) * 100 + (value[3] & 0xff);
		return new ErrorCodeAttribute(code, new String(value, 4, value.length - 4, StandardCharsets.UTF_8));
	}

	public int getCode() {
		return _code;
	}

	public String getReason() {
		return _reason;
	}

	@Override
	public String toString() {
		return "ERROR-CODE " + _code + " " + _reason;
	}
}
