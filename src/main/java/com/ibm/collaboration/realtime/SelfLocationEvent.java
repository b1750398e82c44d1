package com.ibm.collaboration.realtime;

/**
 * This class describes a self location request.
 */
public class SelfLocationEvent extends SelfEvent {

	private Location _location;

	/**
	 * Stays 0 when the two-argument constructor is used.
	 */
	private int _reason;

	private static final long serialVersionUID = 1L;

	/**
	 * Create a SelfLocationEvent.
	 * 
	 * @param source
	 *            an RtcSession representing the presentity's session
	 * @param self
	 *            the Self whose status changed
	 */
	public SelfLocationEvent(Object source, Self self) {
		super(source, self);
		// Captures the location once, at construction. A null self throws NullPointerException,
		// and an IllegalStateException from getLocation propagates to the caller.
		_location = self.getLocation();
	}

	/**
	 * Create a SelfLocationEvent.
	 * 
	 * @param source
	 *            an RtcSession representing the presentity's session
	 * @param self
	 *            the Self whose status changed
	 * @param reason
	 *            the reason why the set location failed
	 */
	public SelfLocationEvent(Object source, Self self, int reason) {
		super(source, self);
		_location = self.getLocation();
		_reason = reason;
	}

	/**
	 * Get the location displayed in this event.
	 * 
	 * @return Location location associated with this event
	 */
	public Location getLocation() {
		return _location;
	}

	/**
	 * Returns the reason why the set location failed for example, attempting to set a location when already trying to
	 * set it.
	 * 
	 * @return int reason for failure
	 */
	public int getReason() {
		return _reason;
	}
}
