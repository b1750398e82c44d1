/*
 * Models one call from creation to end and keeps its status, participants, moderators and
 * properties in step with a call service provider. A call begins "created" under a temporary id.
 * startCall or connectIncomingCall selects a provider through the manager, sets "starting" and
 * re-files the call under the id the provider returns. The manager then routes the provider's
 * events to processCallEvent, which updates participants first, then the status or pause state,
 * and passes the event on last. Most operations go through active(), which refuses a call that is
 * not starting or connected.
 */
package com.ibm.collaboration.realtime.telephony.impl;

import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.CallStatus;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.ParticipantAddedEvent;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.exception.ExceptionThrower;
import com.ibm.collaboration.realtime.telephony.exception.InactiveCallException;
import com.ibm.collaboration.realtime.telephony.exception.ServiceUnavailableException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.CallInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerInternal;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.service.ListenerManager;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.PrintWriter;
import java.util.Date;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A call. startCall picks the provider through the call manager and places the call there; the
 * provider's events for the call come back through processCallEvent, change the status ("created",
 * "starting", "connected", "ended") and go on to the call's listeners. CallDiagnostics traces it.
 */
public class CallImpl implements CallInternal {
    /**
     * Starts as the id the call was first filed under; startCall and connectIncomingCall replace
     * it with the provider's id.
     */
    private CallId _callId;
    /**
     * Null for a call created by the manager until a provider is selected; isCapabilitySupported
     * and getAudioVideoDeviceController check for that.
     */
    private CallServiceProvider _callServiceProvider;
    /**
     * Set together with the call service when the call starts or connects; getCommunityId prefers
     * its community id.
     */
    private ServiceProvider _serviceProvider = null;
    private final CallManagerInternal _callManager;
    private final Date _startTime;
    private final CallStatusInternal _status;
    /**
     * Only this call's listeners; processCallEvent hands them every event after the state has been
     * updated.
     */
    private final ListenerManager _listeners = new ListenerManager();
    /**
     * Fires "status" and "paused". PropertyChangeSupport sends nothing when the old and new values
     * are equal, so setting the same status twice notifies once.
     */
    private final PropertyChangeSupport _changes = new PropertyChangeSupport(this);
    /**
     * Holds the options' properties merged in at start, values from setProperty, and the "placeId"
     * the manager may add.
     */
    private final Properties _properties = new Properties();
    private CallOptions _callOptions = null;
    private EndpointDescriptor _endpoint = null;
    private ParticipantImpl _initiator = null;
    /**
     * Counts invited addresses beyond the caller. startCall with 3 addresses sets 2, and each
     * successful addParticipant or addParticipants adds to it.
     */
    private int _invitedCount = 0;
    private boolean _paused = false;
    /**
     * Participants by id in the order they were first seen; the participant methods guard it with
     * its own lock.
     */
    private final Map<String, ParticipantImpl> _participants = new LinkedHashMap<String, ParticipantImpl>();
    /**
     * Ids added and removed only after the provider accepts the change.
     */
    private final List<String> _moderators = new ArrayList<String>();
    /**
     * _timestamp is when this object was made; _lastTimestamp moves to the time of each processed
     * event.
     */
    private long _timestamp = System.currentTimeMillis();
    private long _lastTimestamp = _timestamp;

    CallImpl(CallId callId, CallServiceProvider callServiceProvider, CallManagerInternal callManager,
            Date startTime, CallStatusInternal status) throws TelephonyServiceException {
        _callId = callId;
        _callServiceProvider = callServiceProvider;
        _callManager = callManager;
        _startTime = startTime;
        _status = status;
        new CallDiagnostics(this);
    }

    /**
     * Requires status "created" and a non-empty address list whose first entry is the caller. The
     * other addresses are only counted as invited; they become participants when the provider
     * reports them.
     */
    public void startCall(List<Address> addresses, CallOptions options) throws TelephonyServiceException {
        if (!"created".equals(_status.getStatus())) {
            ExceptionThrower.throwServiceException(new InactiveCallException(Errors.inactive_call));
        }
        // The manager picks the provider from the options, by the provider id they name or else by
        // capability.
        ServiceProvider provider = _callManager.selectServiceProvider(options);
        if (provider == null || provider.getCallServiceProvider() == null) {
            throw new ServiceUnavailableException(Errors.no_service_provider);
        }
        _serviceProvider = provider;
        _callServiceProvider = provider.getCallServiceProvider();
        _callOptions = options;
        // Merged before the call starts, so a property of the same name set earlier with
        // setProperty is overwritten by the options' value.
        if (options.getProperties() != null) {
            _properties.putAll(options.getProperties());
        }
        // The caller becomes the initiator and is the only participant until participant events
        // arrive.
        Address caller = addresses.get(0);
        _initiator = new ParticipantImpl(caller.getParticipantName(), this, caller.getParticipantId(), null);
        _initiator.setAddressUri(caller.getAddressUri());
        _participants.put(_initiator.getId(), _initiator);
        _invitedCount = addresses.size() - 1;
        // The status turns "starting" before the provider is asked, so isActive already holds
        // while the provider places the call.
        setStatus("starting");
        // The old id is read before the provider's id replaces it, so updateCallId can drop the
        // temporary entry and file the call under the id the provider's events carry.
        String oldId = _callId.getId();
        _callId = _callServiceProvider.startCall(addresses, options);
        _callManager.updateCallId(oldId, this);
    }

    /**
     * Only asks the provider. The status becomes "ended" and the call leaves the manager when the
     * provider's "callTerminated" event arrives.
     */
    public void endCall() throws TelephonyServiceException {
        if (!isActive()) {
            ExceptionThrower.throwServiceException(new InactiveCallException(Errors.inactive_call));
        }
        _callServiceProvider.endCall(_callId);
    }

    public void sendDtmfEvent(int dtmfEvent) throws TelephonyServiceException {
        if (!isActive()) {
            ExceptionThrower.throwServiceException(new InactiveCallException(Errors.inactive_call));
        }
        _callServiceProvider.sendDtmfEvent(_callId, dtmfEvent);
    }

    /**
     * Participants are updated first and the status next, so listeners dispatched last see both.
     * Example: "participantConnected" for an unknown "p2" adds p2 with status "connected" and
     * moves the call to "connected".
     */
    public void processCallEvent(CallEvent event) {
        String type = event.getEventType();
        _lastTimestamp = System.currentTimeMillis();
        processParticipantEvent(type, event);
        if ("callReady".equals(type) || "participantConnected".equals(type)) {
            setStatus("connected");
        } else if ("callTerminated".equals(type)) {
            setStatus("ended");
            // Once removed, later events with this id find no call in the manager and reach only
            // the manager's listeners.
            _callManager.removeCall(this);
        } else if ("callPaused".equals(type) || "callResumed".equals(type)) {
            // The old value is kept so that a change fires only when the pause state actually
            // flips; a second "callPaused" fires nothing.
            boolean old = _paused;
            _paused = "callPaused".equals(type);
            _changes.firePropertyChange("paused", old, _paused);
        }
        try {
            _listeners.dispatchEvent(event);
        } catch (TelephonyServiceException e) {
            // dispatchEvent only logs listener failures
        }
    }

    /**
     * The old status is read before it is overwritten so that the change event carries both
     * values.
     */
    private void setStatus(String status) {
        String old = _status.getStatus();
        _status.setStatus(status);
        _changes.firePropertyChange("status", old, status);
    }

    /** Writes the call's details, one line, for the support summary. */
    public void write(PrintWriter out) {
        out.println(CallDiagnostics.getDetails(this, true));
    }

    public String getId() { return _callId.getId(); }
    public CallId getCallId() { return _callId; }
    public ServiceProvider getServiceProvider() { return _serviceProvider; }
    public CallStatus getStatus() { return _status; }
    public CallOptions getCallOptions() { return _callOptions; }
    public Date getStartTime() { return _startTime; }
    public Participant getInitiator() { return _initiator; }
    public int getParticipantInvitedCount() { return _invitedCount; }
    public Properties getProperties() { return _properties; }
    public Object getProviderData() { return _callId.getProviderData(); }
    public EndpointDescriptor getEndpoint() { return _endpoint; }
    public void setEndpoint(EndpointDescriptor endpoint) { _endpoint = endpoint; }
    /**
     * "created" and "ended" both count as inactive, so active() refuses operations in either
     * state.
     */
    public boolean isActive() {
        return "starting".equals(_status.getStatus()) || "connected".equals(_status.getStatus());
    }
    public boolean isEnded() { return "ended".equals(_status.getStatus()); }
    public boolean isLocked() { return false; }
    public boolean isMuted() { return false; }
    public boolean isPaused() { return _paused; }
    public boolean isRecording() { return false; }
    /**
     * False until options are set.
     */
    public boolean isVideoCall() { return _callOptions != null && _callOptions.isVideoCall(); }

    /** A null listener is ignored: callers may pass none. */
    public void addListener(CallListener listener) throws TelephonyServiceException {
        if (listener != null) {
            _listeners.addListener(listener);
        }
    }
    public void removeListener(CallListener listener) throws TelephonyServiceException {
        _listeners.removeListener(listener);
    }
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        _changes.addPropertyChangeListener(listener);
    }

    /** Keeps the participants in step with the provider's participant events. */
    private void processParticipantEvent(String type, CallEvent event) {
        String pid = event.getParticipantId();
        // Only events with a participant id and a type beginning "participant" touch participants;
        // call events such as "callReady" return here.
        if (pid == null || type == null || !type.startsWith("participant")) { //$NON-NLS-1$
            return;
        }
        ParticipantImpl p;
        // Lookup and insert happen under one lock, so two events for the same new id create only
        // one participant.
        synchronized (_participants) {
            p = _participants.get(pid);
            if (p == null) {
                // A participant first seen through another event type, or one with no display
                // name, is named by its id.
                String name = event instanceof ParticipantAddedEvent ? ((ParticipantAddedEvent) event).getDisplayName() : null;
                p = new ParticipantImpl(name == null ? pid : name, this, pid, null);
                p.setAddressUri(event.getAddressUri());
                _participants.put(pid, p);
            }
        }
        // These events only ever set the moderator flag; none clears it.
        if (event instanceof ParticipantAddedEvent && ((ParticipantAddedEvent) event).isModerator()) {
            p.setIsModerator(true);
        }
        // Status types go through STATUS_OF: "participantDeclined" gives a new status object set
        // to "declined". Other types fall to the mute, moderator-mute and talking pairs, and any
        // remaining type leaves the participant as it is.
        String status = STATUS_OF.get(type);
        if (status != null) {
            ParticipantStatusImpl s = new ParticipantStatusImpl();
            s.setStatus(status);
            p.setStatus(s);
        } else if ("participantMuted".equals(type) || "participantUnmuted".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
            p.setIsAudioMuted("participantMuted".equals(type)); //$NON-NLS-1$
        } else if ("participantMutedByModerator".equals(type) || "participantUnmutedByModerator".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
            p.setIsAudioMutedByModerator("participantMutedByModerator".equals(type)); //$NON-NLS-1$
        } else if ("participantBeginTalking".equals(type) || "participantEndTalking".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
            p.setIsTalking("participantBeginTalking".equals(type)); //$NON-NLS-1$
        }
    }
    /**
     * Map.of builds an unmodifiable map; a participant event type missing from it sets no status.
     */
    private static final Map<String, String> STATUS_OF = Map.of("participantAdded", "invited", //$NON-NLS-1$ //$NON-NLS-2$
            "participantConnected", "connected", "participantDisconnected", "disconnected", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            "participantDeclined", "declined", "participantTransferred", "transferred"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    /**
     * A copy taken under the lock, so callers may iterate it while events add participants.
     */
    public List<Participant> getParticipants() {
        synchronized (_participants) {
            return new ArrayList<Participant>(_participants.values());
        }
    }
    /**
     * Falls back to the initiator, which is null before startCall and is never set for an incoming
     * call.
     */
    public Participant getLocalParticipant() {
        for (Participant p : getParticipants()) {
            if (((ParticipantInternal) p).isLocalUser()) {
                return p;
            }
        }
        return _initiator;
    }
    /**
     * A copy, so callers cannot change the call's list.
     */
    public List<String> getModerators() {
        return new ArrayList<String>(_moderators);
    }
    /**
     * Recorded only after the provider accepts. The list keeps one entry for each successful add,
     * so adding an id twice lists it twice, and removeModerator drops one entry.
     */
    public void addModerator(String participantId) throws TelephonyServiceException {
        active().addModerator(_callId, participantId);
        _moderators.add(participantId);
    }
    public Participant getParticipant(String participantId) {
        synchronized (_participants) {
            return _participants.get(participantId);
        }
    }
    /**
     * The participant stays in the map; its status changes only when the provider sends a
     * participant event.
     */
    public void removeParticipant(String participantId) throws TelephonyServiceException {
        active().removeParticipant(_callId, participantId);
    }
    public void removeModerator(String participantId) throws TelephonyServiceException {
        active().removeModerator(_callId, participantId);
        _moderators.remove(participantId);
    }
    /**
     * The count rises only when the provider call returns without throwing.
     */
    public void addParticipant(Address address) throws TelephonyServiceException {
        List<Address> list = new ArrayList<Address>();
        list.add(address);
        active().addParticipants(_callId, list);
        _invitedCount++;
    }
    /**
     * The count rises by the list's size, and only after the provider accepts the list.
     */
    public void addParticipants(List addresses) throws TelephonyServiceException {
        active().addParticipants(_callId, addresses);
        _invitedCount += addresses.size();
    }
    /** Connects the incoming call this call stands for (its id is the provider's call key). */
    public void connectIncomingCall(CallOptions options) throws TelephonyServiceException {
        // Unlike startCall, there is no status check, no initiator and no invited count here;
        // participants come only from events.
        ServiceProvider provider = _callManager.selectServiceProvider(options);
        if (provider == null || provider.getCallServiceProvider() == null) {
            throw new ServiceUnavailableException(Errors.no_service_provider);
        }
        _serviceProvider = provider;
        _callServiceProvider = provider.getCallServiceProvider();
        _callOptions = options;
        if (options.getProperties() != null) {
            _properties.putAll(options.getProperties());
        }
        setStatus("starting"); //$NON-NLS-1$
        String oldId = _callId.getId();
        // The provider gets the old id, which is the provider's call key, and returns the id the
        // call is filed under from now on.
        _callId = _callServiceProvider.connectIncomingCall(oldId, options);
        _callManager.updateCallId(oldId, this);
    }
    /**
     * This and the operations below go through active(), so an inactive call throws
     * InactiveCallException before the provider is asked.
     */
    public void leaveCall() throws TelephonyServiceException {
        active().leaveCall(_callId);
    }
    public void pauseCall() throws TelephonyServiceException {
        active().pauseCall(_callId);
    }
    public void resumeCall() throws TelephonyServiceException {
        active().resumeCall(_callId);
    }
    /**
     * The other call must be a CallInternal; the provider receives its CallId, not the object.
     */
    public void mergeCalls(com.ibm.collaboration.realtime.telephony.Call call) throws TelephonyServiceException {
        active().mergeCalls(_callId, ((CallInternal) call).getCallId());
    }
    public void transferCall(Address address) throws TelephonyServiceException {
        active().transferCall(_callId, address);
    }
    public void stopVideo() throws TelephonyServiceException {
        active().stopVideo(_callId);
    }
    /**
     * The value is always kept locally but reaches the provider only while the call is active;
     * values set while "created" or "ended" stay local.
     */
    public void setProperty(String name, String value) throws TelephonyServiceException {
        _properties.setProperty(name, value);
        if (isActive()) {
            _callServiceProvider.setCallProperty(_callId, name, value);
        }
    }
    /**
     * Throws when the call is inactive; otherwise returns the provider chosen at start or connect.
     */
    private CallServiceProvider active() throws TelephonyServiceException {
        if (!isActive()) {
            ExceptionThrower.throwServiceException(new InactiveCallException(Errors.inactive_call));
        }
        return _callServiceProvider;
    }
    public boolean canStartVideo() {
        // True only for an active call that is not yet a video call and whose provider supports
        // "video".
        return isActive() && !isVideoCall() && isCapabilitySupported("video"); //$NON-NLS-1$
    }
    public boolean isCapabilitySupported(String capability) {
        return _callServiceProvider != null && _callServiceProvider.isCapabilitySupported(capability);
    }
    public boolean isConnected() {
        return "connected".equals(_status.getStatus()); //$NON-NLS-1$
    }
    /**
     * True for a call with no options yet, since then neither the video nor the telephone test can
     * hold.
     */
    public boolean isAudioCall() {
        return !isVideoCall() && !isTelephoneCall();
    }
    public boolean isTelephoneCall() {
        // Only options that implement CallOptionsInternal can mark a call as a telephone call.
        return _callOptions instanceof CallOptionsInternal && ((CallOptionsInternal) _callOptions).isTelephoneCall();
    }
    /** More than two people, invited or joined. */
    public boolean isConferenceCall() {
        // With 3 start addresses, invited is 2 and participants 1, so max(1, 3) = 3 > 2 gives
        // true; with 2 addresses max(1, 2) = 2 gives false.
        return Math.max(_participants.size(), _invitedCount + 1) > 2;
    }
    public CallServiceProvider getCallServiceProvider() {
        return _callServiceProvider;
    }
    public String getCommunityId() {
        // The provider's community id wins; the "communityId" property, usually copied from the
        // options, is the fallback.
        String id = _serviceProvider != null ? _serviceProvider.getCommunityId() : null;
        return id != null ? id : _properties.getProperty("communityId"); //$NON-NLS-1$
    }
    public AudioVideoDeviceController getAudioVideoDeviceController() throws TelephonyServiceException {
        // Null while no provider has been selected.
        return _callServiceProvider == null ? null : _callServiceProvider.getAudioVideoDeviceController();
    }
    public long getTimestamp() {
        return _timestamp;
    }
    public long getLastTimestamp() {
        return _lastTimestamp;
    }
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        _changes.removePropertyChangeListener(listener);
    }
    public String toString() {
        return "[id=" + getId() + " status=" + _status + "]";
    }
}
