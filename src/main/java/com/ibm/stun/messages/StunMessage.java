/*
 * Turns messages into bytes and back. encode() lays out the header, each attribute with its
 * padding, then the integrity and fingerprint trailers, fixing the length field before each
 * trailer is computed. createStunMessage() copies one whole message out of the buffer, builds the
 * subclass for its class and decodes the attributes it knows. Given a password manager, it checks
 * MESSAGE-INTEGRITY through checkIntegrity() against the kept raw bytes. isCompleteMessage()
 * should be asked first, because the parser reads the full declared length at once.
 */
package com.ibm.stun.messages;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.stun.attributes.StunAttribute;
import com.ibm.stun.attributes.StunAttribute.AttributeType;
import com.ibm.stun.utils.PasswordsManager;
import com.ibm.stun.utils.Usage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A STUN message (RFC 5389 section 6): 20-byte header with the magic cookie and a 96-bit
 * transaction id, then attributes padded to 4 bytes. Messages are sent with FINGERPRINT, and with
 * MESSAGE-INTEGRITY (short-term credentials) when an integrity key is set.
 */
public class StunMessage {
	public static final int MAGIC_COOKIE = 0x2112A442;
	private static final int HEADER = 20;
	private static final int FINGERPRINT_XOR = 0x5354554e;
	private static final SecureRandom s_random = new SecureRandom();

	protected MessageType _type;
	protected byte[] _transactionId;
	protected List<StunAttribute> _attributes = new ArrayList<StunAttribute>();
	protected ClientConnection _connection;
	private String _integrityKey;
	private List<Short> _unknownAttributes;
	private boolean _authenticated;
	/** The received bytes and the offset of MESSAGE-INTEGRITY in them, -1 if absent. */
	private byte[] _raw;
	/**
	 * Set only by the parser, so it stays -1 on messages built locally, and checkIntegrity()
	 * returns false for them.
	 */
	private int _integrityOffset = -1;

	protected StunMessage(MessageType type, byte[] transactionId) {
		_type = type;
		// A null id asks for a fresh random one, as outgoing requests and indications do.
		_transactionId = transactionId != null ? transactionId : newTransactionId();
	}

	public static byte[] newTransactionId() {
		byte[] id = new byte[12];
		s_random.nextBytes(id);
		return id;
	}

	/** A STUN header at the buffer position: top two bits zero and the magic cookie. */
	public static boolean isStunMessage(ByteBuffer data) {
		int pos = data.position();
		// Checks only the first two bits and the cookie at bytes 4 to 7; the type and length are
		// not examined.
		return data.remaining() >= 8 && (data.get(pos) & 0xC0) == 0 && data.getInt(pos + 4) == MAGIC_COOKIE;
	}

	/** A TURN ChannelData header: channel numbers 0x4000-0x7FFF. */
	public static boolean isChannelDataMessage(ByteBuffer data) {
		return data.remaining() >= 4 && (data.get(data.position()) & 0xC0) == 0x40;
	}

	/**
	 * True when a whole STUN or ChannelData message starts at the position; on a stream a ChannelData
	 * message includes its padding. Other data counts as complete as it stands.
	 */
	public static boolean isCompleteMessage(ByteBuffer data, boolean stream) {
		int pos = data.position();
		if (data.remaining() < 4) {
			return false;
		}
		int length = data.getShort(pos + 2) & 0xffff;
		if (isChannelDataMessage(data)) {
			// On a stream the length rounds up to four: length 5 needs 4 + 8 = 12 bytes.
			return data.remaining() >= 4 + (stream ? (length + 3) & ~3 : length);
		}
		if ((data.get(pos) & 0xC0) == 0) {
			if (data.remaining() < 8) {
				return false;
			}
			if (isStunMessage(data)) {
				return data.remaining() >= HEADER + length;
			}
		}
		// Anything that is neither ChannelData nor STUN counts as complete, including bytes whose
		// first two bits are zero but which lack the cookie.
		return true;
	}

	/**
	 * Parses the message at the buffer position and moves past it. Returns null for a malformed
	 * message or an unknown method. A request carrying USERNAME and MESSAGE-INTEGRITY counts as
	 * authenticated when the integrity matches the short-term password the manager holds for
	 * that username.
	 */
	public static StunMessage createStunMessage(ClientConnection connection, ByteBuffer data, Usage usage,
			PasswordsManager psManager) {
		int start = data.position();
		int length = data.getShort(start + 2) & 0xffff;
		byte[] raw = new byte[HEADER + length];
		// The bytes are consumed even when null is returned below.
		data.get(raw);
		ByteBuffer buff = ByteBuffer.wrap(raw);
		// The top two bits are masked off; an unknown method makes fromCode() return null.
		MessageType type = MessageType.fromCode(buff.getShort() & 0x3fff);
		if (type == null || (length & 3) != 0) {
			return null;
		}
		buff.position(8);
		byte[] transactionId = new byte[12];
		buff.get(transactionId);

		StunMessage message = newMessage(type, transactionId);
		message._connection = connection;
		message._raw = raw;
		while (buff.remaining() >= 4) {
			int attrStart = buff.position();
			int code = buff.getShort() & 0xffff;
			int attrLength = buff.getShort() & 0xffff;
			if (attrLength > buff.remaining()) {
				return null;
			}
			byte[] value = new byte[attrLength];
			buff.get(value);
			// Padding is skipped, capped at the limit: a 5-byte value skips 3.
			buff.position(Math.min(buff.limit(), buff.position() + ((4 - attrLength % 4) % 4)));
			AttributeType attrType = AttributeType.fromCode(code);
			if (message._integrityOffset != -1 && attrType != AttributeType.FINGERPRINT) {
				continue; // only FINGERPRINT may follow MESSAGE-INTEGRITY
			}
			if (attrType == AttributeType.MESSAGE_INTEGRITY) {
				// The offset points at the MESSAGE-INTEGRITY attribute header, which
				// checkIntegrity() needs; the attribute is still decoded into the list below.
				message._integrityOffset = attrStart;
			}
			if (attrType == null) {
				// Codes below 0x8000 are comprehension-required, so they are kept for the caller;
				// higher ones are optional and skipped without a record.
				if (code < 0x8000) {
					if (message._unknownAttributes == null) {
						message._unknownAttributes = new ArrayList<Short>();
					}
					message._unknownAttributes.add((short) code);
				}
				continue;
			}
			try {
				message._attributes.add(StunAttribute.decode(attrType, value, transactionId));
			} catch (RuntimeException e) {
				// A value that fails to decode makes the whole message null.
				return null;
			}
		}

		StunAttribute user = message.getAttribute(AttributeType.USERNAME);
		if (psManager != null && user != null && message._integrityOffset != -1) {
			String password = psManager.getShortTermPassword(user.getString());
			// An unknown username or a mismatch leaves the message unauthenticated, not rejected.
			message._authenticated = password != null && message.checkIntegrity(password);
		}
		return message;
	}

	private static StunMessage newMessage(MessageType type, byte[] transactionId) {
		switch (type.getMessageClass()) {
		case REQUEST:
			return new StunRequest(type, transactionId);
		case INDICATION:
			// Reference comparison works because MessageType keeps one instance per method and
			// class.
			return type == MessageType.DATA_INDICATION ? new DataIndication(transactionId)
					: new StunIndication(type, transactionId);
		case SUCCSESS_RESPONSE:
			return new StunResponse(type, transactionId);
		default:
			return new ErrorResponse(type, transactionId);
		}
	}

	/** Checks the received MESSAGE-INTEGRITY against a short-term password. */
	public boolean checkIntegrity(String password) {
		if (_raw == null || _integrityOffset == -1) {
			return false;
		}
		byte[] signed = Arrays.copyOf(_raw, _integrityOffset);
		// The length field must count up to the end of MESSAGE-INTEGRITY: an offset of 28 gives 28
		// + 24 - 20 = 32.
		ByteBuffer.wrap(signed).putShort(2, (short) (_integrityOffset + 24 - HEADER));
		byte[] expected = hmac(password, signed);
		// The 20-byte HMAC starts after the 4-byte attribute header.
		byte[] received = Arrays.copyOfRange(_raw, _integrityOffset + 4, _integrityOffset + 24);
		return java.security.MessageDigest.isEqual(expected, received);
	}

	private static byte[] hmac(String key, byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// The password's UTF-8 bytes are the HMAC-SHA1 key.
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The message as sent: attributes, then MESSAGE-INTEGRITY if a key is set, then FINGERPRINT. */
	public ByteBuffer encode() {
		ByteBuffer buff = ByteBuffer.allocate(1500);
		buff.putShort((short) _type.getCode()).putShort((short) 0).putInt(MAGIC_COOKIE).put(_transactionId);
		for (StunAttribute attribute : _attributes) {
			byte[] value = attribute.getValue(_transactionId);
			// The 40-byte margin covers this attribute's header and padding plus the 24-byte
			// MESSAGE-INTEGRITY and the 8-byte FINGERPRINT, 39 bytes at most.
			if (buff.remaining() < value.length + 40) {
				// The new buffer keeps the header and the attributes written so far; flip() limits
				// the copy to them.
				buff = ByteBuffer.allocate(buff.capacity() * 2 + value.length).put(buff.flip());
			}
			buff.putShort((short) attribute.getType().getCode()).putShort((short) value.length).put(value);
			// The buffer is zero-filled, so skipping ahead leaves zero padding.
			buff.position(buff.position() + ((4 - value.length % 4) % 4));
		}
		if (_integrityKey != null) {
			// The length must already include MESSAGE-INTEGRITY when the HMAC is taken: with no
			// attributes it is 20 + 24 - 20 = 24, and the HMAC covers the 20 header bytes.
			buff.putShort(2, (short) (buff.position() + 24 - HEADER));
			byte[] mac = hmac(_integrityKey, Arrays.copyOf(buff.array(), buff.position()));
			buff.putShort((short) AttributeType.MESSAGE_INTEGRITY.getCode()).putShort((short) 20).put(mac);
		}
		// Now the length counts FINGERPRINT too; with no attributes and no key it is 8, giving a
		// 28-byte message.
		buff.putShort(2, (short) (buff.position() + 8 - HEADER));
		CRC32 crc = new CRC32();
		crc.update(buff.array(), 0, buff.position());
		// The CRC-32 of every byte so far, XOR-ed with the fixed constant.
		buff.putShort((short) AttributeType.FINGERPRINT.getCode()).putShort((short) 4)
				.putInt((int) crc.getValue() ^ FINGERPRINT_XOR);
		// Flipped so the caller reads from 0 to the end of the message.
		buff.flip();
		return buff;
	}

	public void addAttribute(StunAttribute attribute) {
		_attributes.add(attribute);
	}

	public StunAttribute getAttribute(AttributeType type) {
		// Returns the first attribute of that type.
		for (StunAttribute attribute : _attributes) {
			if (attribute.getType() == type) {
				return attribute;
			}
		}
		return null;
	}

	/** The short-term password that signs this message when it is sent. */
	public void setIntegrityKey(String key) {
		_integrityKey = key;
	}

	public MessageType getType() {
		return _type;
	}

	public byte[] getTransactionId() {
		return _transactionId;
	}

	public boolean isAuthenticated() {
		// Set only by the parser; false on locally built messages and when no password manager was
		// given.
		return _authenticated;
	}

	/** The comprehension-required attributes this codec does not know, or null if none. */
	public List<Short> getUnknownAttributes() {
		return _unknownAttributes;
	}

	public ClientConnection getConnection() {
		return _connection;
	}

	@Override
	public String toString() {
		return _type + " " + _attributes;
	}
}
