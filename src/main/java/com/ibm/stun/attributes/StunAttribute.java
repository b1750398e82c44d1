/*
 * Holds an attribute as its type plus raw value bytes. Numbers and strings are built with create()
 * and read back with getNumber() and getString(). Received values go through decode(), which
 * chooses the subclass by type. Messages encode every attribute through getValue(), which
 * subclasses override when the bytes depend on the transaction id.
 */
package com.ibm.stun.attributes;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A STUN attribute (RFC 5389 section 15, RFC 5766 section 14, RFC 5245 section 19.1). The value is
 * kept as it travels, without the padding; subclasses decode the typed ones.
 */
public class StunAttribute {

	public enum AttributeType {
		MAPPED_ADDRESS(0x0001), USERNAME(0x0006), MESSAGE_INTEGRITY(0x0008), ERROR_CODE(0x0009),
		UNKNOWN_ATTRIBUTES(0x000A), CHANNEL_NUMBER(0x000C), LIFETIME(0x000D), XOR_PEER_ADDRESS(0x0012),
		DATA(0x0013), REALM(0x0014), NONCE(0x0015), XOR_RELAYED_ADDRESS(0x0016),
		REQUESTED_ADDRESS_FAMILY(0x0017), EVEN_PORT(0x0018), REQUESTED_TRANSPORT(0x0019),
		DONT_FRAGMENT(0x001A), XOR_MAPPED_ADDRESS(0x0020), RESERVATION_TOKEN(0x0022), PRIORITY(0x0024),
		USE_CANDIDATE(0x0025), SOFTWARE(0x8022), FINGERPRINT(0x8028), ICE_CONTROLLED(0x8029),
		ICE_CONTROLLING(0x802A);

		/**
		 * Filled once in the static block from values(), so fromCode() is a single map lookup.
		 */
		private static final Map<Integer, AttributeType> s_byCode = new HashMap<Integer, AttributeType>();
		static {
			for (AttributeType type : values()) {
				s_byCode.put(type._code, type);
			}
		}

		private final int _code;

		AttributeType(int code) {
			_code = code;
		}

		public int getCode() {
			return _code;
		}

		/** Null for a type this codec does not know. */
		public static AttributeType fromCode(int code) {
			return s_byCode.get(code);
		}
	}

	protected final AttributeType _type;
	protected byte[] _value;

	public StunAttribute(AttributeType type, byte[] value) {
		_type = type;
		_value = value;
	}

	public static StunAttribute create(AttributeType type, long value, int length) {
		ByteBuffer buff = ByteBuffer.allocate(length);
		// Writes big-endian: create(LIFETIME, 600, 4) gives 00 00 02 58. For other lengths nothing
		// is written into the zero-filled buffer.
		if (length == 8) {
			buff.putLong(value);
		} else if (length == 4) {
			buff.putInt((int) value);
		} else if (length == 2) {
			buff.putShort((short) value);
		}
		return new StunAttribute(type, buff.array());
	}

	public static StunAttribute create(AttributeType type, String value) {
		return new StunAttribute(type, value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds the typed attribute for a received value. The transaction id is needed for the XOR of
	 * IPv6 addresses.
	 */
	public static StunAttribute decode(AttributeType type, byte[] value, byte[] transactionId) {
		switch (type) {
		case MAPPED_ADDRESS:
			// MAPPED_ADDRESS is not XOR-ed, so no transaction id is passed.
			return AddressAttribute.decodeAddress(type, value, null);
		case XOR_MAPPED_ADDRESS:
		case XOR_RELAYED_ADDRESS:
			return AddressAttribute.decodeAddress(type, value, transactionId);
		case XOR_PEER_ADDRESS:
			// Rewrapped so callers can test for XorPeerAddressAttribute; the address itself is
			// unchanged.
			return new XorPeerAddressAttribute(AddressAttribute.decodeAddress(type, value, transactionId).getAddress());
		case DATA:
			return new DataAttribute(value);
		case ERROR_CODE:
			return ErrorCodeAttribute.decodeError(value);
		default:
			// Every other known type keeps its raw bytes.
			return new StunAttribute(type, value);
		}
	}

	public AttributeType getType() {
		return _type;
	}

	/** The value as sent; address attributes encode it against the transaction id. */
	public byte[] getValue(byte[] transactionId) {
		return _value;
	}

	public long getNumber() {
		long result = 0;
		for (byte b : _value) {
			// Reads the value as an unsigned big-endian number: 00 00 02 58 gives 600.
			result = (result << 8) | (b & 0xff);
		}
		return result;
	}

	public String getString() {
		// Decodes the bytes as UTF-8, the way create(type, String) wrote them.
		return new String(_value, StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return _type + "(" + (_value == null ? 0 : _value.length) + " bytes)";
	}
}
