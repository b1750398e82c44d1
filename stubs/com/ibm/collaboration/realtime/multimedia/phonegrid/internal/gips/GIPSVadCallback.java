package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.mixer.VoiceActivityListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the voice engine's voice-activity callback: keeps the listeners and hands them the
 * decisions it is given.
 */
public class GIPSVadCallback {

	private static final GIPSVadCallback INSTANCE = new GIPSVadCallback();

	private final List<VoiceActivityListener> listeners = new CopyOnWriteArrayList<VoiceActivityListener>();

	public static GIPSVadCallback getInstance() {
		return INSTANCE;
	}

	public void addListener(VoiceActivityListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void removeListener(VoiceActivityListener l) {
		listeners.remove(l);
	}

	/** The engine's decision for a channel. */
	public void vadDetection(int channel, boolean active) {
		for (VoiceActivityListener l : listeners) {
			l.vadDetection(channel, active);
		}
	}
}
