/*
 * Immutable record of one operation, built by JsonUpdateEncoder and read by the controllers and
 * ContainerManager. The value is kept as text and can be read back as JSON.
 */
package com.ibm.rtccore;

import com.ibm.json.java.JSONObject;

import java.io.IOException;

/**
 * One operation on a container of a space: an "add" or "remove" of a list value or a map entry,
 * with the server time it happened.
 */
public class OperationMemento {

	private final String containerName;
	private final String containerType;
	private final String operationName;
	private final String key;
	private final String value;
	/**
	 * Server time as received; 0 when the poll gave none.
	 */
	private final long timeStamp;

	public OperationMemento(String containerName, String containerType, String operationName, String key, String value, long timeStamp) {
		this.containerName = containerName;
		this.containerType = containerType;
		this.operationName = operationName;
		this.key = key;
		this.value = value;
		this.timeStamp = timeStamp;
	}

	public String getContainerName() {
		return containerName;
	}

	/** "list" or "map". */
	public String getContainerType() {
		return containerType;
	}

	/** "add" or "remove". */
	public String getOperationName() {
		return operationName;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	/** The value parsed as a JSON object, or null when it is not one. */
	public JSONObject getValueAsJson() {
		// Only text whose first non-space character is '{' is parsed, so arrays, numbers and plain
		// strings give null without a parse attempt.
		if (value == null || !value.trim().startsWith("{")) {
			return null;
		}
		try {
			return JSONObject.parse(value);
		} catch (IOException e) {
			return null;
		}
	}

	public String toString() {
		// The format is type, container, operation, key=value and @time, e.g. "map docMap remove
		// 42=null @7".
		return containerType + " " + containerName + " " + operationName + " " + key + "=" + value + " @" + timeStamp;
	}
}
