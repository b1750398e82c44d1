package com.ibm.collaboration.realtime.telephony.internal.service;

import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import java.util.List;

/**
 * A call service: places and ends calls and reports their events to its listeners. Contributed
 * through the extension point com.ibm.collaboration.realtime.telephony.core.callServiceProvider.
 */
public interface CallServiceProvider {
    public static final String SERVICE_TYPE = "com.ibm.collaboration.realtime.telephony.CallServiceProvider"; //$NON-NLS-1$

    public void initialize() throws TelephonyServiceException;
    public void destroy() throws TelephonyServiceException;
    public void addListener(CallListener listener) throws TelephonyServiceException;
    public void removeListener(CallListener listener) throws TelephonyServiceException;
    /** Places a call to the addresses, the caller's own first, and returns its id. */
    public CallId startCall(List addresses, CallOptions options) throws TelephonyServiceException;
    public void endCall(CallId callId) throws TelephonyServiceException;
    public boolean isCapabilitySupported(String capability);
    public boolean isServiceAvailable();
    /** Sends a DTMF event (0-9, 10 for '*', 11 for '#') on the call. */
    public default void sendDtmfEvent(CallId callId, int dtmfEvent) throws TelephonyServiceException {
        throw new com.ibm.collaboration.realtime.telephony.exception.UnsupportedCapabilityException(
                com.ibm.collaboration.realtime.telephony.core.strings.Errors.unsupported_capability + ":sendDtmfEvent"); //$NON-NLS-1$
    }

    // What a provider can do beyond starting and ending calls; one that can't says so.
    public default void pauseCall(CallId callId) throws TelephonyServiceException {
        throw unsupported("pauseCall"); //$NON-NLS-1$
    }
    public default void resumeCall(CallId callId) throws TelephonyServiceException {
        throw unsupported("resumeCall"); //$NON-NLS-1$
    }
    public default void leaveCall(CallId callId) throws TelephonyServiceException {
        throw unsupported("leaveCall"); //$NON-NLS-1$
    }
    public default void mergeCalls(CallId activeId, CallId newId) throws TelephonyServiceException {
        throw unsupported("mergeCalls"); //$NON-NLS-1$
    }
    public default void transferCall(CallId source, com.ibm.collaboration.realtime.telephony.Address target) throws TelephonyServiceException {
        throw unsupported("transferCall"); //$NON-NLS-1$
    }
    public default void addParticipants(CallId callId, List list) throws TelephonyServiceException {
        throw unsupported("addParticipants"); //$NON-NLS-1$
    }
    public default void addModerator(CallId callId, String participantId) throws TelephonyServiceException {
        throw unsupported("addModerator"); //$NON-NLS-1$
    }
    public default void removeModerator(CallId callId, String participantId) throws TelephonyServiceException {
        throw unsupported("removeModerator"); //$NON-NLS-1$
    }
    public default void muteParticipant(CallId callId, String participantId) throws TelephonyServiceException {
        throw unsupported("muteParticipant"); //$NON-NLS-1$
    }
    public default void unmuteParticipant(CallId callId, String participantId) throws TelephonyServiceException {
        throw unsupported("unmuteParticipant"); //$NON-NLS-1$
    }
    public default void stopVideo(CallId callId) throws TelephonyServiceException {
        throw unsupported("stopVideo"); //$NON-NLS-1$
    }
    public default void setCallProperty(CallId callId, String name, String value) throws TelephonyServiceException {
        throw unsupported("setCallProperty"); //$NON-NLS-1$
    }
    public default CallId connectIncomingCall(String callKey, CallOptions options) throws TelephonyServiceException {
        throw unsupported("connectIncomingCall"); //$NON-NLS-1$
    }
    public default void rejectIncomingCall(String callKey) throws TelephonyServiceException {
        throw unsupported("rejectIncomingCall"); //$NON-NLS-1$
    }
    public default void redirectIncomingCall(String source, com.ibm.collaboration.realtime.telephony.Address target) throws TelephonyServiceException {
        throw unsupported("redirectIncomingCall"); //$NON-NLS-1$
    }
    public default void setIncomingCallTimeoutSeconds(int seconds) throws TelephonyServiceException {
        throw unsupported("setIncomingCallTimeoutSeconds"); //$NON-NLS-1$
    }
    public default void requestProviderProperties(String communityId) throws TelephonyServiceException {
        throw unsupported("requestProviderProperties"); //$NON-NLS-1$
    }
    public default void setPreferredEndpoint(com.ibm.collaboration.realtime.telephony.EndpointDescriptor endpoint, com.ibm.collaboration.realtime.telephony.EndpointDescriptor remote, boolean audioOut) throws TelephonyServiceException {
        throw unsupported("setPreferredEndpoint"); //$NON-NLS-1$
    }
    public default void saveEndpoints(List endpoints) throws TelephonyServiceException {
        throw unsupported("saveEndpoints"); //$NON-NLS-1$
    }
    public default com.ibm.collaboration.realtime.telephony.device.MediaPlayer getAudioPlayer(CallId callId) throws TelephonyServiceException {
        throw unsupported("getAudioPlayer"); //$NON-NLS-1$
    }
    public default com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController getAudioVideoDeviceController() throws TelephonyServiceException {
        throw unsupported("getAudioVideoDeviceController"); //$NON-NLS-1$
    }
    /** The endpoints the provider offers (none by default). */
    public default List getEndpoints() throws TelephonyServiceException {
        return new java.util.ArrayList();
    }
    /** Of the endpoints, those the provider no longer offers (none by default). */
    public default List<com.ibm.collaboration.realtime.telephony.EndpointDescriptor> getObsoleteEndpoints(
            List<com.ibm.collaboration.realtime.telephony.EndpointDescriptor> endpoints) throws TelephonyServiceException {
        return new java.util.ArrayList<com.ibm.collaboration.realtime.telephony.EndpointDescriptor>();
    }
    private static TelephonyServiceException unsupported(String operation) {
        return new com.ibm.collaboration.realtime.telephony.exception.UnsupportedCapabilityException(
                com.ibm.collaboration.realtime.telephony.core.strings.Errors.unsupported_capability + ":" + operation); //$NON-NLS-1$
    }
}
