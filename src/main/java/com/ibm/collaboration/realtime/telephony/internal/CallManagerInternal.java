/*
 * Adds to the public call manager what its calls and the core use: picking a provider for a call's
 * options, refiling a call when its id changes and forgetting it when it ends. It also handles
 * incoming calls, named by their string id, and manages endpoints and media devices. Every
 * operation that goes to a provider declares TelephonyServiceException.
 */
package com.ibm.collaboration.realtime.telephony.internal;

import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.device.MediaPlayer;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import java.util.List;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;

/**
 * Internal side of the call manager, used by the calls it created.
 */
public interface CallManagerInternal extends CallManager {
    /** The provider that places a call with these options, or null. */
    public ServiceProvider selectServiceProvider(CallOptions options);
    /** Files the call again under its current id, after the provider gave it one. */
    public void updateCallId(String oldId, CallInternal call);
    /** Forgets an ended call. */
    public void removeCall(CallInternal call);
    /**
     * Answers the incoming call with this id using the given options and listener, and returns the
     * Call that now represents it.
     */
    public Call connectIncomingCall(String callId, CallOptions options, CallListener listener) throws TelephonyServiceException;
    /**
     * Refuses the incoming call with this id.
     */
    public void rejectIncomingCall(String callId) throws TelephonyServiceException;
    /**
     * Sends the incoming call with this id on to the target address.
     */
    public void redirectIncomingCall(String callId, Address target) throws TelephonyServiceException;
    /**
     * How long, in seconds, an incoming call may ring before it times out.
     */
    public void setIncomingCallTimeoutSeconds(int seconds) throws TelephonyServiceException;
    /**
     * Asks the providers of the community for their properties.
     */
    public void requestProviderProperties(String communityId) throws TelephonyServiceException;
    public List getEndpoints() throws TelephonyServiceException;
    /**
     * From the given endpoints, returns those that are obsolete.
     */
    public List getObsoleteEndpoints(List endpoints) throws TelephonyServiceException;
    public void saveEndpoints(List endpoints) throws TelephonyServiceException;
    /**
     * Sets the preferred local endpoint for the remote endpoint; audioOut picks the audio output
     * side.
     */
    public void setPreferredEndpoint(EndpointDescriptor endpoint, EndpointDescriptor remote, boolean audioOut) throws TelephonyServiceException;
    public MediaPlayer getAudioPlayer() throws TelephonyServiceException;
    /**
     * The computer endpoint's audio and video devices.
     */
    public AudioVideoDeviceController getAudioVideoDeviceController() throws TelephonyServiceException;
}
