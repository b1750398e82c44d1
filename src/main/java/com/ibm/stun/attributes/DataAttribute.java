/*
 * Keeps the data bytes as the attribute value, so getData() returns the same array that is sent.
 */
package com.ibm.stun.attributes;

/**
 * DATA (RFC 5766 section 14.4): the application data carried by Send and Data indications.
 */
public class DataAttribute extends StunAttribute {

	public DataAttribute(byte[] data) {
		super(AttributeType.DATA, data);
	}

	public byte[] getData() {
		return _value;
	}
}
