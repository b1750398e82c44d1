/*
 * Declares what a call service provider of the softphone plug-in must offer on top of
 * CallServiceProvider: ownership tests for call ids, a callability check, pausing of sibling
 * calls, the call, participant, video, recording, endpoint and device operations, and handlers
 * through which the SIP provider consults its fellow providers. Calls in progress are named by
 * CallId, while incoming calls are named by a callKey string until accept or connect returns a
 * CallId. Nearly every operation declares TelephonyServiceException; the ownership tests and the
 * SIP handlers declare none.
 */
package com.ibm.collaboration.realtime.telephony.softphone.service;

import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.CallRecordingOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.device.MediaPlayer;
import com.ibm.collaboration.realtime.telephony.device.PhoneDeviceController;
import com.ibm.collaboration.realtime.telephony.device.VideoChatDeviceController;
import com.ibm.collaboration.realtime.telephony.device.VoiceChatDeviceController;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import org.eclipse.swt.widgets.Canvas;

/**
 * A call service provider of the softphone plug-in, contributed to the extension point
 * EXTENSION_ID (element "provider", attribute "impl") and driven by SoftphoneCallServiceProvider.
 */
public interface SoftphoneServiceProvider extends CallServiceProvider {

	/**
	 * Built from Activator's package name, a dot and this interface's simple name, so with
	 * Activator in com.ibm.collaboration.realtime.telephony.softphone it is
	 * com.ibm.collaboration.realtime.telephony.softphone.SoftphoneServiceProvider, and it changes
	 * with Activator's package.
	 */
	public static final String EXTENSION_ID = Activator.class.getPackage().getName() + '.' + SoftphoneServiceProvider.class.getSimpleName();

	/** True when the call id belongs to this provider. */
	public boolean isValid(CallId callId);

	/**
	 * The same ownership test for a raw id string, the form pauseOtherSoftphoneCalls also uses to
	 * name calls.
	 */
	public boolean isValid(String callId);

	/** True when this provider can call the addresses with the options. */
	public boolean isCallable(List addresses, CallOptions callOptions);

	/** Pauses this provider's calls but the one named. */
	public void pauseOtherSoftphoneCalls(String excludedCallId);

	/**
	 * Device controllers and players are fetched on demand; the CallId forms of
	 * getAudioVideoDeviceController, getVideoPlayer and getAudioPlayer take the id of the call
	 * they serve.
	 */
	public VoiceChatDeviceController getVoiceChatDeviceController() throws TelephonyServiceException;
	/**
	 * setAudioPort and setVideoPort both take the port as a String rather than a number.
	 */
	public void setAudioPort(String s) throws TelephonyServiceException;
	public int getMaximumVideoUsers() throws TelephonyServiceException;
	public VideoChatDeviceController getVideoChatDeviceController() throws TelephonyServiceException;
	public AudioVideoDeviceController getAudioVideoDeviceController() throws TelephonyServiceException;
	public AudioVideoDeviceController getAudioVideoDeviceController(CallId callId) throws TelephonyServiceException;
	public MediaPlayer getVideoPlayer(CallId callId) throws TelephonyServiceException;
	/**
	 * Returns a raw List, so the element type is not fixed by this signature; the same holds for
	 * getEndpoints, saveEndpoints and the participant lists below.
	 */
	public List getVideoRecordingFileTypes() throws TelephonyServiceException;
	public void muteParticipantAudio(CallId callId, String s1) throws TelephonyServiceException;
	public void muteParticipantVideo(CallId callId, String s1) throws TelephonyServiceException;
	public void setVideoPort(String s) throws TelephonyServiceException;
	/**
	 * startVideo takes both canvases in one call, while startLocalVideo and startRemoteVideo each
	 * take one; the stop methods mirror them per direction.
	 */
	public void startLocalVideo(CallId callId, Canvas c) throws TelephonyServiceException;
	public void startRemoteVideo(CallId callId, Canvas c) throws TelephonyServiceException;
	public void startVideo(CallId callId, Canvas c1, Canvas c2) throws TelephonyServiceException;
	public void stopLocalVideo(CallId callId) throws TelephonyServiceException;
	public void stopRemoteVideo(CallId callId) throws TelephonyServiceException;
	public void stopVideo(CallId callId) throws TelephonyServiceException;
	public void unmuteParticipantAudio(CallId callId, String s) throws TelephonyServiceException;
	public void unmuteParticipantVideo(CallId callId, String s) throws TelephonyServiceException;
	/**
	 * disconnectCall, leaveCall, lockCall and unlockCall each act on the whole call named by the
	 * CallId.
	 */
	public void disconnectCall(CallId callId) throws TelephonyServiceException;
	public void leaveCall(CallId callId) throws TelephonyServiceException;
	public void lockCall(CallId callId) throws TelephonyServiceException;
	public void unlockCall(CallId callId) throws TelephonyServiceException;
	/**
	 * Capability queries are per call here, unlike the single-argument isCapabilitySupported of
	 * the device controllers.
	 */
	public boolean isCapabilitySupported(String s, CallId callId) throws TelephonyServiceException;
	public void broadcastSupportedCapabilities(CallId callId) throws TelephonyServiceException;
	public Set<String> getSupportedCapabilities(CallId callId) throws TelephonyServiceException;
	public double getParticipantVolume(CallId callId, String s) throws TelephonyServiceException;
	public void setParticipantVolume(CallId callId, String s, double d) throws TelephonyServiceException;
	public void muteParticipant(CallId callId, String s) throws TelephonyServiceException;
	public void unmuteParticipant(CallId callId, String s) throws TelephonyServiceException;
	public void silenceParticipant(CallId callId, String s) throws TelephonyServiceException;
	/**
	 * DTMF can go as one event code or as a string of digits.
	 */
	public void sendDtmfEvent(CallId callId, int dtmfEvent) throws TelephonyServiceException;
	public void sendDtmfDigits(CallId callId, String s) throws TelephonyServiceException;
	public PhoneDeviceController getPhoneDeviceController() throws TelephonyServiceException;
	public MediaPlayer getAudioPlayer(CallId callId) throws TelephonyServiceException;
	public void pauseCall(CallId callId) throws TelephonyServiceException;
	public void resumeCall(CallId callId) throws TelephonyServiceException;
	public int getIncomingCallTimeoutSeconds() throws TelephonyServiceException;
	public void setIncomingCallTimeoutSeconds(int seconds) throws TelephonyServiceException;
	public void addModerator(CallId callId, String s) throws TelephonyServiceException;
	public void removeModerator(CallId callId, String s) throws TelephonyServiceException;
	/**
	 * The incoming-call methods take the callKey rather than a CallId: accept and connect return
	 * the CallId used from then on, and reject returns nothing.
	 */
	public CallId acceptIncomingCall(String callKey) throws TelephonyServiceException;
	public void connectCall(CallId callId, CallOptions options) throws TelephonyServiceException;
	public CallId connectIncomingCall(String callKey, CallOptions options) throws TelephonyServiceException;
	public void rejectIncomingCall(String callKey) throws TelephonyServiceException;
	public void startRecording(CallId callId, CallRecordingOptions options) throws TelephonyServiceException;
	public void stopRecording(CallId callId) throws TelephonyServiceException;
	public void addParticipants(CallId callId, List list) throws TelephonyServiceException;
	public void removeParticipant(CallId callId, String s) throws TelephonyServiceException;
	public void removeParticipants(CallId callId, List list) throws TelephonyServiceException;
	public void setCallProperty(CallId callId, String s1, String s2) throws TelephonyServiceException;
	public void setParticipantProperty(CallId callId, String s1, String s2, String s3) throws TelephonyServiceException;
	public void setParticipantsProperty(CallId callId, List list, String s1, String s2) throws TelephonyServiceException;
	public void muteCall(CallId callId) throws TelephonyServiceException;
	public void unmuteCall(CallId callId) throws TelephonyServiceException;
	/**
	 * alternateCall names the call to switch to first and the call to hold second, and
	 * getMergeableCalls is asked with the same activeId that mergeCalls then takes first.
	 */
	public void alternateCall(CallId alternateId, CallId holdId) throws TelephonyServiceException;
	public List<CallId> getMergeableCalls(CallId activeId) throws TelephonyServiceException;
	public void mergeCalls(CallId activeId, CallId newId) throws TelephonyServiceException;
	/**
	 * transferCall names an established call by CallId, while redirectIncomingCall names an
	 * unanswered one by its key string.
	 */
	public void transferCall(CallId source, Address target) throws TelephonyServiceException;
	public void redirectIncomingCall(String source, Address target) throws TelephonyServiceException;
	public void setPreferredEndpoint(EndpointDescriptor endpoint, EndpointDescriptor remote, boolean audioOut) throws TelephonyServiceException;
	public List getEndpoints() throws TelephonyServiceException;
	/**
	 * Takes and returns typed EndpointDescriptor lists, unlike the raw lists of getEndpoints and
	 * saveEndpoints.
	 */
	public List<EndpointDescriptor> getObsoleteEndpoints(List<EndpointDescriptor> endpoints) throws TelephonyServiceException;
	public void saveEndpoints(List endpoints) throws TelephonyServiceException;
	public void requestProviderProperties(String s) throws TelephonyServiceException;
	/**
	 * Maps an incoming call's key to the CallId the other operations take.
	 */
	public CallId getCallId(String callKey) throws TelephonyServiceException;
	public int getMaximumUsers() throws TelephonyServiceException;
	public String getServiceVersion() throws TelephonyServiceException;
	public Object executeCommand(String callKey, Object obj, CallId callId, String cmd) throws TelephonyServiceException;
	public void playAudioFile(String filePath) throws TelephonyServiceException;

	// Asked by the SIP provider of its fellow providers.
	public Properties getSoftphoneConfiguration(String communityId);
	/**
	 * The handlers receive a cid and untyped data, or an alias with phone settings for
	 * registration changes, and each reports its outcome as a boolean.
	 */
	public boolean handleAlerting(String cid, Object data);
	public boolean handleEvent(String cid, Object data);
	public boolean handleMessage(String cid, Object data);
	public boolean handleRegistered(String alias, Properties phoneSettings);
	public boolean handleUnregistered(String alias, Properties phoneSettings);
	/**
	 * getLocalHostAddress and getProperties are asked per community id, like
	 * getSoftphoneConfiguration.
	 */
	public String getLocalHostAddress(String communityId);
	public Properties getProperties(String communityId);
}
