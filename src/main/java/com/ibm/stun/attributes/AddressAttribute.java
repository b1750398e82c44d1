/*
 * Builds and parses the address value: a reserved byte, family 1 for IPv4 or 2 for IPv6, the port,
 * then the address. Because XOR is its own inverse, the same mask turns the plain port and address
 * into the sent ones and back, so getValue() and decodeAddress() share xor().
 */
package com.ibm.stun.attributes;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * MAPPED-ADDRESS and the XOR-ed address attributes (XOR-MAPPED-ADDRESS, XOR-RELAYED-ADDRESS,
 * XOR-PEER-ADDRESS): family, port and address, XOR-ed with the magic cookie and the transaction id
 * except for MAPPED-ADDRESS.
 */
public class AddressAttribute extends StunAttribute {
	private static final int MAGIC_COOKIE = 0x2112A442;
	private final InetSocketAddress _address;

	public AddressAttribute(AttributeType type, InetSocketAddress address) {
		// No bytes are stored; getValue() computes them from the address each time.
		super(type, null);
		_address = address;
	}

	public InetSocketAddress getAddress() {
		return _address;
	}

	private boolean isXor() {
		return _type != AttributeType.MAPPED_ADDRESS;
	}

	@Override
	public byte[] getValue(byte[] transactionId) {
		byte[] addr = _address.getAddress().getAddress();
		ByteBuffer buff = ByteBuffer.allocate(4 + addr.length);
		buff.put((byte) 0).put((byte) (addr.length == 4 ? 1 : 2));
		// The port is XOR-ed with the cookie's top 16 bits, 0x2112: port 3478 (0x0D96) is sent as
		// 0x2C84.
		buff.putShort((short) (isXor() ? _address.getPort() ^ (MAGIC_COOKIE >>> 16) : _address.getPort()));
		buff.put(isXor() ? xor(addr, transactionId) : addr);
		return buff.array();
	}

	static AddressAttribute decodeAddress(AttributeType type, byte[] value, byte[] transactionId) {
		ByteBuffer buff = ByteBuffer.wrap(value);
		buff.get();
		int family = buff.get();
		int port = buff.getShort() & 0xffff;
		// Any family other than 1 reads 16 bytes; a value too short for them throws
		// BufferUnderflowException.
		byte[] addr = new byte[family == 1 ? 4 : 16];
		buff.get(addr);
		if (type != AttributeType.MAPPED_ADDRESS) {
			port ^= MAGIC_COOKIE >>> 16;
			addr = xor(addr, transactionId);
		}
		try {
			return new AddressAttribute(type, new InetSocketAddress(InetAddress.getByAddress(addr), port));
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static byte[] xor(byte[] addr, byte[] transactionId) {
		// The mask is the cookie's four bytes followed by the twelve-byte transaction id; an IPv4
		// address uses only the first four, the cookie.
		ByteBuffer mask = ByteBuffer.allocate(16).putInt(MAGIC_COOKIE);
		if (transactionId != null) {
			mask.put(transactionId);
		}
		byte[] result = new byte[addr.length];
		for (int i = 0; i < addr.length; i++) {
			result[i] = (byte) (addr[i] ^ mask.get(i));
		}
		return result;
	}

	@Override
	public String toString() {
		return _type + " " + _address;
	}
}
