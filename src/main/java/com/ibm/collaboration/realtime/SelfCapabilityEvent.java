package com.ibm.collaboration.realtime;

/**
 * This class describes a self capability request failure.
 */
public class SelfCapabilityEvent extends SelfEvent {

	private String _key;

	private String _value;

	/**
	 * Stays 0 when the four-argument constructor is used. That value matches neither reason
	 * constant below.
	 */
	private int _reason;

	private static final long serialVersionUID = 1L;

	/**
	 * Generic reason for failure to set/remove capability
	 */
	public static final int CAPABILITIES_SERVICE_UNAVAILABLE = 1;

	/**
	 * Reason for failure to remove/set capability is unknown capability
	 */
	public static final int UNKNOWN_CAPABILITY = 2;

	/**
	 * Create a SelfCapabilityEvent.
	 * 
	 * @param source
	 *            an RtcSession representing the presentity's session
	 * @param self
	 *            the Self whose capability failed
	 */
	public SelfCapabilityEvent(Object source, Self self, String key, String value) {
		super(source, self);
		_key = key;
		_value = value;
	}

	/**
	 * Create a SelfCapabilityEvent.
	 * 
	 * @param source
	 *            an RtcSession representing the presentity's session
	 * @param self
	 *            the Self whose capability failed
	 * @param reason
	 *            the reason why the capability failed
	 */
	public SelfCapabilityEvent(Object source, Self self, String key, String value, int reason) {
		// Chains to the four-argument constructor so the source, self, key and value are assigned
		// in one place.
		this(source, self, key, value);
		_reason = reason;
	}

	/**
	 * Get the capability key affected by this change.
	 * 
	 * @return String the key of the capability
	 */
	public String getKey() {
		return _key;
	}

	/**
	 * Get the capability value affected by this change.
	 * 
	 * @return String the value of the capability
	 */
	public String getValue() {
		return _value;
	}

	/**
	 * Returns the reason why the capability failed
	 * 
	 * @return int reason for failure
	 */
	public int getReason() {
		return _reason;
	}
}
