/*
 * Implements the call service provider on the ConferenceService singleton. An invitation enters
 * through telephonyInviteIncoming, which blocks the calling thread until acceptIncomingCall or
 * rejectIncomingCall records an answer in _answers, or until the timeout. Calls are kept in _calls
 * by place id. Call control looks each call up by CallId and turns the action into a join, a leave
 * or a participant property sent to the service. The service reports back through conferenceEvent,
 * which updates the call's participants and re-dispatches. Subclasses report login and logout, and
 * requestProviderProperties fills the per-community service configurations.
 */
package com.ibm.collaboration.realtime.telephony.tcspi;

import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityListenerAdapter;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.multimedia.phonegrid.telephony.TelephonyInvite;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.device.MediaPlayer;
import com.ibm.collaboration.realtime.telephony.device.PhoneDeviceController;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.CallEventFactory;
import com.ibm.collaboration.realtime.telephony.exception.InactiveCallException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.exception.UnknownCallException;
import com.ibm.collaboration.realtime.telephony.exception.UnsupportedCapabilityException;
import com.ibm.collaboration.realtime.telephony.internal.event.CallEventInternal;
import com.ibm.collaboration.realtime.telephony.internal.event.IncomingCallEventInternal;
import com.ibm.collaboration.realtime.telephony.internal.service.AbstractCallServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.telephony.conferencing.ConferenceService;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the call service providers that join conferences of a telephony conferencing service
 * (TCSPI). It answers the service's invitations, keeps its calls and the service configurations of
 * each community (internal ones from the service itself, external ones from other providers), and
 * passes participant events of the service to its listeners.
 */
public abstract class TCSPICallServiceProvider extends AbstractCallServiceProvider implements ConferenceService.Listener {
    private static final Logger LOGGER = Logger.getLogger(TCSPICallServiceProvider.class.getName());
    /** The provider id of the service's own audio/video conferences. */
    public static final String INTERNAL_SERVICE_PROVIDER_ID = "com.ibm.telephony.conferencing.InternalAV"; //$NON-NLS-1$

    /**
     * Calls keyed by place id, which is also the id inside each CallId; Hashtable makes each
     * single get, put and remove synchronized.
     */
    private final Map<String, Call> _calls = new Hashtable<String, Call>();
    /**
     * Pending answers by place id. The map is also the monitor that telephonyInviteIncoming waits
     * on and answer notifies.
     */
    private final Map<String, Integer> _answers = new Hashtable<String, Integer>();
    /**
     * Configurations keyed by getServiceKey, held here when ServiceProviderId is the internal id
     * and in _externalConfigs otherwise.
     */
    private final Map<String, Properties> _internalConfigs = new Hashtable<String, Properties>();
    private final Map<String, Properties> _externalConfigs = new Hashtable<String, Properties>();
    /**
     * Entries are "callId/participantId" for participants muted through setMuted.
     */
    private final Set<String> _selfMuted = new HashSet<String>();
    private final Set<String> _loggedOut = new HashSet<String>();
    /**
     * How long telephonyInviteIncoming waits for an answer before responding TIMEOUT.
     */
    private int _incomingCallTimeoutSeconds = 30;
    /**
     * Holds the value of the most recent markServiceAvailability call, whichever community it was
     * for.
     */
    private boolean _serviceAvailable = false;
    private boolean _initialized;

    /** Listens to the service, and joins community login and logout as the STI provider does. */
    public synchronized void initialize() throws TelephonyServiceException {
        ConferenceService.getInstance().addListener(this);
        // Only the first call registers the community listener and checks the default community.
        if (_initialized) {
            return;
        }
        _initialized = true;
        CommunityUtil.addListener(new CommunityListenerAdapter() {
            public void handleCommunityLoginEvent(CommunityLoginEvent event) {
                // Type 1 is taken as a login; any other type as a logout.
                if (event.getType() == 1) {
                    handleCommunityLogin(event.getCommunityId());
                } else {
                    handleCommunityLogout(event.getCommunityId());
                }
            }
        });
        // A community already logged in when initialize runs produces no login event, so it is
        // handled here directly.
        Community community = CommunityUtil.getDefaultCommunity();
        if (community != null && community.isLoggedIn()) {
            handleCommunityLogin(community.getId());
        }
    }
    public abstract void handleCommunityLogin(String communityId);
    public abstract void handleCommunityLogout(String communityId);
    public void destroy() throws TelephonyServiceException {
        ConferenceService.getInstance().removeListener(this);
    }

    // ---- community and service state

    protected void handleCommunityLoginLogout(boolean login, String communityId) {
        // Guarded by its own monitor because HashSet is not synchronized.
        synchronized (_loggedOut) {
            if (login) {
                _loggedOut.remove(communityId);
            } else {
                _loggedOut.add(communityId);
            }
        }
        // Only logout changes availability, and it dispatches a ServiceUnavailable event. Becoming
        // available again waits for requestProviderProperties.
        if (!login) {
            markServiceAvailability(communityId, false);
        }
    }
    protected boolean isCommunityLoggedOut(String communityId) {
        synchronized (_loggedOut) {
            return _loggedOut.contains(communityId);
        }
    }
    /** Asks the service for the community's configurations and marks each available. */
    public void requestProviderProperties(String communityId) {
        // Every configuration is stored before the overall flag and event are set, so listeners
        // reacting to ServiceAvailable already find the configurations.
        for (Properties config : ConferenceService.getInstance().getServiceConfigs(communityId)) {
            markServiceAvailability(communityId, true, config);
        }
        markServiceAvailability(communityId, true);
    }
    protected void markServiceAvailability(String communityId, boolean available) {
        _serviceAvailable = available;
        // An event is dispatched on every call, even when the flag value does not change.
        CallEvent event = available ? CallEventFactory.getInstance().createServiceAvailableEvent()
                : CallEventFactory.getInstance().createServiceUnavailableEvent();
        dispatchEvent(event);
    }
    protected void markServiceAvailability(String communityId, boolean available, Properties serviceConfig) {
        String providerId = serviceConfig.getProperty("ServiceProviderId"); //$NON-NLS-1$
        // Example: community "c1" with the internal provider id is stored in _internalConfigs
        // under "c1/com.ibm.telephony.conferencing.InternalAV". A null provider id goes to
        // _externalConfigs under "c1/null".
        Map<String, Properties> configs = isInternalServiceProviderId(providerId) ? _internalConfigs : _externalConfigs;
        if (available) {
            configs.put(getServiceKey(communityId, providerId), serviceConfig);
        } else {
            configs.remove(getServiceKey(communityId, providerId));
        }
    }
    protected void markSipServiceAvailability(String communityId, boolean sipAvailable) {
        // Configurations are changed in place, so anyone holding the same Properties sees the new
        // sip.available value. A null communityId updates every internal configuration.
        for (Properties config : _internalConfigs.values()) {
            if (communityId == null || communityId.equals(config.getProperty("communityId"))) { //$NON-NLS-1$
                config.setProperty("sip.available", Boolean.toString(sipAvailable)); //$NON-NLS-1$
            }
        }
    }
    protected void handlePolicyChanged(String communityId, Object policyName, Object policyValue) {
        // Only logs, and only at FINE; a policy change alters no state here.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("communityId=" + communityId + " policy=" + policyName + "=" + policyValue); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }
    public boolean isServiceAvailable() {
        return _serviceAvailable;
    }
    /**
     * Returns the live map, not a copy, so changes made through it alter the provider's state.
     */
    protected Map getInternalServiceConfigs() {
        return _internalConfigs;
    }
    protected Map getExternalServiceConfigs() {
        return _externalConfigs;
    }
    protected boolean isInternalServiceProviderId(String serviceProviderId) {
        return INTERNAL_SERVICE_PROVIDER_ID.equals(serviceProviderId);
    }
    protected String getServiceKey(String communityId, String serviceProviderId) {
        return communityId + "/" + serviceProviderId; //$NON-NLS-1$
    }
    protected boolean isSIPTrunkingEnabled(String communityId) {
        for (Properties config : _internalConfigs.values()) {
            // A missing property parses as false. A null communityId matches a configuration of
            // any community.
            if (Boolean.parseBoolean(config.getProperty("SIPTrunkingEnabled")) //$NON-NLS-1$
                    && (communityId == null || communityId.equals(config.getProperty("communityId")))) { //$NON-NLS-1$
                return true;
            }
        }
        return false;
    }
    protected String getErrorMessageText(String code) {
        return code;
    }
    protected String getLocalUserId() {
        Community community = CommunityUtil.getDefaultCommunity();
        return (community != null) ? community.getUserId() : null;
    }

    // ---- invitations

    /**
     * An invitation of the service: the call is kept and announced as an incoming call, and the
     * answer (accept or reject, or none within the incoming call timeout) goes back to the service.
     */
    public TelephonyInvite telephonyInviteIncoming(String communityId, String contactId, String displayName, String placeId,
            String invitationMessage, int numInvitees, String productRelease, int mediaFlag, String meetingRoomId,
            String serviceProviderId, String moderatorId, String encryptionKey) {
        // sipConference is true only for a non-null, non-internal provider id. Example: null gives
        // false, the internal id gives false, and any other id gives true.
        Call call = new Call(placeId, communityId, getLocalUserId(), contactId, invitationMessage, mediaFlag, meetingRoomId,
                serviceProviderId, encryptionKey, !isInternalServiceProviderId(serviceProviderId) && serviceProviderId != null);
        // The call is stored before the event is dispatched, so a listener that accepts at once
        // finds it in answer.
        _calls.put(placeId, call);
        IncomingCallEventInternal event = CallEventFactory.getInstance().createIncomingCallEvent();
        event.setEventType("incomingCall"); //$NON-NLS-1$
        event.setCallId(placeId);
        event.setPlaceId(placeId);
        event.setCommunityId(communityId);
        event.setParticipantId(contactId);
        event.setCallerName(displayName);
        // More than one invitee marks a conference; mediaFlag 3 marks video, as in Call's media
        // convention.
        event.setIsConferenceCall(numInvitees > 1);
        event.setIsVideoCall(mediaFlag == 3);
        event.setReason(invitationMessage);
        dispatchEvent(event);
        // Stays TIMEOUT unless an answer arrives.
        int status = TelephonyInvite.TIMEOUT;
        synchronized (_answers) {
            // Example: with 30 seconds the deadline is now plus 30000 ms. notifyAll wakes every
            // waiting invitation, so each one rechecks its own place id and the deadline after
            // waking. Math.max keeps the wait from reaching 0, which Object.wait treats as no time
            // limit.
            long end = System.currentTimeMillis() + _incomingCallTimeoutSeconds * 1000L;
            while (!_answers.containsKey(placeId) && System.currentTimeMillis() < end) {
                try {
                    _answers.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early; an answer already stored is still taken,
                    // otherwise the status stays TIMEOUT.
                    break;
                }
            }
            // Removing the answer prevents a later invitation with the same place id from seeing
            // it.
            Integer answer = _answers.remove(placeId);
            if (answer != null) {
                status = answer;
            }
        }
        // Declined and timed-out calls are dropped, so a later accept on that id throws
        // UnknownCallException.
        if (status != TelephonyInvite.ACCEPTED) {
            _calls.remove(placeId);
        }
        // The service gets a response in every case, timeout included.
        sendInvitationResponse(placeId, status, null);
        return new TelephonyInvite(placeId, status);
    }
    /** The properties of the SIP leg of an accepted invitation. */
    protected Properties getCallProperties(String communityId, String contactId, String displayName, String placeId,
            String invitationMessage, int numInvitees, String productRelease, int mediaFlag, String meetingRoomId,
            String serviceProviderId, String moderatorId, String encryptionKey) {
        // put skips null values, because Properties, a Hashtable, throws on them; CallMedia is
        // always present.
        Properties p = new Properties();
        put(p, "communityId", communityId); //$NON-NLS-1$
        put(p, "contactId", contactId); //$NON-NLS-1$
        put(p, "displayName", displayName); //$NON-NLS-1$
        put(p, "placeId", placeId); //$NON-NLS-1$
        put(p, "MeetingRoomId", meetingRoomId); //$NON-NLS-1$
        put(p, "ServiceProviderId", serviceProviderId); //$NON-NLS-1$
        put(p, "moderatorId", moderatorId); //$NON-NLS-1$
        put(p, "encryptionKey", encryptionKey); //$NON-NLS-1$
        p.setProperty("CallMedia", Integer.toString(mediaFlag)); //$NON-NLS-1$
        return p;
    }
    private static void put(Properties p, String key, String value) {
        if (value != null) {
            p.setProperty(key, value);
        }
    }
    protected void sendInvitationResponse(String placeId, int code, String addressUri) {
        ConferenceService.getInstance().respond(placeId, getLocalUserId(), code);
    }
    private void answer(String placeId, int status) throws TelephonyServiceException {
        // Only calls stored by an invitation or by startCall can be answered; an unknown id throws
        // before anything is recorded.
        if (!_calls.containsKey(placeId)) {
            throw new UnknownCallException(Errors.unknown_call + ":" + placeId); //$NON-NLS-1$
        }
        synchronized (_answers) {
            _answers.put(placeId, status);
            // notifyAll rather than notify, because several invitations may be waiting on the same
            // monitor.
            _answers.notifyAll();
        }
    }
    public CallId acceptIncomingCall(String cid) throws TelephonyServiceException {
        answer(cid, TelephonyInvite.ACCEPTED);
        // The returned CallId's id is the place id, and its data carries the community id.
        return createCallId(_calls.get(cid));
    }
    public CallId connectIncomingCall(String cid, CallOptions options) throws TelephonyServiceException {
        return acceptIncomingCall(cid);
    }
    /** Declines the invitation; an unknown one is only logged. */
    public void rejectIncomingCall(String cid) {
        try {
            answer(cid, TelephonyInvite.DECLINED);
        } catch (TelephonyServiceException e) {
            LOGGER.log(Level.FINE, e.toString(), e);
        }
    }
    public String getServiceVersion() throws TelephonyServiceException {
        return "1.0"; //$NON-NLS-1$
    }
    public int getIncomingCallTimeoutSeconds() throws TelephonyServiceException {
        return _incomingCallTimeoutSeconds;
    }
    public void setIncomingCallTimeoutSeconds(int seconds) throws TelephonyServiceException {
        _incomingCallTimeoutSeconds = seconds;
    }

    // ---- calls

    private CallId createCallId(Call call) {
        // The community id is left out when it is null.
        Properties data = new Properties();
        put(data, "communityId", call.getCommunityId()); //$NON-NLS-1$
        return new CallId(call.getPlaceId(), data);
    }
    protected Call getCall(CallId callId) throws TelephonyServiceException {
        Call call = (callId != null) ? _calls.get(callId.getId()) : null;
        if (call == null) {
            // A null CallId and an unknown id both end up here.
            throw new InactiveCallException(Errors.inactive_call + ":" + callId); //$NON-NLS-1$
        }
        return call;
    }
    protected boolean isCallIdValid(String callId) {
        return callId != null && _calls.containsKey(callId);
    }
    protected boolean isCallIdValid(CallId callId) {
        return callId != null && isCallIdValid(callId.getId());
    }
    public CallId startCall(List addresses, CallOptions options) throws TelephonyServiceException {
        Properties p = options.getProperties();
        // Example: options without placeId get "place-" plus System.nanoTime. A missing
        // communityId falls back to the default community, and a missing provider id falls back to
        // the internal one.
        String placeId = (p != null && p.getProperty("placeId") != null) ? p.getProperty("placeId") //$NON-NLS-1$ //$NON-NLS-2$
                : "place-" + System.nanoTime(); //$NON-NLS-1$
        String communityId = (p != null) ? p.getProperty("communityId", CommunityUtil.getDefaultCommunityId()) : CommunityUtil.getDefaultCommunityId(); //$NON-NLS-1$
        String serviceProviderId = (p != null) ? p.getProperty("ServiceProviderId", INTERNAL_SERVICE_PROVIDER_ID) : INTERNAL_SERVICE_PROVIDER_ID; //$NON-NLS-1$
        // The local user is both the local user and the inviter, so getCallOwner returns the local
        // user. The media flag is 3 for video and 1 otherwise, and the call is never marked as a
        // SIP conference.
        Call call = new Call(placeId, communityId, getLocalUserId(), getLocalUserId(), null, options.isVideoCall() ? 3 : 1,
                (p != null) ? p.getProperty("MeetingRoomId") : null, serviceProviderId, null, false); //$NON-NLS-1$
        // The call is stored before connectCall, because connectCall finds it through getCall.
        _calls.put(placeId, call);
        CallId callId = createCallId(call);
        connectCall(callId, options);
        return callId;
    }
    public void connectCall(CallId callId, CallOptions options) throws TelephonyServiceException {
        ConferenceService.getInstance().join(getCall(callId).getPlaceId(), getLocalUserId());
    }
    public void endCall(CallId callId) throws TelephonyServiceException {
        leaveCall(callId);
    }
    public void leaveCall(CallId callId) throws TelephonyServiceException {
        Call call = getCall(callId);
        // Leaves as the local user id captured when the call was created.
        ConferenceService.getInstance().leave(call.getPlaceId(), call.getLocalUserId());
        // The call is removed before callTerminated is dispatched, so listeners that call back
        // with this id get InactiveCallException.
        _calls.remove(callId.getId());
        CallEventInternal event = CallEventFactory.getInstance().createCallEvent();
        event.setEventType("callTerminated"); //$NON-NLS-1$
        event.setCallId(callId.getId());
        dispatchEvent(event);
    }
    public void addParticipants(CallId callId, List addresses) throws TelephonyServiceException {
        Call call = getCall(callId);
        for (Object address : addresses) {
            // Joining another participant's id to the place asks the service to bring that
            // participant in; each address is joined separately.
            ConferenceService.getInstance().join(call.getPlaceId(), ((Address) address).getParticipantId());
        }
    }
    public void removeParticipant(CallId callId, String participantId) throws TelephonyServiceException {
        ConferenceService.getInstance().leave(getCall(callId).getPlaceId(), participantId);
    }
    public void muteParticipant(CallId callId, String participantId) throws TelephonyServiceException {
        setMuted(callId, participantId, true);
    }
    public void unmuteParticipant(CallId callId, String participantId) throws TelephonyServiceException {
        setMuted(callId, participantId, false);
    }
    private void setMuted(CallId callId, String participantId, boolean muted) throws TelephonyServiceException {
        // The property is sent before _selfMuted changes, so if getCall throws, the set stays
        // untouched. Example: call "p1" and participant "u2" give the entry "p1/u2".
        getCall(callId).setParticipantProperty(participantId, "com.ibm.telephony.conferencing.property.Muted", Boolean.toString(muted)); //$NON-NLS-1$
        synchronized (_selfMuted) {
            if (muted) {
                _selfMuted.add(callId.getId() + "/" + participantId); //$NON-NLS-1$
            } else {
                _selfMuted.remove(callId.getId() + "/" + participantId); //$NON-NLS-1$
            }
        }
    }
    /**
     * Reflects only mutes made through this provider, not mute changes the service reports.
     */
    protected boolean isParticipantSelfMuted(CallId callId, String participantId) {
        synchronized (_selfMuted) {
            return _selfMuted.contains(callId.getId() + "/" + participantId); //$NON-NLS-1$
        }
    }
    public void pauseCall(CallId callId) throws TelephonyServiceException {
        // Hold is modelled as the Hold property on the local user's own participant entry.
        getCall(callId).setParticipantProperty(getCall(callId).getLocalUserId(), "com.ibm.telephony.conferencing.property.Hold", "true"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    public void resumeCall(CallId callId) throws TelephonyServiceException {
        getCall(callId).setParticipantProperty(getCall(callId).getLocalUserId(), "com.ibm.telephony.conferencing.property.Hold", "false"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    public boolean isCapabilitySupported(String capability) {
        // Gives the same answer as the capability set every Call starts with.
        return "addParticipant".equals(capability) || "muteParticipant".equals(capability) || "leaveCall".equals(capability); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    public boolean isCapabilitySupported(String capability, CallId callId) throws TelephonyServiceException {
        return getCall(callId).getSupportedCapabilities().contains(capability);
    }
    public Set<String> getSupportedCapabilities(CallId callId) throws TelephonyServiceException {
        return getCall(callId).getSupportedCapabilities();
    }
    public void broadcastSupportedCapabilities(CallId callId) throws TelephonyServiceException {
        CallEventInternal event = CallEventFactory.getInstance().createCallEvent();
        event.setEventType("capabilitiesChanged"); //$NON-NLS-1$
        event.setCallId(callId.getId());
        // The event data is a copy of the call's capability set.
        event.setProviderData(getSupportedCapabilities(callId));
        dispatchEvent(event);
    }

    // ---- call control the service carries out for the whole conference

    public void muteCall(CallId callId) throws TelephonyServiceException {
        // Muting the call means muting the local participant, so the local user is also added to
        // _selfMuted.
        muteParticipant(callId, getCall(callId).getLocalUserId());
    }
    public void unmuteCall(CallId callId) throws TelephonyServiceException {
        unmuteParticipant(callId, getCall(callId).getLocalUserId());
    }
    public void removeParticipants(CallId callId, List list) throws TelephonyServiceException {
        for (Object participantId : list) {
            // String.valueOf sends any element as its text; a null element becomes "null".
            removeParticipant(callId, String.valueOf(participantId));
        }
    }
    public void addModerator(CallId callId, String participantId) throws TelephonyServiceException {
        setParticipantProperty(callId, participantId, "com.ibm.telephony.conferencing.property.Moderator", "true"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    public void removeModerator(CallId callId, String participantId) throws TelephonyServiceException {
        setParticipantProperty(callId, participantId, "com.ibm.telephony.conferencing.property.Moderator", "false"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    public void setCallProperty(CallId callId, String name, String value) throws TelephonyServiceException {
        setParticipantProperty(callId, getCall(callId).getLocalUserId(), name, value);
    }
    public void setParticipantProperty(CallId callId, String participantId, String name, String value) throws TelephonyServiceException {
        getCall(callId).setParticipantProperty(participantId, name, value);
    }
    public void setParticipantsProperty(CallId callId, List list, String name, String value) throws TelephonyServiceException {
        for (Object participantId : list) {
            setParticipantProperty(callId, String.valueOf(participantId), name, value);
        }
    }
    public double getParticipantVolume(CallId callId, String participantId) throws TelephonyServiceException {
        Participant p = getCall(callId).getParticipantsById().get(participantId);
        // Example: an unknown participant or a missing Volume property gives 1.0, and a stored
        // "0.5" gives 0.5; a non-numeric value throws NumberFormatException.
        return Double.parseDouble((p != null) ? p.getProperty("com.ibm.telephony.conferencing.property.Volume", "1.0") : "1.0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    public void setParticipantVolume(CallId callId, String participantId, double volume) throws TelephonyServiceException {
        // getParticipantVolume returns the new value only after the service reports it back.
        setParticipantProperty(callId, participantId, "com.ibm.telephony.conferencing.property.Volume", Double.toString(volume)); //$NON-NLS-1$
    }
    public int getMaximumUsers() throws TelephonyServiceException {
        // This provider imposes no limit of its own.
        return Integer.MAX_VALUE;
    }
    /** A conference service has no endpoints of its own. */
    public List getEndpoints() throws TelephonyServiceException {
        return new java.util.ArrayList();
    }
    public List<EndpointDescriptor> getObsoleteEndpoints(List<EndpointDescriptor> endpoints) throws TelephonyServiceException {
        return new java.util.ArrayList<EndpointDescriptor>();
    }
    /** The media are the softphone's: the service plays nothing itself. */
    public MediaPlayer getAudioPlayer(CallId callId) throws TelephonyServiceException {
        throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":getAudioPlayer"); //$NON-NLS-1$
    }
    public com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController getAudioVideoDeviceController() throws TelephonyServiceException {
        throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":getAudioVideoDeviceController"); //$NON-NLS-1$
    }
    public PhoneDeviceController getPhoneDeviceController() throws TelephonyServiceException {
        throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":getPhoneDeviceController"); //$NON-NLS-1$
    }

    // ---- events

    /** Events of the service for the calls of this provider. */
    public void conferenceEvent(String placeId, String eventType, String participantId, Properties data) {
        Call call = _calls.get(placeId);
        // Events for places not in _calls are ignored, such as declined, timed-out or ended calls.
        if (call == null) {
            return;
        }
        // Every event type except participantDisconnected marks the participant as connected.
        call.updateParticipant(participantId, data, !"participantDisconnected".equals(eventType)); //$NON-NLS-1$
        CallEventInternal event = CallEventFactory.getInstance().createCallEvent();
        event.setEventType(eventType);
        event.setCallId(placeId);
        event.setParticipantId(participantId);
        event.setProviderData(data);
        // Participant state is updated before the event is passed to dispatch, so listeners
        // reading getParticipantsById see this event's data.
        dispatch(() -> dispatchEvent(event));
    }
    /** Hands the event to this provider's listeners. */
    protected void dispatchEvent(CallEvent event) {
        try {
            // Any failure while dispatching is logged at WARNING and never reaches the caller.
            _listenerManager.dispatchEvent(event);
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, t.toString(), t);
        }
    }
}
