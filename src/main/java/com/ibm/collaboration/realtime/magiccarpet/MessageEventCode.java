/*
 * Wraps a path string and makes that path the code's whole identity.
 */
package com.ibm.collaboration.realtime.magiccarpet;

/**
 * The code of a message event: a path such as "/app/systemtray/update". Codes with the same
 * path are equal, so listeners and events may use separate instances.
 */
public class MessageEventCode {

	private final String code;

	public MessageEventCode(String code) {
		this.code = code;
	}

	public boolean equals(Object o) {
		return o instanceof MessageEventCode && code.equals(((MessageEventCode) o).code);
	}

	/**
	 * Hashing the path gives equal codes equal hashes, which MessageProcessor's map of listeners
	 * by code relies on.
	 */
	public int hashCode() {
		return code.hashCode();
	}

	public String toString() {
		return code;
	}
}
