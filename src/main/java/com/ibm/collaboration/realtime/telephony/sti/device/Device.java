/*
 * Immutable record of one device the STI service knows, with its ring time in seconds.
 */
package com.ibm.collaboration.realtime.telephony.sti.device;

/** A device of the user known to the STI service: a phone number or the softphone. */
public class Device {
	public static final String TYPE_PHONE = "phone"; //$NON-NLS-1$
	public static final String TYPE_SOFTPHONE = "softphone"; //$NON-NLS-1$

	private final String _id;
	private final String _address;
	private final String _type;
	private final int _ringSeconds;

	public Device(String id, String address, String type, int ringSeconds) {
		_id = id;
		_address = address;
		_type = type;
		_ringSeconds = ringSeconds;
	}
	public String getId() {
		return _id;
	}
	public String getAddress() {
		return _address;
	}
	public String getType() {
		return _type;
	}
	/**
	 * Calls equals on the constant, so a null type gives false rather than an exception.
	 */
	public boolean isSoftphone() {
		return TYPE_SOFTPHONE.equals(_type);
	}
	public int getRingSeconds() {
		return _ringSeconds;
	}
	/**
	 * Device("1", "a", "phone", 20) prints as 1=a(phone,20s).
	 */
	public String toString() {
		return _id + "=" + _address + "(" + _type + "," + _ringSeconds + "s)"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
