/*
 * Reads a ChannelData message at the buffer position, which must already hold the whole message; a
 * short buffer throws BufferUnderflowException.
 */
package com.ibm.stun.messages;

import com.ibm.network.agent.connectivity.ClientConnection;

import java.nio.ByteBuffer;

/**
 * TURN ChannelData message (RFC 5766 section 11.4): channel number, length and data. Reading it
 * moves the buffer past it, including the padding a stream carries.
 */
public class ChannelDataMessage {
	private final int _channelNumber;
	private final byte[] _data;

	public ChannelDataMessage(ClientConnection connection, ByteBuffer data) {
		_channelNumber = data.getShort() & 0xffff;
		_data = new byte[data.getShort() & 0xffff];
		data.get(_data);
		if (connection.isStream()) {
			// Skips padding to the next multiple of four on a stream only: 5 data bytes skip 3,
			// and 8 skip none. The min keeps the position within the limit.
			data.position(Math.min(data.limit(), data.position() + ((4 - _data.length % 4) % 4)));
		}
	}

	public int getChannelNumber() {
		return _channelNumber;
	}

	public byte[] getData() {
		return _data;
	}

	@Override
	public String toString() {
		return "ChannelData " + _channelNumber + " (" + _data.length + " bytes)";
	}
}
