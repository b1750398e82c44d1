package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.client;

import com.ibm.collaboration.realtime.multimedia.phonegrid.PhoneGridListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the voice engine's call client: it keeps the call observers; no engine calls in,
 * so error reports them an engine error.
 */
public class Client {

	private static final Client INSTANCE = new Client();

	private final List<PhoneGridListener> observers = new CopyOnWriteArrayList<PhoneGridListener>();

	public static Client getInstance() {
		return INSTANCE;
	}

	public void addCallObserver(PhoneGridListener l) {
		if (!observers.contains(l)) {
			observers.add(l);
		}
	}

	public void removeCallObserver(PhoneGridListener l) {
		observers.remove(l);
	}

	/** Reports an engine error to the observers, as the engine's call manager does. */
	public void error(int errorCode, String errorMsg, int level) {
		for (PhoneGridListener l : observers) {
			l.error(errorCode, errorMsg, level);
		}
	}
}
