/*
 * Formats bytes as two-digit lowercase hex, 16 to a line, reading by absolute index from the
 * current position.
 */
package com.ibm.network.agent.connectivity;

import java.nio.ByteBuffer;

/**
 * Hex dumps of buffers for the logs. The buffer's position is left unchanged.
 */
public class DataUtils {

	public static String byteBufferToString(ByteBuffer data) {
		return data == null ? "null" : byteBufferToString(data, data.remaining());
	}

	public static String byteBufferToString(ByteBuffer data, int maxBytes) {
		if (data == null) {
			return "null";
		}
		StringBuilder buff = new StringBuilder();
		// end stops at the bytes remaining; a negative maxBytes puts end below the start, so the
		// result is empty.
		int end = data.position() + Math.min(maxBytes, data.remaining());
		for (int i = data.position(); i < end; i++) {
			buff.append(String.format("%02x", data.get(i) & 0xff));
			// A newline follows every 16th byte and a space follows each other byte, so bytes 0a
			// ff 01 give "0a ff 01 ".
			buff.append((i - data.position()) % 16 == 15 ? '\n' : ' ');
		}
		return buff.toString();
	}
}
