package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.mixer;

/**
 * Listener for voice activity detection events.
 */
public interface VoiceActivityListener {
	
	/**
	 * Event notification of a participant's voice activity.
	 * @param id Id of the participant.
	 * @param active <code>true</code> if the participant is producing speech activity,
	 * <code>false</code> otherwise
	 */
	public void vadDetection(int id, boolean active);
}
