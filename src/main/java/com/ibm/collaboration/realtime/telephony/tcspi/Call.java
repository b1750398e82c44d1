/*
 * Holds a conference call's fixed invitation data, a changeable media flag, a fixed capability set
 * and a participants map. Participant state arrives through updateParticipant from the provider's
 * conference events. Changes go out through ConferenceService and show up locally only once the
 * service reports them back. Readers of participants and capabilities get copies, so they never
 * hold the live collections.
 */
package com.ibm.collaboration.realtime.telephony.tcspi;

import com.ibm.telephony.conferencing.ConferenceService;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A conference call of a TCSPI provider: the invitation's data, the media in use (1 audio, 3 audio
 * and video) and the participants as the conference service reports them.
 */
public class Call {
    public enum MediaControlAction { START, STOP }
    public enum MediaType { AUDIO, VIDEO }

    private final String _placeId;
    private final String _communityId;
    private final String _localUserId;
    private final String _inviter;
    private final String _invitationMessage;
    private final String _meetingRoomId;
    private final String _serviceProviderId;
    private final String _encryptionKey;
    private final boolean _sipConference;
    private int _mediaFlag;
    /**
     * LinkedHashMap keeps participants in the order they were first reported; every access
     * synchronizes on the map itself.
     */
    private final Map<String, Participant> _participants = new LinkedHashMap<String, Participant>();
    private final Set<String> _capabilities = new HashSet<String>();
    /**
     * Looked up by getErrorMessageText.
     */
    private final Properties _errorTexts = new Properties();

    public Call(String placeId, String communityId, String localUserId, String inviter, String invitationMessage, int mediaFlag,
            String meetingRoomId, String serviceProviderId, String encryptionKey, boolean sipConference) {
        _placeId = placeId;
        _communityId = communityId;
        _localUserId = localUserId;
        _inviter = inviter;
        _invitationMessage = invitationMessage;
        _mediaFlag = mediaFlag;
        _meetingRoomId = meetingRoomId;
        _serviceProviderId = serviceProviderId;
        _encryptionKey = encryptionKey;
        _sipConference = sipConference;
        // The same three names that the provider's isCapabilitySupported(String) accepts.
        _capabilities.add("addParticipant"); //$NON-NLS-1$
        _capabilities.add("muteParticipant"); //$NON-NLS-1$
        _capabilities.add("leaveCall"); //$NON-NLS-1$
    }
    public String getPlaceId() { return _placeId; }
    public String getCommunityId() { return _communityId; }
    public String getLocalUserId() { return _localUserId; }
    public String getInviter() { return _inviter; }
    /**
     * The owner is the inviter; for a call started through the provider's startCall, that is the
     * local user.
     */
    public String getCallOwner() { return _inviter; }
    public String getInvitationMessage() { return _invitationMessage; }
    public String getMeetingRoomId() { return _meetingRoomId; }
    public String getServiceProviderId() { return _serviceProviderId; }
    /** The provider that carries the call; a conference has no other provider behind it. */
    public String getRealServiceProviderId() { return _serviceProviderId; }
    public String getEncryptionKey() { return _encryptionKey; }
    public int getMediaFlag() { return _mediaFlag; }
    public void setMediaFlag(int flag) { _mediaFlag = flag; }
    public boolean isSIPConference() { return _sipConference; }
    public boolean isSIPTrunkCall() { return false; }
    public boolean isConferenceCall() { return true; }
    /**
     * Returns a copy, so callers cannot change the call's own set.
     */
    public Set<String> getSupportedCapabilities() { return new HashSet<String>(_capabilities); }

    /** The participants by id, each with its properties, as last reported by the service. */
    public Map<String, Participant> getParticipantsById() {
        synchronized (_participants) {
            // The map is copied under the lock, but the Participant objects are shared, so later
            // updates remain visible through them.
            return new LinkedHashMap<String, Participant>(_participants);
        }
    }
    void updateParticipant(String id, Properties props, boolean connected) {
        synchronized (_participants) {
            // The first report for an id creates its Participant. Later reports merge over the
            // existing properties, so a property missing from a later report keeps its old value.
            Participant p = _participants.computeIfAbsent(id, Participant::new);
            if (props != null) {
                p.putAll(props);
            }
            // Set after the merge, so it overrides any Connection value in props. For example,
            // connected false always yields Disconnected.
            p.setProperty("com.ibm.telephony.conferencing.property.Connection", //$NON-NLS-1$
                    connected ? "com.ibm.telephony.conferencing.property.Connection.Connected" //$NON-NLS-1$
                            : "com.ibm.telephony.conferencing.property.Connection.Disconnected"); //$NON-NLS-1$
        }
    }
    public void setParticipantProperty(String userId, String name, String value) {
        // Nothing changes locally; the new value reaches the participants map only when the
        // service reports it in an event.
        ConferenceService.getInstance().setParticipantProperty(_placeId, userId, name, value);
    }
    /** Starts or stops a medium of a participant, kept as its property "media.&lt;type&gt;". */
    public void mediaControl(String userId, MediaControlAction action, MediaType type) {
        // Example: VIDEO with STOP sets "media.video" to "off".
        setParticipantProperty(userId, "media." + type.name().toLowerCase(), action == MediaControlAction.START ? "on" : "off"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    /** The service's text for an error code, or the code itself. */
    public String getErrorMessageText(String code) {
        return _errorTexts.getProperty(code, code);
    }
    public String toString() {
        return "Call[" + _placeId + " media=" + _mediaFlag + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
