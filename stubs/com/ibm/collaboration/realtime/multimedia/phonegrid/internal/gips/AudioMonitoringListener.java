package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

/**
 * Stand-in for the voice engine's audio monitoring callback: the samples played and recorded.
 */
public interface AudioMonitoringListener {

	void processPlayback(short[] rawData, short[] resampledData, int offset, int length, boolean stereo);

	void processRecording(short[] rawData, short[] resampledData, int offset, int length, boolean stereo);
}
