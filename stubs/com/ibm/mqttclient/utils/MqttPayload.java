/* Stand-in for the MQTT client library's message payload (com.ibm.mqttclient.utils). */
package com.ibm.mqttclient.utils;

import java.util.Arrays;

public class MqttPayload {

	private final byte[] buffer;

	private final int offset;

	public MqttPayload(byte[] buffer, int offset) {
		this.buffer = buffer;
		this.offset = offset;
	}

	/** The bytes from the offset on. */
	public byte[] getTrimmedBuffer() {
		return Arrays.copyOfRange(buffer, offset, buffer.length);
	}
}
