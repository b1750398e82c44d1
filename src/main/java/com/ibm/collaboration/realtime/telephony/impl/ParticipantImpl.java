/*
 * Models one participant of a call: identity and display data, audio and video flags, a status
 * object, properties and data a provider attaches. Most setters store the new value first and then
 * report old and new through a PropertyChangeSupport, so listeners see the field already changed.
 * Status checks compare the status object's string, while the initiator test, the person lookup
 * and the mute requests go through the owning call.
 */
package com.ibm.collaboration.realtime.telephony.impl;

import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.internal.CallInternal;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantStatusInternal;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * A participant of a call. Each setter tells the property change listeners under the
 * ParticipantInternal property names.
 */
public class ParticipantImpl implements ParticipantInternal {
    private final PropertyChangeSupport _changes = new PropertyChangeSupport(this);
    private final CallInternal _call;
    private final String _id;
    private String _displayName;
    private String _addressUri = null;
    private boolean _audioMuted, _audioMutedByModerator, _silenced, _paused, _talking;
    private boolean _videoMuted, _videoMutedByModerator, _visible = true;
    private Properties _properties = new Properties();
    private Object _providerData = null;
    /**
     * Its string starts as "connecting", so isConnected, isDisconnected, isDeclined and
     * isTransfered are all false until another status is set.
     */
    private ParticipantStatusInternal _status = new ParticipantStatusImpl();

    /** The properties text is read as "name=value" lines. */
    ParticipantImpl(String title, CallInternal call, String id, String properties) {
        _displayName = title;
        _call = call;
        _id = id;
        // Null properties leave the set empty; a text such as "a=1\nb=2" gives two entries, and
        // Properties.load also takes ':' separators and '#' comment lines.
        if (properties != null) {
            try {
                _properties.load(new StringReader(properties));
            } catch (IOException e) {
                // a StringReader does not fail
            }
        }
    }
    public String getId() { return _id; }
    public String getAddressUri() { return _addressUri; }
    public String getDisplayName() { return _displayName; }
    public boolean isAudioMuted() { return _audioMuted; }
    public boolean isAudioMutedByModerator() { return _audioMutedByModerator; }
    public boolean isSilenced() { return _silenced; }
    public boolean isPaused() { return _paused; }
    public boolean isTalking() { return _talking; }
    public boolean isVideoMuted() { return _videoMuted; }
    public boolean isVideoMutedByModerator() { return _videoMutedByModerator; }
    public boolean isVisible() { return _visible; }
    public Properties getProperties() { return _properties; }
    public Object getProviderData() { return _providerData; }
    public ParticipantStatusInternal getStatus() { return _status; }
    /**
     * The status tests compare exact lower-case words, so a status "Connected" matches none of
     * them.
     */
    public boolean isConnected() { return "connected".equals(_status.getStatus()); }
    public boolean isDisconnected() { return "disconnected".equals(_status.getStatus()); }
    public boolean isDeclined() { return "declined".equals(_status.getStatus()); }
    public boolean isTransfered() { return "transferred".equals(_status.getStatus()); }
    /**
     * Identity comparison: true only when the call's initiator is this very object, not an equal
     * copy.
     */
    public boolean isInitiator() { return _call.getInitiator() == this; }
    public boolean isLocalUser() {
        Person person = getPerson();
        // False when no person is found for the id, and then isMe is not asked.
        return person != null && PeopleUtil.isMe(person);
    }
    public Person getPerson() {
        // Looked up on every call from the participant id and the call's community id; nothing is
        // cached here.
        return PeopleUtil.getPerson(_id, _call.getCommunityId());
    }

    public void setAddressUri(String v) { Object o = _addressUri; _addressUri = v; fire(PARTICIPANT_ADDRESS_URI, o, v); }
    public void setDisplayName(String v) { Object o = _displayName; _displayName = v; fire(PARTICIPANT_DISPLAY_NAME, o, v); }
    /**
     * Booleans are boxed, and PropertyChangeSupport sends no event when old and new are equal, so
     * calling setIsTalking(true) twice notifies only once.
     */
    public void setIsAudioMuted(boolean v) { boolean o = _audioMuted; _audioMuted = v; fire(PARTICIPANT_IS_AUDIO_MUTED, o, v); }
    public void setIsAudioMutedByModerator(boolean v) { boolean o = _audioMutedByModerator; _audioMutedByModerator = v; fire(PARTICIPANT_IS_AUDIO_MUTED_BY_MODERATOR, o, v); }
    public void setIsSilenced(boolean v) { boolean o = _silenced; _silenced = v; fire(PARTICIPANT_IS_SILENCED, o, v); }
    public void setIsPaused(boolean v) { boolean o = _paused; _paused = v; fire(PARTICIPANT_IS_PAUSED, o, v); }
    public void setIsTalking(boolean v) { boolean o = _talking; _talking = v; fire(PARTICIPANT_IS_TALKING, o, v); }
    public void setIsVideoMuted(boolean v) { boolean o = _videoMuted; _videoMuted = v; fire(PARTICIPANT_IS_VIDEO_MUTED, o, v); }
    public void setIsVideoMutedByModerator(boolean v) { boolean o = _videoMutedByModerator; _videoMutedByModerator = v; fire(PARTICIPANT_IS_VIDEO_MUTED_BY_MODERATOR, o, v); }
    public void setIsVisible(boolean v) { boolean o = _visible; _visible = v; fire(PARTICIPANT_IS_VISIBLE, o, v); }
    /**
     * Replaces the whole set without firing an event, unlike the flag setters.
     */
    public void setProperties(Properties properties) { _properties = properties; }
    public void setProviderData(Object providerData) { _providerData = providerData; }
    /**
     * Old and new are compared by equals, which the status class in this package does not
     * override, so passing the same object fires nothing and any other object fires even with the
     * same string.
     */
    public void setStatus(ParticipantStatusInternal status) { Object o = _status; _status = status; fire(PARTICIPANT_STATUS, o, status); }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        _changes.addPropertyChangeListener(listener);
    }
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        _changes.removePropertyChangeListener(listener);
    }
    public void removeAllPropertyChangeListeners() {
        // The listener array is a fresh copy, so removing each entry while looping over it does
        // not disturb the loop.
        for (PropertyChangeListener listener : _changes.getPropertyChangeListeners()) {
            _changes.removePropertyChangeListener(listener);
        }
    }
    private void fire(String name, Object oldValue, Object newValue) {
        _changes.firePropertyChange(name, oldValue, newValue);
    }
    /**
     * Starts false and changes only through setIsModerator, which fires like the other flags.
     */
    private boolean _moderator = false;
    public String getCallId() { return _call.getId(); }
    public boolean isActive() { return isConnected() && !isDisconnected(); }
    public boolean isMuted() { return _audioMuted; }
    public boolean isMutedByModerator() { return _audioMutedByModerator; }
    public boolean isModerator() { return _moderator; }
    public void setIsModerator(boolean v) { boolean o = _moderator; _moderator = v; fire(PARTICIPANT_IS_MODERATOR, o, v); }
    public void muteAudio() throws TelephonyServiceException {
        // Sends the request to the call's service provider with the call id and this participant's
        // id; the local muted flag is not changed here, and provider failures surface as
        // TelephonyServiceException.
        _call.getCallServiceProvider().muteParticipant(_call.getCallId(), _id);
    }
    public void unmuteAudio() throws TelephonyServiceException {
        _call.getCallServiceProvider().unmuteParticipant(_call.getCallId(), _id);
    }
    public String toString() {
        return "[id=" + _id + " displayName=" + _displayName + " status=" + _status + "]";
    }
}
