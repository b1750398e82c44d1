package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the voice engine's audio monitoring: it keeps the listeners and whether monitoring
 * is on; with no sound device it has no samples to hand them.
 */
public class AudioMonitoringManager {

	private static final AudioMonitoringManager INSTANCE = new AudioMonitoringManager();

	private final List<AudioMonitoringListener> listeners = new CopyOnWriteArrayList<AudioMonitoringListener>();

	private volatile boolean enabled = false;

	public static AudioMonitoringManager getAudioMonitoringManager() {
		return INSTANCE;
	}

	public void enableMonitoring() {
		enabled = true;
	}

	public void disableMonitoring() {
		enabled = false;
	}

	public boolean isMonitoringEnabled() {
		return enabled;
	}

	public void addListener(AudioMonitoringListener l) {
		listeners.add(l);
	}

	public void removeListener(AudioMonitoringListener l) {
		listeners.remove(l);
	}
}
