/*
 * Carries one item of the capture loop to an UpdateListener. Each public constructor fills only
 * the fields of its own kind and leaves the rest at zero or null. Only image updates take a
 * timestamp and a sequence number from a counter shared by all instances. deliver hands the update
 * to a listener.
 */
package com.ibm.collaboration.realtime.appshare.host;

/**
 * One item of the capture loop: a sub-image, a pointer move, a toolbar button, the end of a pass
 * (transaction commit), or a new share area (host started).
 */
public class Update {
	public static final int IMAGE = 1;
	public static final int MOUSE = 2;
	public static final int TOOLBAR = 3;
	public static final int END_TRANSACTION = 4;
	public static final int HOST_STARTED = 6;

	/**
	 * Shared by every instance; it is only read and bumped while the Update.class lock is held.
	 * After Integer.MAX_VALUE it wraps around to Integer.MIN_VALUE.
	 */
	private static int sequence = 0;

	private final int type;
	private byte[] keyframeBytes;
	private int x;
	private int y;
	private long id;
	private int row;
	private int column;
	private long timeStamp;
	/**
	 * Zero for every kind except IMAGE, which takes the next value of sequence.
	 */
	private int sequenceNumber;
	private UpdateContext context;
	private boolean pressed;
	private int button;

	/**
	 * Every public constructor and the end-of-transaction factory start here, so type is always
	 * one of the constants above.
	 */
	private Update(int type) {
		this.type = type;
	}

	/** A pointer position, with the cursor image when it changed (else null). */
	public Update(byte[] cursorBytes, int x, int y, long id) {
		this(MOUSE);
		this.keyframeBytes = cursorBytes;
		this.x = x;
		this.y = y;
		this.id = id;
	}

	/** A toolbar button changed its state. */
	public Update(boolean pressed, int button) {
		this(TOOLBAR);
		this.pressed = pressed;
		this.button = button;
	}

	/** The share area is new or changed. */
	public Update(UpdateContext context) {
		this(HOST_STARTED);
		this.context = context;
	}

	/** An encoded sub-image at x, y of the share area, grid cell row, column. */
	public Update(byte[] imageBytes, int x, int y, int row, int column) {
		this(IMAGE);
		this.keyframeBytes = imageBytes;
		this.x = x;
		this.y = y;
		this.row = row;
		this.column = column;
		// Only image updates are stamped; for the other kinds, getTimeStamp returns 0 unless
		// setTimeStamp is called.
		this.timeStamp = System.currentTimeMillis();
		// The lock makes the read and increment a single step, so two threads that build images at
		// once never get the same number.
		synchronized (Update.class) {
			this.sequenceNumber = ++sequence;
		}
	}

	public static Update getEndTransactionUpdate() {
		// Carries nothing but its type; all coordinates, bytes and the context stay unset.
		return new Update(END_TRANSACTION);
	}

	public int getType() {
		return type;
	}

	public byte[] getKeyframeBytes() {
		return keyframeBytes;
	}

	public UpdateContext getContext() {
		return context;
	}

	public void setContext(UpdateContext context) {
		this.context = context;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public long getId() {
		return id;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public boolean isPressed() {
		return pressed;
	}

	public int getButton() {
		return button;
	}

	/**
	 * Lets a caller hand over an update without knowing its kind; the listener inspects getType
	 * itself.
	 */
	public void deliver(UpdateListener listener) {
		listener.updateAvailable(this);
	}
}
