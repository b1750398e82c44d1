package com.ibm.collaboration.realtime.presence;

/**
 * Holds either a presentity or a set, never both; the getter for the other returns null.
 */
public class SubscribeEvent {

	private Presentity _presentity;
	private PresentitySet _set;
	/**
	 * 0 means no reason was given; only the presentity-and-code constructor sets another value.
	 */
	private int _reason = 0;

	/**
	 * Create a new event with a specific presentity
	 * 
	 * @param source The presentity object
	 */
	public SubscribeEvent(Presentity source) {
		_presentity = source;
	}

	/**
	 * Create a new event for a presentity set
	 */
	public SubscribeEvent(PresentitySet set) {
		_set = set;
	}

	/**
	 * Create a new event with a specific presentity and reason code
	 * 
	 * @param source    The presentity object
	 * @param errorCode The reason code of the event
	 */
	public SubscribeEvent(Presentity source, int errorCode) {
		this(source);
		_reason = errorCode;
	}

	/**
	 * The presentity causing this event. Note that the actual object may have
	 * changed subscription state already
	 * 
	 * @return the presentity causing this event
	 */
	public Presentity getPresentity() {
		return _presentity;
	}

	public PresentitySet getSet() {
		return _set;
	}

	/**
	 * This method returns a code indicating the reason for this event, not all
	 * events have a reason; 0 when none was given.
	 * 
	 * @return the reason code
	 */
	public int getReason() {
		return _reason;
	}
}
