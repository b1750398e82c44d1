/*
 * Immutable record of an early check's attributes: the connection it arrived on, its priority, the
 * USE-CANDIDATE flag, both role flags and the tie-breaker. Every field is final and set once in
 * the constructor, so a stored instance is replayed exactly as it was received.
 */
package com.ibm.ice.pairs;

import com.ibm.ice.connections.IceConnection;

/**
 * A check received before its session or pairs existed, kept to be replayed.
 */
public class WaitingConnectivityCheck {
	private final IceConnection _iceConnection;
	private final int _priority;
	private final boolean _useCandidate;
	/**
	 * The two role flags are independent: both may be false, and the constructor does not require
	 * that at most one is true.
	 */
	private final boolean _isControlling;
	private final boolean _isControlled;
	private final long _tieBreaker;

	public WaitingConnectivityCheck(IceConnection iceConnection, int priority, boolean useCandidate,
			boolean isControlling, boolean isControlled, long tieBreaker) {
		_iceConnection = iceConnection;
		_priority = priority;
		_useCandidate = useCandidate;
		_isControlling = isControlling;
		_isControlled = isControlled;
		_tieBreaker = tieBreaker;
	}

	public IceConnection getIceConnection() {
		return _iceConnection;
	}

	public int getPriority() {
		return _priority;
	}

	public boolean getUseCandidate() {
		return _useCandidate;
	}

	public boolean getIsControlling() {
		return _isControlling;
	}

	public boolean getIsControlled() {
		return _isControlled;
	}

	public long getTieBreaker() {
		return _tieBreaker;
	}

	@Override
	public String toString() {
		return "Waiting check on " + _iceConnection;
	}
}
