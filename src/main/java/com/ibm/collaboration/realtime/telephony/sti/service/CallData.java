/*
 * Per-call state hung on a CallId. Two synchronized maps track which participants joined and which
 * participant id each dialled address carries. Plain flags record hold, mute, video, conference
 * and readiness, and one field points to the softphone call. The provider writes the joined and
 * held flags from service events, maps party names through the dialled ids, and reads the joined
 * parties to decide whether a softphone call has anyone else on it.
 */
package com.ibm.collaboration.realtime.telephony.sti.service;

import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the STI provider keeps of one of its calls (the provider data of its CallId): the parties
 * and whether they joined, the softphone call carrying its audio, and its hold, mute, video and
 * ready state.
 */
public class CallData {
	/**
	 * Used only to leave the local user out of getJoinedParticipants(false).
	 */
	private final String _localUserId;
	/**
	 * Keeps first-insertion order; a later put for the same id only changes its flag, so
	 * getJoinedParticipants lists parties in the order they were first reported.
	 */
	private final Map<String, Boolean> _participants = new LinkedHashMap<String, Boolean>();
	/**
	 * Maps a dialled address to the id its caller gave; read back by getParticipantId.
	 */
	private final Map<String, String> _dialledIds = new LinkedHashMap<String, String>();
	private CallId _softphoneCallId;
	private boolean _hasVideo;
	private boolean _isConferenceCall;
	private boolean _isHeld;
	private boolean _isReady;
	private boolean _isMuted;

	public CallData(String localUserId) {
		_localUserId = localUserId;
	}
	public CallId getSoftphoneCallId() {
		return _softphoneCallId;
	}
	public void setSoftphoneCallId(CallId softphoneCallId) {
		_softphoneCallId = softphoneCallId;
	}
	public boolean hasVideo() {
		return _hasVideo;
	}
	public void setHasVideo(boolean hasVideo) {
		_hasVideo = hasVideo;
	}
	public boolean isConferenceCall() {
		return _isConferenceCall;
	}
	public void setIsConferenceCall(boolean isConferenceCall) {
		_isConferenceCall = isConferenceCall;
	}
	public boolean isHeld() {
		return _isHeld;
	}
	public void setIsHeld(boolean isHeld) {
		_isHeld = isHeld;
	}
	public boolean isReady() {
		return _isReady;
	}
	public void setIsReady(boolean isReady) {
		_isReady = isReady;
	}
	public boolean isMuted() {
		return _isMuted;
	}
	public void setIsMuted(boolean isMuted) {
		_isMuted = isMuted;
	}
	public synchronized void setParticipantJoined(String participantId, boolean joined) {
		_participants.put(participantId, joined);
	}
	/** A dialled address keeps the participant id the call's caller gave it. */
	public synchronized void setParticipantId(String addressUri, String participantId) {
		_dialledIds.put(addressUri, participantId);
	}
	/** The participant id of a party the service names by its address, the name itself for others. */
	public synchronized String getParticipantId(String party) {
		// After setParticipantId("sip:x", "p2"), the party "sip:x" gives "p2", while an unmapped
		// "sip:y" comes back unchanged.
		return _dialledIds.getOrDefault(party, party);
	}
	/** The parties that joined, the local user among them only when asked. */
	public synchronized String[] getJoinedParticipants(boolean includeLocalUser) {
		// Parties flagged false are left out; a party that disconnected stays in the map with
		// false and can rejoin in its old place.
		return _participants.entrySet().stream()
				.filter(e -> e.getValue() && (includeLocalUser || !e.getKey().equals(_localUserId)))
				.map(Map.Entry::getKey).toArray(String[]::new);
	}
	public synchronized String toString() {
		return "CallData[participants=" + _participants + " softphoneCallId=" + _softphoneCallId + " held=" + _isHeld //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ " ready=" + _isReady + " muted=" + _isMuted + " video=" + _hasVideo + " conference=" + _isConferenceCall + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
