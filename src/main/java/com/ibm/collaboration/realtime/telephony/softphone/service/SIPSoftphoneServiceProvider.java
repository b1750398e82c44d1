package com.ibm.collaboration.realtime.telephony.softphone.service;

import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.CallRecordingOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.device.MediaPlayer;
import com.ibm.collaboration.realtime.telephony.device.PhoneDeviceController;
import com.ibm.collaboration.realtime.telephony.device.VideoChatDeviceController;
import com.ibm.collaboration.realtime.telephony.device.VoiceChatDeviceController;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.CallEventFactory;
import com.ibm.collaboration.realtime.telephony.event.CallPropertiesEvent;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.event.ParticipantAddedEvent;
import com.ibm.collaboration.realtime.telephony.event.ServiceErrorEvent;
import com.ibm.collaboration.realtime.telephony.exception.ExceptionThrower;
import com.ibm.collaboration.realtime.telephony.exception.InvalidParameterException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyRuntimeException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.exception.UnsupportedCapabilityException;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.internal.media.MediaEventManagerInternal;
import com.ibm.collaboration.realtime.telephony.internal.service.AbstractCallServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.SoftphoneException;
import com.ibm.collaboration.realtime.telephony.softphone.media.MediaException;
import com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences;
import com.ibm.collaboration.realtime.telephony.softphone.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.softphone.util.LoggingUtil;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Canvas;
import org.osgi.framework.Bundle;

/**
 * Implementation of the softphone service provider. The delegate to which calls are made is
 * SoftphoneServiceAdapter.
 * 
 */
public class SIPSoftphoneServiceProvider extends AbstractCallServiceProvider implements SoftphoneServiceProvider
{
	private static final String CNAME = SIPSoftphoneServiceProvider.class.getName();
	private static final Logger LOGGER = Activator.LOGGER;

	protected static final String PROPERTY_CALL_ID = "call.id";
	protected static final String PROPERTY_CALL_MEDIA = "call.media";
	protected static final String PROPERTY_CALL_READY = "call.ready";
	protected static final String PROPERTY_CALL_PARTICIPANTS = "call.participants";
	protected static final String PROPERTY_CALL_LISTENER_PROXY = "call.listener.proxy";
	protected static final String PROPERTY_CALL_VIDEO_STATE = "call.video.state";
	protected static final String PROPERTY_CALL_DEVICE_CONTROLLER = "call.device.controller";
	public static final String PROPERTY_CALL_NEGOTIATED_MEDIA = "call.negotiated.media";
	public static final String PROPERTY_CALL_VIDEO_RESOLUTION = "call.video.resolution";
	public static final String PROPERTY_PARTICIPANT_AUDIO_SOURCE = "participant.audio.source";
	public static final String PROPERTY_PARTICIPANT_VIDEO_SOURCE = "participant.video.source";
	/**
	 * Bit flags: MEDIA_AUDIO_VIDEO is MEDIA_AUDIO | MEDIA_VIDEO, that is 0x01 | 0x02 = 0x03.
	 */
	public static final int MEDIA_AUDIO = 0x01;
	public static final int MEDIA_VIDEO = 0x02;
	public static final int MEDIA_AUDIO_VIDEO = 0x03;

	/**
	 * Maps each call id string to its CallId, whose provider data is that call's Properties bag.
	 * Membership here is all isValid checks. Entries come from startCall and handleAlerting and
	 * leave when "callTerminated" is dispatched or on destroy.
	 */
	Map<String, CallId> callIds = null;
	SoftphoneServiceAdapter serviceAdapter = null;
	/**
	 * Keyed by the endpoint's SIP user name (see addEndpoint).
	 */
	Map<String, EndpointDescriptor> endpoints = null;
	ExecutorService executor = null;

	/**
	 * Reported as supported for every known call without further checks.
	 */
	private static final List<String> DEFAULT_CAPABILITIES = Arrays.asList(new String[] { "alternateCall", "telephony",
			"connectIncomingCall", "getEndpoints", "pauseCall", "redirectIncomingCall", "addParticipant",
			"rejectIncomingCall", "leaveCall", "acceptIncomingCall", "getParticipantProperty",
			"getParticipantVolume", "muteParticipant", "setCallProperty", "setParticipantProperty",
			"incomingCallTimeout" });

	public SIPSoftphoneServiceProvider()
	{
		super();

		// Hashtable rejects null keys and values.
		this.callIds = new Hashtable<String, CallId>(2);
		this.serviceAdapter = new SoftphoneServiceAdapter(this);
		this.endpoints = new Hashtable<String, EndpointDescriptor>(1);
		// A single thread, so adapter disconnect, pause and resume run one at a time in the order
		// they were submitted.
		this.executor = Executors.newSingleThreadExecutor();

		return;
	}

	public VoiceChatDeviceController getVoiceChatDeviceController() throws TelephonyServiceException
	{
		return getAudioVideoDeviceController();
	}

	public void setAudioPort(String port) throws TelephonyServiceException
	{
		throw new UnsupportedCapabilityException(Errors.unsupported_capability);
	}

	public int getMaximumVideoUsers() throws TelephonyServiceException
	{
		return Preferences.getPreferences().getInt("maximum.users.video");
	}

	public VideoChatDeviceController getVideoChatDeviceController() throws TelephonyServiceException
	{
		// isCapabilitySupported relies on this throwing to report video as unsupported.
		if (serviceAdapter.getDeviceController().hasVideo() == false)
			throw new UnsupportedCapabilityException(Errors.unsupported_capability);

		return serviceAdapter.getDeviceController();
	}

	public AudioVideoDeviceController getAudioVideoDeviceController() throws TelephonyServiceException
	{
		if (serviceAdapter.getDeviceController().hasAudio() == false)
			throw new UnsupportedCapabilityException(Errors.unsupported_capability);

		return serviceAdapter.getDeviceController();
	}

	public AudioVideoDeviceController getAudioVideoDeviceController(CallId callId) throws TelephonyServiceException
	{
		AudioVideoDeviceController deviceController = getAudioVideoDeviceController();

		// A registered call gets one per-call controller, created once and cached in its property
		// bag. An unknown non-null id gets a new, uncached controller on each call, and a null id
		// gets the shared one. Audio is required in every case, because the first line throws
		// without it.
		if (isValid(callId)) {
			Properties callProperties = (Properties) callId.getProviderData();

			// check to see if a device controller is already in the call's properties
			deviceController = (AudioVideoDeviceController) callProperties.get(PROPERTY_CALL_DEVICE_CONTROLLER);

			if (deviceController == null) {
				deviceController = new SoftphoneCallDeviceController(callId, serviceAdapter.getDeviceController());
				callProperties.put(PROPERTY_CALL_DEVICE_CONTROLLER, deviceController);
			}
		} else if (callId != null) {
			deviceController = new SoftphoneCallDeviceController(callId, serviceAdapter.getDeviceController());
		}

		return deviceController;
	}

	public MediaPlayer getVideoPlayer(CallId cid) throws TelephonyServiceException
	{
		throw new UnsupportedCapabilityException(Errors.unsupported_capability);
	}

	public List getVideoRecordingFileTypes() throws TelephonyServiceException
	{
		throw new UnsupportedCapabilityException(Errors.unsupported_capability);
	}

	public void muteParticipantAudio(CallId cid, String pid) throws TelephonyServiceException
	{
		CallEvent event = null;

		if (isValid(cid)) {
			// checkParticipant adds the pid to the call's participants if it is missing, so an
			// unknown pid shows up in getParticipants afterwards.
			checkParticipant(cid, pid);
			// Audio mute events go straight to dispatchEvent, not through the video state check.
			// The microphone is muted for the whole call whichever pid is named. The pid only
			// chooses between the self-mute and "ByModerator" event types.
			event = CallEventFactory.getInstance().createCallEvent();
			event.setParticipantId(pid);
			event.setCallId(cid.getId());

			((SoftphoneDeviceController) getVoiceChatDeviceController()).muteMicrophone(cid.getId());

			// dispatch mute event
			if (isLocalParticipantId(pid))
				event.setEventType("participantMuted");
			else
				event.setEventType("participantMutedByModerator");
			dispatchEvent(event);
		} // end if
	}

	public void muteParticipantVideo(CallId cid, String pid) throws TelephonyServiceException
	{

		if (isValid(cid)) {
			// Video mute events go through dispatchCallEvent. They are dropped unless the call has
			// a video state, and when sent they become the new video state.
			checkParticipant(cid, pid);

			((SoftphoneDeviceController) getVoiceChatDeviceController()).muteVideo(cid.getId());

			// dispatch mute event
			if (isLocalParticipantId(pid))
				dispatchCallEvent("participantVideoMuted", cid.getId(), pid);
			else
				dispatchCallEvent("participantVideoMutedByModerator", cid.getId(), pid);
		} // end if

		return;
	}

	public void setVideoPort(String port) throws TelephonyServiceException
	{
		throw new UnsupportedCapabilityException(Errors.unsupported_capability);
	}

	public void startLocalVideo(CallId callId, Canvas uiControl) throws TelephonyServiceException
	{
		throw new UnsupportedCapabilityException(Errors.unsupported_capability);
	}

	public void startRemoteVideo(CallId callId, Canvas uiControl) throws TelephonyServiceException
	{
		throw new UnsupportedCapabilityException(Errors.unsupported_capability);
	}

	public void startVideo(CallId callId, Canvas mainCanvas, Canvas localCanvas) throws TelephonyServiceException
	{
		boolean rc = false;
		String msg = null;

		if (isValid(callId)) {
			try {
				// A handle of 0 means the canvas has no native widget. The adapter is called only
				// when both canvases are non-null, undisposed and have a handle; otherwise rc
				// stays false.
				boolean mainCanvasIsDisposed = mainCanvas == null || mainCanvas.isDisposed();
				long mainCanvasHandle = mainCanvas == null ? 0 : mainCanvas.handle;
				boolean localCanvasIsDisposed = localCanvas == null || localCanvas.isDisposed();
				long localCanvasHandle = localCanvas == null ? 0 : localCanvas.handle;
				// video is only started when both canvases are usable
				if (!mainCanvasIsDisposed && mainCanvasHandle != 0 && !localCanvasIsDisposed && localCanvasHandle != 0) {
					rc = serviceAdapter.startVideo(callId.getId(), mainCanvas, localCanvas);
				} //end if
				if (LOGGER.isLoggable(Level.FINE)) {
					msg = new StringBuffer().append("callId=").append(callId.getId()).append(" rc=").append(rc).append(" mainCanvas=")
							.append(mainCanvas).append(" mainCanvasDisposed=").append(mainCanvasIsDisposed).append(" mainCanvasHandle=")
							.append(mainCanvasHandle).append(" localCanvas=").append(localCanvas).append(" localCanvasDisposed=")
							.append(localCanvasIsDisposed).append(" localCanvasHandle=").append(localCanvasHandle).toString();
					LOGGER.logp(Level.FINE, CNAME, "startVideo", msg);
				} // end if
				// On failure, "callEndVideo" is sent before throwing; it always passes the video
				// state check, so listeners drop their video state.
				if (rc == false) {
					dispatchCallEvent("callEndVideo", callId.getId(), null);
					msg = NLS.bind(com.ibm.collaboration.realtime.telephony.softphone.strings.Errors.unable_start_video, callId.getId());
					throw new TelephonyServiceException(msg);
				} //end if
				// "callBeginVideo" reaches listeners only when the call has a video state (see
				// dispatchCallEvent).
				dispatchCallEvent("callBeginVideo", callId.getId(), null);
			} catch (SoftphoneException e) {
				msg = e.getMessage();
				LOGGER.logp(Level.WARNING, CNAME, "startVideo", msg, e);
				throw new TelephonyServiceException(e);
			} // end try
		} else { // end if
			// An unknown call raises no exception; it is only logged at FINE.
			if (LOGGER.isLoggable(Level.FINE)) {
				StringBuffer b = new StringBuffer();
				b.append("unable to start video for invalid callId=");
				if (callId != null) b.append(callId.getId());
				b.append(" callIds=").append(callIds);
				LOGGER.logp(Level.FINE, CNAME, "startVideo", b.toString());
			} // end if
		} // end if

		return;
	}

	public void stopLocalVideo(CallId callId) throws TelephonyServiceException
	{
		throw new UnsupportedCapabilityException(Errors.unsupported_capability);
	}

	public void stopRemoteVideo(CallId callId) throws TelephonyServiceException
	{
		throw new UnsupportedCapabilityException(Errors.unsupported_capability);
	}

	public void stopVideo(CallId callId) throws TelephonyServiceException
	{
		String msg = null;
		boolean rc = false;

		if (isValid(callId)) {
			try {
				if (LOGGER.isLoggable(Level.FINE)) {
					msg = new StringBuilder("stopping video callid=").append(callId.getId()).toString();
					LOGGER.logp(Level.FINE, CNAME, "stopVideo", msg);
				}
				rc = serviceAdapter.stopVideo(callId.getId());
				if (LOGGER.isLoggable(Level.FINE)) {
					msg = new StringBuffer().append("after stopping video callid=").append(callId.getId()).append(" rc=").append(rc).toString();
					LOGGER.logp(Level.FINE, CNAME, "stopVideo", msg);
				} // end if
				// "callEndVideo" is sent whatever the adapter returned.
				dispatchCallEvent("callEndVideo", callId.getId(), null);
			} catch (SoftphoneException e) {
				msg = e.getMessage();
				LOGGER.logp(Level.WARNING, CNAME, "stopVideo", msg, e);
				msg = NLS.bind(com.ibm.collaboration.realtime.telephony.softphone.strings.Errors.unable_stop_video, callId.getId());
				throw new TelephonyServiceException(msg);
			} // end try
		} else { // end if
			if (LOGGER.isLoggable(Level.FINE)) {
				StringBuffer b = new StringBuffer();
				b.append("unable to stop video for invalid callId=");
				if (callId != null) b.append(callId.getId());
				b.append(" callIds=").append(callIds);
				LOGGER.logp(Level.FINE, CNAME, "stopVideo", b.toString());
			} // end if
		} // end if

		return;
	}

	public void unmuteParticipantAudio(CallId cid, String pid) throws TelephonyServiceException
	{
		CallEvent event = null;

		if (isValid(cid)) {
			checkParticipant(cid, pid);
			event = CallEventFactory.getInstance().createCallEvent();
			event.setParticipantId(pid);
			event.setCallId(cid.getId());

			((SoftphoneDeviceController) getVoiceChatDeviceController()).unmuteMicrophone(cid.getId());

			// dispatch unmute event
			if (isLocalParticipantId(pid))
				event.setEventType("participantUnmuted");
			else
				event.setEventType("participantUnmutedByModerator");
			dispatchEvent(event);
		} // end if

		return;
	}

	public void unmuteParticipantVideo(CallId cid, String pid) throws TelephonyServiceException
	{
		if (isValid(cid)) {
			checkParticipant(cid, pid);

			((SoftphoneDeviceController) getVoiceChatDeviceController()).unmuteVideo(cid.getId());

			// dispatch unmute event
			if (isLocalParticipantId(pid))
				dispatchCallEvent("participantVideoUnmuted", cid.getId(), pid);
			else
				dispatchCallEvent("participantVideoUnmutedByModerator", cid.getId(), pid);
		} // end if

		return;
	}

	/**
	 * Utility method for finding and returning a Softphone service provider's phone configuration based on a community ID. The method iterates through
	 * all the other softphone providers and calls their corresponding getSoftphoneConfiguration() method.
	 * 
	 * @param communityId
	 *            - the community ID
	 * @return - a properties list of phone configuration settings
	 */
	public Properties getSoftphoneConfiguration(String communityId)
	{
		Properties props = null;
		SoftphoneServiceProvider provider = null;
		List providers = Activator.getDefault().getSoftphoneServiceProviders();

		// iterate through the list of providers and find the first one that can provide
		// configuration
		for (int i = 0; i < providers.size(); i++) {
			// This provider must be skipped. Its own getSoftphoneConfiguration delegates to the
			// others, so calling it here would recurse without end. The first non-null result
			// wins, in Activator list order. The handle* and lookup methods below skip themselves
			// for the same reason.
			provider = (SoftphoneServiceProvider) providers.get(i);

			// skip this provider
			if (provider == this) continue;

			props = provider.getSoftphoneConfiguration(communityId);

			if (props != null) break;
		} // end for

		return props;
	}

	/**
	 * Test if the specified CallId is valid. This check tests the CallId identifier
	 * against the list of recognized identifiers managed by the provider.
	 * 
	 * @param callId
	 *            - the CallId instance
	 * @return - an indication if the CallId is valid
	 */
	public boolean isValid(CallId callId)
	{
		boolean valid = false;

		if (callId != null) valid = isValid(callId.getId());

		return valid;
	}

	/** Test if the specified call identifier is valid. This check tests the identifier
	 * against the list of recognized identifiers managed by the provider.
	 * 
	 * @param cid
	 *            - the call identifier
	 * @return - an indication if the call identifier is valid
	 */
	public boolean isValid(String cid)
	{
		boolean valid = false;

		if (cid != null) valid = this.callIds.containsKey(cid);

		// Logs each unknown id at FINE, or every check at FINEST.
		if ((valid == false && LOGGER.isLoggable(Level.FINE)) || LOGGER.isLoggable(Level.FINEST))
			LOGGER.logp(Level.FINE, CNAME, "isValid", new StringBuilder("callId=").append(cid).append(" valid=").append(valid).append(" callIds=")
					.append(callIds).toString());

		return valid;
	}

	/**
	 * Tests if a call can be placed. A softphone configuration must exist for the community, and SIP parameters must be parsable from the
	 * addresses or from the expected conference addresses of the call options.
	 * 
	 * @param addresses
	 *            - the list of addresses to call
	 * @return - an indication if the softphone service provider can place a call
	 */
	public boolean isCallable(List addresses, CallOptions callOptions)
	{
		boolean rc = false;
		Properties p = null;
		String communityId = null;
		Properties phoneConfig = null;

		p = null;
		if (callOptions != null) p = callOptions.getProperties();
		communityId = null;
		if (p != null) communityId = p.getProperty("communityId");
		phoneConfig = getSoftphoneConfiguration(communityId);

		// The given addresses are tried first, then the "ExpectedConferenceAddresses" property.
		// Either way another provider must supply a configuration for the community, whose id may
		// be null when the options carry none.
		if (phoneConfig != null && addresses != null && parseSIPParams(addresses) != null) {
			rc = true;
		} else if (phoneConfig != null) {
			addresses = p != null ? (List) p.get("ExpectedConferenceAddresses") : null;
			rc = addresses != null && parseSIPParams(addresses) != null;
		} //end if

		return rc;
	}

	/**
	 * Handle a community login. The method iterates through the list of all softphone service providers and registers
	 * the phone configuration of each provider that has one for the community.
	 * @param communityId the community for which phone services are being registered
	 */
	public void handleCommunityLogin(String communityId)
	{
		List providers = Activator.getDefault().getSoftphoneServiceProviders();

		SoftphoneServiceProvider provider = null;
		Properties config = null;

		// Every provider in the list is asked, and each non-null configuration returned is
		// registered. handleCommunityLogout and handleTokenGenerated walk the list the same way.
		for (int i = 0; i < providers.size(); i++) {
			provider = (SoftphoneServiceProvider) providers.get(i);

			config = provider.getSoftphoneConfiguration(communityId);

			if (config != null) register(config);
		} // end for

		return;
	}

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.telephony.softphone.service.SoftphoneServiceProvider#handleCommunityLogout(java.lang.String)
	 */
	public void handleCommunityLogout(String communityId)
	{
		List providers = Activator.getDefault().getSoftphoneServiceProviders();

		SoftphoneServiceProvider provider = null;
		Properties props = null;

		for (int i = 0; i < providers.size(); i++) {
			provider = (SoftphoneServiceProvider) providers.get(i);

			props = provider.getSoftphoneConfiguration(communityId);

			if (props != null) unregister(props);
		} // end for

		return;
	}

	/**
	 * Handle event indicating incoming call alerting. The event is offered to the other softphone service providers.
	 * 
	 * @param cid
	 *            String identifying a unique for the associated event
	 * @param data
	 *            data associated with this event
	 * @return true if another provider handled the event
	 */
	public boolean handleAlerting(String cid, Object data)
	{
		boolean rc = false;
		SoftphoneServiceProvider provider = null;
		List providers = Activator.getDefault().getSoftphoneServiceProviders();

		for (int i = 0; i < providers.size(); i++) {
			provider = (SoftphoneServiceProvider) providers.get(i);

			// The first provider that returns true ends the search. false means no other provider
			// claimed the alert.
			if (provider == this)
				continue; // skip this provider
			else if (provider.handleAlerting(cid, data)) {
				rc = true;
				break;
			} // end if
		} // end for

		return rc;
	}

	/**
	 * Handle an event. The event is offered to the other softphone service providers.
	 * 
	 * @param cid
	 *            String identifying a unique for the associated event
	 * @param data
	 *            data associated with the event.
	 * @return true if another provider handled the event
	 */
	public boolean handleEvent(String cid, Object data)
	{
		boolean rc = false;
		SoftphoneServiceProvider provider = null;
		List providers = Activator.getDefault().getSoftphoneServiceProviders();

		for (int i = 0; i < providers.size(); i++) {
			provider = (SoftphoneServiceProvider) providers.get(i);

			if (provider == this)
				continue; // skip this provider
			else if (provider.handleEvent(cid, data)) {
				rc = true;
				break;
			} // end if
		} // end for

		return rc;
	}

	/**
	 * Handle a message. The message is offered to the other softphone service providers.
	 * 
	 * @param cid
	 *            String identifying a unique for the associated message
	 * @param data
	 *            Data associated with this message
	 * @return true if another provider handled the message
	 */
	public boolean handleMessage(String cid, Object data)
	{
		boolean rc = false;
		SoftphoneServiceProvider provider = null;
		List providers = Activator.getDefault().getSoftphoneServiceProviders();

		for (int i = 0; i < providers.size(); i++) {
			provider = (SoftphoneServiceProvider) providers.get(i);

			if (provider == this)
				continue; // skip this provider
			else if (provider.handleMessage(cid, data)) {
				rc = true;
				break;
			} // end if
		} // end for

		return rc;
	}

	/**
	 * Handle a completed registration. The notification is offered to the other softphone service providers.
	 * 
	 * @param alias
	 *            the community identifier
	 * @param phoneSettings
	 *            the associated phone settings
	 * @return true if another provider handled the notification
	 */
	public boolean handleRegistered(String alias, Properties phoneSettings)
	{
		boolean rc = false;
		SoftphoneServiceProvider provider = null;
		List providers = Activator.getDefault().getSoftphoneServiceProviders();

		for (int i = 0; i < providers.size(); i++) {
			provider = (SoftphoneServiceProvider) providers.get(i);

			if (provider == this)
				continue; // skip this provider
			else if (provider.handleRegistered(alias, phoneSettings)) {
				rc = true;
				break;
			} // end if
		} // end for

		return rc;
	}

	/**
	 * Handle a completed unregistration. The notification is offered to the other softphone service providers.
	 * 
	 * @param alias
	 *            the community identifier
	 * @param phoneSettings
	 *            the associated phone settings
	 * @return true if another provider handled the notification
	 */
	public boolean handleUnregistered(String alias, Properties phoneSettings)
	{
		boolean rc = false;
		SoftphoneServiceProvider provider = null;
		List providers = Activator.getDefault().getSoftphoneServiceProviders();

		for (int i = 0; i < providers.size(); i++) {
			provider = (SoftphoneServiceProvider) providers.get(i);

			if (provider == this)
				continue; // skip this provider
			else if (provider.handleUnregistered(alias, phoneSettings)) {
				rc = true;
				break;
			} // end if
		} // end for

		return rc;
	}

	/**
	 * Get the type service provided by this ServiceProvider.
	 * 
	 * @see com.ibm.collaboration.realtime.telephony.softphone.service.SoftphoneServiceProvider#getServiceType
	 */
	public String getServiceType()
	{
		return CallServiceProvider.SERVICE_TYPE;
	}

	/**
	 * Get the local host address from the first other softphone service provider that can give one.
	 */
	public String getLocalHostAddress(String communityId)
	{
		String ipAddr = null;
		SoftphoneServiceProvider provider = null;
		List providers = Activator.getDefault().getSoftphoneServiceProviders();

		for (int i = 0; i < providers.size(); i++) {
			provider = (SoftphoneServiceProvider) providers.get(i);

			if (provider == this)
				continue; // skip this provider
			else {
				ipAddr = provider.getLocalHostAddress(communityId);
				if (ipAddr != null) break;
			} // end if
		} // end for

		return ipAddr;
	}

	/**
	 * Get the property settings used by this provider.
	 * 
	 * @return properties containing the phone configuration
	 */
	public Properties getProperties(String communityId)
	{
		Properties props = null;

		// With a community id, the first other provider returning properties wins.
		if (communityId != null) {
			SoftphoneServiceProvider provider = null;
			List providers = Activator.getDefault().getSoftphoneServiceProviders();

			for (int i = 0; i < providers.size(); i++) {
				provider = (SoftphoneServiceProvider) providers.get(i);

				if (provider == this)
					continue; // skip this provider
				else {
					props = provider.getProperties(communityId);
					if (props != null) break;
				} // end if
			} // end for
		} else {
			// With no community id, the community of the adapter's first configuration is used and
			// its Preferences properties are returned. With no configurations the result is null.
			List configs = this.serviceAdapter.getConfigs();
			for (int i = 0; i < configs.size(); i++) {
				props = (Properties) configs.get(i);
				String communityId_ = props.getProperty("community.id");
				props = Preferences.getPreferences().getProperties(communityId_);
				break;
			} // end for
		} //end if

		return props;
	}

	/**
	 * Pause all softphone calls except the specified excluded call id and calls with a call listener proxy.
	 */
	public void pauseOtherSoftphoneCalls(String excludedCallId)
	{
		try {
			// The keys are copied to an array, so the loop walks a fixed snapshot of callIds. An
			// id removed in the meantime makes get return null. The resulting exception ends the
			// loop, leaving the remaining calls unpaused, and is logged at FINER.
			Object[] cids = this.callIds.keySet().toArray();
			CallId cid = null;
			for (int i = 0; i < cids.length; i++) {
				// Calls with a listener proxy are never paused here.
				cid = this.callIds.get(cids[i]);
				// do not pause calls with associated call listener proxy
				if (getCallListenerProxy(cid.getId()) != null) continue;

				if (cid.getId().equals(excludedCallId) == false) pauseCall(cid);
			} // end for
		} catch (Throwable e) { // end try
			LOGGER.logp(Level.FINER, CNAME, "pauseOtherSofpthoneCalls", e.toString(), e);
		} // end try

		return;
	}

	public void handleTokenGenerated(String communityId, String token)
	{
		List providers = Activator.getDefault().getSoftphoneServiceProviders();

		SoftphoneServiceProvider provider = null;
		Properties config = null;

		for (int i = 0; i < providers.size(); i++) {
			provider = (SoftphoneServiceProvider) providers.get(i);

			config = provider.getSoftphoneConfiguration(communityId);

			if (config != null) updateRegistration(config, token);
		} // end for

		return;
	}

	public void initialize() throws TelephonyServiceException
	{
	}

	/**
	 * Destroys the provider service.
	 * 
	 * @exception TelephonyServiceException
	 *                if any error occurs within this provider service.
	 */
	public void destroy() throws TelephonyServiceException
	{
		if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "destroy", new StringBuilder("callIds=").append(this.callIds).toString());

		// An adapter failure is only logged; the ids and listeners are cleared anyway, after which
		// every earlier call fails isValid.
		try {
			this.serviceAdapter.destroy();
		} catch (Throwable e) { // end try
			LOGGER.logp(Level.FINE, CNAME, "destroy", e.getMessage(), e);
		} // end try
		this.callIds.clear();
		this._listenerManager.removeAllListeners();

		return;
	}

	/**
	 * Starts a call to the specified addresses. If successful, the CallId of the call is returned.
	 * 
	 * @param addresses
	 *            - the addresses to start a call with
	 * @param callOptions
	 *            - the options related to the call start
	 * @return - the CallId instance
	 * @exception TelephonyServiceException
	 *                if the provider is unable to fulfill the request due to an underlying service or communication exception.
	 */
	@Override
	public CallId startCall(List addresses, CallOptions callOptions) throws TelephonyServiceException
	{
		if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "startCall",
				new StringBuffer().append("addresses=").append(addresses).append(" options=").append(callOptions).toString());
		CallId cid = null;
		Properties p = callOptions.getProperties();

		// Options without properties get an empty bag, so the CallId always has provider data.
		// callOptions itself must not be null.
		if (p == null) p = new Properties();
		String[] sipParams = parseSIPParams(addresses);
		if (sipParams == null) {
			sipParams = parseSIPParams((List) p.get("ExpectedConferenceAddresses"));
		} //end if
		if (sipParams != null) {
			// With a "placeId" the call is registered under that id before connect. Events the
			// adapter raises during connect then already find a valid id and its participants.
			String cid_ = p.getProperty("placeId");
			try {
				if (cid_ != null) {
					cid = new CallId(cid_, p);
					this.callIds.put(cid_, cid);
					addParticipants(cid, addresses);
				} //end if
				// connect may return an id other than placeId. The call is then registered a
				// second time under the returned id, sharing the same property bag, and
				// participantAdded events are sent again for that id.
				cid_ = this.serviceAdapter.connect(cid_, sipParams[0], sipParams[1], sipParams[2]);
				if (this.callIds.containsKey(cid_) == false) {
					cid = new CallId(cid_, p);
					this.callIds.put(cid_, cid);
					addParticipants(cid, addresses);
				} //end if
			} catch (Throwable e) { // end try
				// Any failure removes the entry for the id held in cid_ at that moment: the
				// placeId if connect threw, the returned id after that. It is reported as an
				// unknown service error.
				if (cid_ != null) this.callIds.remove(cid_);
				LOGGER.logp(Level.FINE, CNAME, "startCall", e.getMessage(), e);
				throw new TelephonyServiceException(Errors.unknown_service_error, e);
			} // end try
		} // end if
		if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "startCall",
				new StringBuffer().append("addresses=").append(addresses).append(" options=").append(callOptions).toString());

		// Null when no SIP parameters could be derived from the addresses or from
		// ExpectedConferenceAddresses; no call was started then.
		return cid;
	}

	/**
	 * leaveCall has the effect of ending the call, releasing local and remote resources.
	 * 
	 * @param cid
	 *            CallId instance representing the most recent call.
	 * @exception TelephonyServiceException
	 *                if the call has ended or if an underlying service or communication errror occurs.
	 */
	public void leaveCall(CallId cid) throws TelephonyServiceException
	{
		endCall(cid);

		return;
	}

	/**
	 * endCall has the effect of ending the call, releasing local and remote resources.
	 * 
	 * @param cid
	 *            CallId instance representing the most recent call.
	 * @exception TelephonyServiceException
	 *                if the call has ended or if an underlying service or communication errror occurs.
	 */
	public void endCall(CallId cid) throws TelephonyServiceException
	{
		CallEvent event = null;

		if (isValid(cid)) {
			if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "endCall", new StringBuilder("callId=").append(cid.getId()).toString());
			final String cid_ = cid.getId();
			// disconnect runs on the single-thread executor, so it is serialized with queued pause
			// and resume requests for every call. endCall returns before the adapter finishes, and
			// a failure there is only logged at FINE.
			executor.submit(new Runnable() {
				public void run()
				{
					try {
						serviceAdapter.disconnect(cid_);
					} catch (Throwable e) { // end try
						LOGGER.logp(Level.FINE, CNAME, "endCall", e.getMessage(), e);
					} // end try
					return;
				} // end run
			});

			// "callTerminated" is dispatched at once, however disconnect ends. Dispatching it
			// removes the id from callIds. A handleDisconnected that follows then finds no call
			// and sends no participantDisconnected or callEnding events.
			event = CallEventFactory.getInstance().createCallEvent();
			event.setEventType("callTerminated");
			event.setCallId(cid_);

			dispatchEvent(event);
		} else { // end if
			if (LOGGER.isLoggable(Level.FINE)) {
				if (cid == null)
					LOGGER.logp(Level.FINE, CNAME, "endCall", "cid is null");
				else
					LOGGER.logp(Level.FINE, CNAME, "endCall", new StringBuffer().append("invalid cid=").append(cid.getId()).toString());
			} //end if
		} //end if

		return;
	}

	@Override
	public void broadcastSupportedCapabilities(CallId cid) throws TelephonyServiceException
	{
		super.broadcastSupportedCapabilities(cid);

		return;
	}

	public Set<String> getSupportedCapabilities(CallId cid) throws TelephonyServiceException
	{
		Set<String> list = null;

		// A null or unknown call has no capabilities. A known call gets every default plus each
		// extra one that isCapabilitySupported accepts for that call.
		if (isValid(cid)) {
			list = new HashSet<String>();
			list.addAll(DEFAULT_CAPABILITIES);
			String[] capabilities = new String[] { "audio", "audioDeviceControl", "avDeviceControl", "phoneDeviceControl",
					"setParticipantVolume", "recordAudio", "recordLocalStream", "sipUri", "muteParticipantAudio",
					"muteParticipantVideo", "video", "videoDeviceControl", "videoRequiresActiveCall", "dtmfEvent" };
			for (int i = 0; i < capabilities.length; i++) {
				if (isCapabilitySupported(capabilities[i], cid))
					list.add(capabilities[i]);
				else
					list.remove(capabilities[i]);
			} // end for
		} else { // end if
			list = new HashSet<String>(0);
		} // end if
		return list;
	}

	public boolean isCapabilitySupported(String capability)
	{
		boolean rc = false;
		try {
			// Passes no call, so "dtmfEvent" is always false through this method, and any
			// exception counts as unsupported.
			rc = isCapabilitySupported(capability, null);
		} catch (Throwable e) { // end try
			LOGGER.logp(Level.FINE, CNAME, "isCapabiiltySupported", e.getMessage(), e);
		} // end try
		return rc;
	}

	public boolean isCapabilitySupported(String capability, CallId cid) throws TelephonyServiceException
	{
		boolean rc = false;

		if (DEFAULT_CAPABILITIES.contains(capability) == true)
			rc = true;
		else if ("audio".equals(capability) || "audioDeviceControl".equals(capability)
				|| "avDeviceControl".equals(capability)
				|| "phoneDeviceControl".equals(capability)) {
			try {
				rc = getVoiceChatDeviceController() != null;
			} catch (Throwable e) { // end try
				LOGGER.logp(Level.FINE, CNAME, "isCapabiiltySupported", e.getMessage(), e);
			} // end try
		} else if ("setParticipantVolume".equals(capability)) {
			try {
				// Needs an audio controller that reports "microphoneVolume".
				rc = getAudioVideoDeviceController() != null ? getAudioVideoDeviceController().isCapabilitySupported("microphoneVolume") : false;
			} catch (Throwable e) { // end try
				LOGGER.logp(Level.FINE, CNAME, "isCapabiiltySupported", e.getMessage(), e);
			} // end try
		} else if ("recordAudio".equals(capability) || "recordLocalStream".equals(capability)) {
			rc = Preferences.getPreferences().getBoolean("audio.recording.enabled");
		} else if ("sipUri".equals(capability)) {
			rc = Preferences.getPreferences().getBoolean("sip.enabled");
		} else if ("muteParticipantAudio".equals(capability)
				|| "muteParticipantVideo".equals(capability)) {
			rc = true;

		} else if ("video".equals(capability) || "videoDeviceControl".equals(capability)
				|| "videoRequiresActiveCall".equals(capability)) {
			try {
				rc = getVideoChatDeviceController() != null;
			} catch (Throwable e) { // end try
				LOGGER.logp(Level.FINE, CNAME, "isCapabiiltySupported", e.getMessage(), e);
			} // end try
		} else if ("dtmfEvent".equals(capability)) {
			try {
				// DTMF support is decided per call by the adapter and is false for unknown calls.
				rc = isValid(cid) ? this.serviceAdapter.hasDTMF(cid.getId()) : false;
			} catch (Throwable e) { // end try
				LOGGER.logp(Level.FINE, CNAME, "isCapabiiltySupported", e.getMessage(), e);
			} // end try
		} // end if

		return rc;
	}

	public double getParticipantVolume(CallId cid, String pid) throws TelephonyServiceException
	{
		// -1 means the call is unknown. Only the local participant has a volume, the microphone's;
		// any other pid throws unknown_participant.
		double volume = -1;

		if (isValid(cid)) {
			checkParticipant(cid, pid);
			if (isLocalParticipantId(pid))
				volume = getVoiceChatDeviceController().getMicrophoneVolume();
			else
				ExceptionThrower.throwServiceException(new TelephonyServiceException(Errors.unknown_participant));
		} // end if

		return volume;
	}

	/** setParticipantVolume from the call's associated ParticipantId.
	 * 
	 * @param cid
	 *            The call identifier.
	 * @param pid
	 *            The participant identifier.
	 * @param volume
	 *            The value to be set as the volume for the specified ParticipantId. The value 0.0 is the minimum voulme; 1.0, is the maximum volume. All
	 *            values in between are linear relative to this range.
	 */
	public void setParticipantVolume(CallId cid, String pid, double volume) throws TelephonyServiceException
	{
		// Does nothing at all when the call is unknown or volume control is unsupported.
		if (isValid(cid) && isCapabilitySupported("setParticipantVolume") == true) {
			checkParticipant(cid, pid);
			if (isLocalParticipantId(pid))
				getVoiceChatDeviceController().setMicrophoneVolume(volume);
			else
				ExceptionThrower.throwServiceException(new TelephonyServiceException(Errors.unknown_participant));
		} // end if

		return;
	}

	public void muteParticipant(CallId cid, String pid) throws TelephonyServiceException
	{
		// Muting a participant means muting its audio only.
		muteParticipantAudio(cid, pid);
		return;
	}

	public void unmuteParticipant(CallId cid, String pid) throws TelephonyServiceException
	{
		unmuteParticipantAudio(cid, pid);
		return;
	}

	// sends each digit as a DTMF tone
	public void sendDtmfDigits(CallId cid, String digits) throws TelephonyServiceException
	{
		if (isValid(cid)) {
			// One sendDTMF per character, in order; for example "12#" makes three calls. Nothing
			// is sent for an unknown call.
			char[] chars = digits.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				this.serviceAdapter.sendDTMF(cid.getId(), (chars[i]));
			} // end for
		} //end if

		return;
	}

	public void sendDtmfEvent(CallId cid, int event) throws TelephonyServiceException
	{
		if (isValid(cid))
			this.serviceAdapter.sendDTMF(cid.getId(), event);

		return;
	}

	/** Returns the PhoneDeviceController instance that coordinates audio and video
	 * devices and settings on the device.
	 */
	public PhoneDeviceController getPhoneDeviceController() throws TelephonyServiceException
	{
		return serviceAdapter.getDeviceController();
	}

	public MediaPlayer getAudioPlayer(CallId cid) throws TelephonyServiceException
	{
		return (MediaPlayer) getVoiceChatDeviceController();
	}

	/* ENDPOINT SUPPORT */

	public List getEndpoints() throws TelephonyServiceException
	{
		// A copy of the current endpoints; later adds and removes do not show in it.
		return Arrays.asList(this.endpoints.values().toArray());
	}

	/** getObsoleteEndpoints implementation for SIP.
	 * 
	 * No obsolete endpoint descriptor data is provided.
	 */
	public List<EndpointDescriptor> getObsoleteEndpoints(List<EndpointDescriptor> endpoints) throws TelephonyServiceException
	{
		// Returns null, not an empty list.
		return null;
	}

	/* END ENDPOINT SUPPORT */

	public void pauseCall(CallId cid) throws TelephonyServiceException
	{
		String pid = null;
		CallEvent event = null;

		if (isValid(cid)) {
			final String cid_ = cid.getId();
			// The pause is queued on the executor. The events and the sound below follow at once,
			// without waiting for the adapter's result.
			executor.submit(new Runnable() {
				public void run()
				{
					try {
						serviceAdapter.pause(cid_, true);
					} catch (Throwable e) { // end try
						LOGGER.logp(Level.FINE, CNAME, "pauseCall", e.getMessage(), e);
					} // end try
					return;
				} // end run
			});

			// May be null when the local user is not a participant of the call.
			pid = getLocalParticipantId(cid_);
			event = CallEventFactory.getInstance().createCallEvent();
			event.setEventType("participantPaused");
			event.setParticipantId(pid);
			event.setCallId(cid_);
			dispatchEvent(event);

			event = CallEventFactory.getInstance().createCallEvent();
			event.setEventType("callPaused");
			event.setCallId(cid_);

			dispatchEvent(event);

			// play pause call sounds if configured
			String pathname = this.serviceAdapter.getDeviceController().getPauseCallSound();
			if (pathname != null) this.serviceAdapter.getDeviceController().play(pathname);
		} //end if

		return;
	}

	public void resumeCall(CallId cid) throws TelephonyServiceException
	{
		if (isValid(cid)) {
			final String cid_ = cid.getId();
			executor.submit(new Runnable() {
				public void run()
				{
					try {
						serviceAdapter.pause(cid_, false);
					} catch (Throwable e) { // end try
						LOGGER.logp(Level.FINE, CNAME, "resumeCall", e.getMessage(), e);
					} // end try
					return;
				} // end run
			});

			final String pid = getLocalParticipantId(cid_);
			CallEvent event = CallEventFactory.getInstance().createCallEvent();
			event.setEventType("participantResumed");
			event.setParticipantId(pid);
			event.setCallId(cid_);
			dispatchEvent(event);

			event = CallEventFactory.getInstance().createCallEvent();
			event.setEventType("callResumed");
			event.setCallId(cid_);

			dispatchEvent(event);

			// play resume call sounds if configured
			String pathname = this.serviceAdapter.getDeviceController().getResumeCallSound();
			if (pathname != null) this.serviceAdapter.getDeviceController().play(pathname);
		} //end if

		return;
	}

	public void addModerator(CallId cid, String pid) throws TelephonyServiceException
	{
		throw new UnsupportedCapabilityException(Errors.unsupported_capability);
	}

	public void removeModerator(CallId cid, String pid) throws TelephonyServiceException
	{
		throw new UnsupportedCapabilityException(Errors.unsupported_capability);
	}

	/** Accepts an incoming call for the specified call identifier.
	 * 
	 * @param incomingCallId
	 *            The call identifier.
	 * @return The CallId of the call, or null if the call is unknown.
	 * @exception TelephonyServiceException
	 *                if the connection could not be established.
	 */
	@Override
	public CallId acceptIncomingCall(String incomingCallId) throws TelephonyServiceException
	{
		CallId incomingCid = getCallId(incomingCallId);

		// An unknown id returns null without answering and without an exception.
		if (incomingCid != null) {
			try {
				this.serviceAdapter.answer(incomingCallId);
			} catch (Throwable e) { // end try
				LOGGER.logp(Level.WARNING, CNAME, "acceptIncomingCall", e.getMessage(), e);
				throw new TelephonyServiceException(e);
			} // end try
		} // end if
		if (LOGGER.isLoggable(Level.FINE))
			LOGGER.logp(Level.FINE, CNAME, "acceptIncomingCall",
					new StringBuffer().append("callId=").append(incomingCallId).append(" cid=").append(incomingCid).toString());

		return incomingCid;
	}

	/** Connects the specified incoming call.
	 * 
	 * @param cid
	 *            The call identifier.
	 * @param callOptions
	 *            The options to be used for this connection.
	 * @exception TelephonyServiceException
	 *                if the connection could not be established.
	 */
	public void connectCall(CallId cid, CallOptions callOptions) throws TelephonyServiceException
	{
		connectIncomingCall(cid.getId(), callOptions);
	}

	/** Connects an incoming call. The call options' properties are added to the call's properties, the call is
	 * accepted and the caller is added as a participant.
	 * 
	 * @param incomingCallId
	 *            The call identifier.
	 * @param callOptions
	 *            The options to be used for this connection.
	 * @return The connected call's CallId
	 * @exception TelephonyServiceException
	 *                if the connection could not be established.
	 */
	@Override
	public CallId connectIncomingCall(String incomingCallId, CallOptions callOptions) throws TelephonyServiceException
	{
		CallId cid = getCallId(incomingCallId);
		Properties props = null;
		IncomingCallEvent event = null;

		if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "connectIncomingCall",
				new StringBuffer().append("callId=").append(incomingCallId).append(" options=").append(callOptions).toString());
		if (cid != null) {
			try {
				props = (Properties) cid.getProviderData();
				// The option properties are merged into the call's bag before answering,
				// overwriting keys with the same name. The values are then in place when the
				// adapter reports the connection.
				if (callOptions.getProperties() != null) props.putAll(callOptions.getProperties());
				acceptIncomingCall(incomingCallId);
				event = (IncomingCallEvent) props.get("incomingCallEvent");
				if (event != null) {
					Address p = TelephonyCoreUtil.createAddress(TelephonyCoreUtil.createPerson(event.getAddressUri()));
					try {
						// Failing to add the caller is only logged; the call stays answered.
						addParticipants(cid, Arrays.asList(new Address[] { p }));
					} catch (Exception e) {
						LOGGER.logp(Level.WARNING, CNAME, "connectIncomingCall", e.getMessage(), e);
					} //end try
				} //end if
			} catch (Throwable e) { // end try
				LOGGER.logp(Level.WARNING, CNAME, "connectIncomingCall", e.getMessage(), e);
				throw new TelephonyServiceException(e);
			} // end try
		} // end if

		// Null for an unknown id, in which case nothing is answered.
		return cid;
	}

	public void rejectIncomingCall(String callId) throws TelephonyServiceException
	{
		CallId cid = getCallId(callId);

		if (cid != null) {
			if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "rejectIncomingCall", new StringBuilder("callId=").append(callId).toString());
			try {
				this.serviceAdapter.decline(callId);
				// Dispatching "callTerminated" removes the id, so a later accept or connect for it
				// returns null.
				CallEvent event = CallEventFactory.getInstance().createCallEvent();
				event.setEventType("callTerminated");
				event.setCallId(callId);
				dispatchEvent(event);
			} catch (Throwable e) { // end try
				LOGGER.logp(Level.WARNING, CNAME, "rejectIncomingCall", e.getMessage(), e);
				throw new TelephonyServiceException(e);
			} // end try
		} // end if

		return;
	}

	/** addParticipants allows one or more addresses to join an active call.
	 * 
	 * @param cid
	 *            The call identifier representing the active call.
	 * @param addresses
	 *            A list of addresses that identify resources.
	 * @exception TelephonyServiceException
	 *                if the call already ended or if an underlying service or communications errror occurs.
	 */
	public void addParticipants(CallId cid, List addresses) throws TelephonyServiceException
	{
		if (isValid(cid)) {
			for (int i = 0; i < addresses.size(); i++) {
				String participantId = null;
				Address address_ = null;
				ParticipantAddedEvent event = null;

				event = CallEventFactory.getInstance().createParticipantAddedEvent();
				address_ = (Address) addresses.get(i);
				participantId = address_.getParticipantId();
				event.setDisplayName(address_.getParticipantName());
				event.setEventType("participantAdded");
				event.setCallId(cid.getId());
				event.setParticipantId(participantId);
				event.setCommunityId(address_.getCommunityId());
				event.setAddressUri(address_.getAddressUri());

				dispatchEvent(event);
				setParticipantProperty(cid, participantId, "call.id", cid.getId());
			} // end for
		} //end if

		return;
	}

	public void removeParticipant(CallId cid, String pid) throws TelephonyServiceException
	{
		throw new UnsupportedCapabilityException(Errors.unsupported_capability);
	}

	public void removeParticipants(CallId cid, List pids) throws TelephonyServiceException
	{
		throw new UnsupportedCapabilityException(Errors.unsupported_capability);
	}

	/** setCallProperty sets a property of the call and dispatches a call properties event.
	 * The participants property cannot be set.
	 * 
	 * @param cid
	 *            The call identifier
	 * @param propName
	 *            The property name.
	 * @param propValue
	 *            The property value.
	 * @exception TelephonyServiceException
	 *                if the event cannot be dispatched.
	 */
	public void setCallProperty(CallId cid, String propName, String propValue) throws TelephonyServiceException
	{
		if (isValid(cid)) {
			// The participants key is excluded because it holds the nested per-participant
			// Properties, which a string value would replace. A null name or value is ignored.
			if (propName != null && propName.equals(PROPERTY_CALL_PARTICIPANTS) == false && propValue != null) {
				if (LOGGER.isLoggable(Level.FINEST))
					LOGGER.logp(Level.FINEST, CNAME, "setCallProperty", new StringBuffer().append("callId=").append(cid.getId()).append(" propName=")
							.append(propName).append(" propValue=").append(propValue).toString());
				Properties callProperties = (Properties) cid.getProviderData();
				callProperties.setProperty(propName, propValue);
				CallPropertiesEvent event = CallEventFactory.getInstance().createCallPropertiesEvent();
				event.setEventType("callProperties");
				event.setCallId(cid.getId());
				// The event carries the call's whole property bag, not only the entry that
				// changed.
				event.setProperties(callProperties);
				dispatchEvent(event);
			} // end if
		} //end if

		return;
	}

	/** setParticipantProperty sets a property of a call participant.
	 * 
	 * @param cid
	 *            The call identifier.
	 * @param pid
	 *            The participant to have the property applied to.
	 * @param propName
	 *            The string name of the property.
	 * @param propValue
	 *            The string value of the property to be set.
	 * @exception TelephonyServiceException
	 *                if the property cannot be set.
	 */
	public void setParticipantProperty(CallId cid, String pid, String propName, String propValue) throws TelephonyServiceException
	{
		Properties am = null;

		if (isValid(cid)) {
			if (LOGGER.isLoggable(Level.FINEST))
				LOGGER.logp(Level.FINEST, CNAME, "setParticipantProperty",
						new StringBuffer().append("callId=").append(cid.getId()).append(" participantId=").append(pid).append(" propName=").append(propName)
								.append(" propValue=").append(propValue).toString());
			Properties callProperties = (Properties) cid.getProviderData();
			// Layout: the call bag maps PROPERTY_CALL_PARTICIPANTS to a Properties keyed by pid,
			// which maps to that participant's own Properties. Both levels are created on first
			// use. This entry is what makes a pid appear in getParticipants.
			am = (Properties) callProperties.get(PROPERTY_CALL_PARTICIPANTS);
			if (am == null) callProperties.put(PROPERTY_CALL_PARTICIPANTS, am = new Properties());
			Properties participantProperties = (Properties) am.get(pid);
			if (participantProperties == null) am.put(pid, participantProperties = new Properties());
			// A null pid, name or value throws NullPointerException, since Properties rejects null
			// keys and values.
			participantProperties.setProperty(propName, propValue);
		} //end if

		return;
	}

	/** getParticipantProperty returns a property of a call participant.
	 * 
	 * @param cid
	 *            The call identifier.
	 * @param pid
	 *            The participant to retrieve a property from.
	 * @param propName
	 *            The string name of the property to be returned.
	 * @return The value of the property, or null if none is set.
	 * @exception TelephonyServiceException
	 *                if the property cannot be read.
	 */
	public Object getParticipantProperty(CallId cid, String pid, String propName) throws TelephonyServiceException
	{
		Object value = null;
		Properties am = null;

		if (isValid(cid)) {
			Properties callProperties = (Properties) cid.getProviderData();
			am = (Properties) callProperties.get(PROPERTY_CALL_PARTICIPANTS);
			// Null when the call is unknown or nothing is set for that participant.
			if (am != null) {
				Properties participantProperties = (Properties) am.get(pid);
				if (participantProperties != null) value = participantProperties.get(propName);
			} //end if
		} //end if
		if (LOGGER.isLoggable(Level.FINEST))
			LOGGER.logp(Level.FINEST, CNAME, "getParticipantProperty",
					new StringBuffer().append("callId=").append(cid.getId()).append(" participantId=").append(pid).append(" propName=").append(propName)
							.append(" value=").append(value).toString());

		return value;
	}

	/** setParticipantsProperty sets a property for a list of participants. Not supported.
	 * 
	 * @exception TelephonyServiceException
	 *                always.
	 */
	public void setParticipantsProperty(CallId cid, List pids, String propName, String propValue) throws TelephonyServiceException
	{
		throw new UnsupportedCapabilityException(Errors.unsupported_capability);
	}

	public void muteCall(CallId cid) throws TelephonyServiceException
	{
		throw new UnsupportedCapabilityException(Errors.unsupported_capability);
	}

	public void unmuteCall(CallId cid) throws TelephonyServiceException
	{
		throw new UnsupportedCapabilityException(Errors.unsupported_capability);
	}

	public int getMaximumUsers() throws TelephonyServiceException
	{
		return Preferences.getPreferences().getInt("maximum.users.audio");
	}

	/** getServiceVersion returns the service provider's bundle version as a String.
	 * @return the version string, or null if the bundle is unavailable.
	 * @exception TelephonyServiceException
	 *                if the version cannot be obtained.
	 */
	public String getServiceVersion() throws TelephonyServiceException
	{
		String version = null;
		Bundle bundle = Activator.getDefault().getBundle();

		// Null when the bundle is unavailable.
		if (bundle != null) version = bundle.getHeaders().get("Bundle-Version");

		return version;
	}

	/** isServiceAvailable returns an indication of whether the service provider is available (running) or not.
	 * 
	 * @return The indication if the service provider is running.
	 */
	public boolean isServiceAvailable()
	{
		return this.serviceAdapter.isInitialized();
	}

	/**
	 * Returns the CallId instance for the specified call identifier.
	 * 
	 * @return the CallId instance associated with the identifier.
	 */
	@Override
	public CallId getCallId(String callId) throws TelephonyServiceException
	{
		CallId caller = null;

		if (callId != null) caller = this.callIds.get(callId);

		return caller;
	}

	/*
	 * The incoming call timeout is specified in seconds.
	 */
	public int getIncomingCallTimeoutSeconds() throws TelephonyServiceException
	{
		return Preferences.getPreferences().getInt("incoming.call.timeout");
	}

	public void setIncomingCallTimeoutSeconds(int timeout) throws TelephonyServiceException
	{
		Preferences.getPreferences().setValue("incoming.call.timeout", timeout);
		return;
	}

	public void startRecording(CallId cid, CallRecordingOptions options) throws TelephonyServiceException
	{
		String pathname = null;

		// Recording needs a known call, an output stream or a file name, and either audio only or
		// a recording that is not on the server. Anything else throws InvalidParameterException.
		if (isValid(cid) && options != null && (options.getOutputStream() != null || options.getFileName() != null)
				&& (options.isAudioOnly() == true || options.isOnServer() == false)) {
			if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "startRecording",
					new StringBuilder("callId=").append(cid.getId()).append(" options=").append(options).toString());
			try {
				OutputStream stream = options.getOutputStream();
				// The stream wins over the file name: with a stream, no path name is passed.
				pathname = stream == null ? options.getFileName() : null;
				this.serviceAdapter.startRecording(cid.getId(), pathname, stream, options.isCompressed());
			} catch (MediaException e) { // end try
				throw new TelephonyServiceException(e);
			} // end try
		} else { // end if
			throw new InvalidParameterException(Errors.invalid_parameter);
		} // end if

		return;
	}

	public void stopRecording(CallId cid) throws TelephonyServiceException
	{
		if (isValid(cid)) {
			if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "stopRecording", new StringBuilder("callId=").append(cid.getId()).toString());
			try {
				this.serviceAdapter.stopRecording(cid.getId());
			} catch (MediaException e) { // end try
				throw new TelephonyServiceException(e);
			} // end try
		} // end if

		return;
	}

	@Override
	public Object executeCommand(String command, Object option, CallId cid, String pid) throws TelephonyServiceException
	{
		if (LOGGER.isLoggable(Level.FINE)) {
			StringBuffer value = new StringBuffer();
			value.append("commandId=").append(command);
			value.append(" options=");
			if (option != null && option instanceof Object[])
				value.append(Arrays.toString((Object[]) option));
			else
				value.append(option);
			value.append(" callId=");
			if (cid != null) value.append(cid.getId());
			value.append(" participantId=").append(pid);
			LOGGER.logp(Level.FINE, CNAME, "executeCommand", value.toString());
		} //end if
		Object rc = null;

		if ("resolveEndpointAddress".equals(command) && option != null && option.getClass().isArray()) {
			EndpointDescriptor ed = null;
			Properties p = null;
			Object[] options = (Object[]) option;
			for (int i = 0; i < options.length; i++) {
				Object option_ = options[i];
				if (option_ instanceof EndpointDescriptor) {
					ed = (EndpointDescriptor) option_;
				} else if (option_ instanceof CallOptions) {
					// the phone configuration of the options' community, as isCallable finds it
					Properties options_ = ((CallOptions) option_).getProperties();
					p = getSoftphoneConfiguration(options_ != null ? options_.getProperty("communityId") : null);
				} //end if
			} // end for

			if (ed != null && ed.isComputer() && p != null) {
				String sipUri = p != null ? p.getProperty("sip.user.name") : null;
				if (sipUri != null && sipUri.equals(ed.getAddressUri()) == false) rc = sipUri;
			} // end if
		} else { // end if
			rc = super.executeCommand(command, option, cid, pid);
		} // end if

		return rc;
	}

	public static String buildSIPURI(String addr, String to, String from)
	{
		// For example, ("sip:a@host", "x", null) gives "sip:a@host;to=x;from=". A missing part
		// stays as an empty parameter.
		StringBuffer sb = new StringBuffer(addr);
		sb.append(";to=").append(to != null ? to : "");
		sb.append(";from=").append(from != null ? from : "");
		return sb.toString();
	}

	public synchronized void register(Properties phoneSettings)
	{
		// Registration happens only when the device controller has audio. Without it nothing is
		// registered and no error is reported. register, unregister and updateRegistration are
		// synchronized with each other.
		boolean hasAudio = this.serviceAdapter.getDeviceController().hasAudio();

		if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "register", new StringBuilder("props=")
				.append(LoggingUtil.getPropertiesAsString(phoneSettings)).append(" hasAudio=").append(hasAudio).toString());

		if (hasAudio) {
			try {
				this.serviceAdapter.register(phoneSettings);
			} catch (Throwable e) { // end try
				String message = NLS.bind(LogMessages.unable_initialize_softphone, e.toString(), LoggingUtil.getPropertiesAsString(phoneSettings));
				LOGGER.logp(Level.WARNING, CNAME, "register", message, e);
				if (LOGGER.isLoggable(Level.FINE)) {
					String addr = this.serviceAdapter.resolveLocalAddress(phoneSettings.getProperty("community.id"),
							phoneSettings.getProperty("sip.proxy.address"));
					StringBuffer b = new StringBuffer();
					b.append(message).append(" resolved local address=").append(addr);
					LOGGER.logp(Level.FINE, CNAME, "register", b.toString(), e);
				} // end if

				// The preference suppresses only the error event; the WARNING log above is always
				// written.
				if (Preferences.getPreferences().getBoolean("suppress.failed.sip.registration") == false) {
					final String agentDescriptor = Boolean.parseBoolean(phoneSettings
							.getProperty("sip.enabled", Boolean.toString(false))) ? Messages.computer_as_phone
							: Messages.computer_audio_video;

					message = NLS.bind(com.ibm.collaboration.realtime.telephony.softphone.strings.Messages.unable_initialize_softphone, agentDescriptor);
					// For example, details of Activator.PLUGIN_ID + ".SomeException: timeout"
					// become " timeout", keeping the leading space. Details of a
					// TelephonyRuntimeException stay as its toString() and are not put into the
					// error template.
					String details = e.toString();
					// strip the plug-in ID prefix from the details
					if ((e instanceof TelephonyRuntimeException) == false) {
						if ((details != null && details.startsWith(Activator.PLUGIN_ID))) details = details.substring(details.indexOf(':') + (details
								.length() > (details.indexOf(':') + 1) ? 1 : 0));
						details = NLS.bind(com.ibm.collaboration.realtime.telephony.softphone.strings.Errors.unable_initialize_softphone, agentDescriptor,
								details);
					} //end if

					// The severity is always "severe". message becomes the event's details and
					// details becomes its reason, following the parameter order of
					// sendServiceErrorEvent.
					sendServiceErrorEvent("severe", message, details);
				} // end if
			} // end try

			// The media event manager's delegate is set after every audio-capable attempt,
			// including a failed one.
			MediaEventManagerInternal mediaEventManager = (MediaEventManagerInternal) CallFactory.getInstance().createMediaEventManager();
			mediaEventManager.setDelegate(this.serviceAdapter.getMediaEngine());
		} // end if

		return;
	}

	public synchronized void unregister(Properties phoneSettings)
	{
		boolean hasAudio = this.serviceAdapter.getDeviceController().hasAudio();

		if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "unregister", new StringBuilder("props=")
				.append(LoggingUtil.getPropertiesAsString(phoneSettings)).append(" hasAudio=").append(hasAudio).toString());

		if (hasAudio) {
			try {
				this.serviceAdapter.unregister(phoneSettings);
			} catch (Throwable e) { // end try
				LOGGER.logp(Level.FINE, CNAME, "unregister", e.toString(), e);
			} // end try
		} // end if

		return;
	}

	public synchronized void updateRegistration(Properties phoneSettings, String token)
	{
		// The token itself is never written to the log, only whether one was given.
		if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "updateRegistration",
				new StringBuilder("props=").append(LoggingUtil.getPropertiesAsString(phoneSettings)).append(" loginToken=")
						.append(token != null ? "<hidden>" : null).toString());

		try {
			this.serviceAdapter.updateRegistration(phoneSettings, token);
		} catch (Throwable e) { // end try
			LOGGER.logp(Level.FINE, CNAME, "updateRegistration", e.toString(), e);
		} // end try

		return;
	}

	public boolean subscribe(String callId, String event, String contentType)
	{
		boolean rc = false;

		if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "subscribe",
				new StringBuilder("callId=").append(callId).append(" eventType=").append(event).append(" contentType=").append(contentType).toString());

		try {
			rc = this.serviceAdapter.subscribe(callId, event, contentType);
		} catch (SoftphoneException e) { // end try
			LOGGER.logp(Level.FINE, CNAME, "subscribe", e.toString(), e);
		} // end try

		return rc;
	}

	public String message(String sipUri, String uasAddr, String uacAddr, String message, String contentType)
	{
		String rc = null;

		if (LOGGER.isLoggable(Level.FINE))
			LOGGER.logp(Level.FINE, CNAME, "message",
					new StringBuffer().append("sipUri=").append(sipUri).append(" uasAddr=").append(uasAddr).append(" uacAddr=").append(uacAddr)
							.append(" message=").append(message).append(" contentType=").append(contentType).toString());
		try {
			rc = this.serviceAdapter.message(sipUri, uasAddr, uacAddr, message, contentType);
		} catch (Throwable e) { // end try
			LOGGER.logp(Level.FINE, CNAME, "message", e.toString(), e);
		} // end try

		return rc;
	}

	public String message(String cid, String message, String contentType)
	{
		String rc = null;

		if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "message",
				new StringBuilder("callId=").append(cid).append(" message=").append(message).append(" contentType=").append(contentType).toString());

		try {
			rc = this.serviceAdapter.message(cid, message, contentType);
		} catch (Throwable e) { // end try
			LOGGER.logp(Level.FINE, CNAME, "message", e.toString(), e);
		} // end try

		return rc;
	}

	public String info(String cid, String message, String contentType)
	{
		String rc = null;

		if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "info",
				new StringBuilder("callId=").append(cid).append(" message=").append(message).append(" contentType=").append(contentType).toString());

		try {
			rc = this.serviceAdapter.info(cid, message, contentType);
		} catch (Throwable e) { // end try
			LOGGER.logp(Level.FINE, CNAME, "info", e.toString(), e);
		} // end try

		return rc;
	}

	// UTILITY METHODS

	String getLocalParticipantId(String cid) throws TelephonyServiceException
	{
		String pid = null;
		List participantIds = getParticipants(cid);
		if (participantIds != null) {
			// The last local match wins; null when none matches.
			for (int i = 0; i < participantIds.size(); i++) {
				String participantId = (String) participantIds.get(i);
				if (isLocalParticipantId(participantId)) pid = participantId;
			} // end for
		} // end if

		return pid;
	}

	void handleAlerting(String cid, String from, String to, Object dialog)
	{
		if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "handleAlerting",
				new StringBuffer().append("callid=").append(cid).append(" remoteParty=").append(to).append(" data=").append(dialog).append(" callIds=")
						.append(this.callIds).toString());
		// The CallId is registered before the call is offered to the other providers and before
		// incomingCall is dispatched. dispatchEvent discards that event, and anything the others
		// dispatch for this id, unless the id is in callIds.
		try {
			Properties props = new Properties();
			CallId cid_ = new CallId(cid, props);
			this.callIds.put(cid, cid_);
			// When another provider claims the alert, no connection id is set and no incomingCall
			// event is sent from here, but the id stays registered.
			if (handleAlerting(cid, dialog) == false) {
				if (LOGGER.isLoggable(Level.FINE))
					LOGGER.logp(Level.FINE, CNAME, "handleAlerting", new StringBuffer().append("callid=").append(cid).append(" alerting not handled")
							.toString());
				// The incoming call event is kept in the call's properties so connectIncomingCall
				// can later add the caller as a participant.
				cid_.setConnectionId(cid);
				// dispatch incoming call event
				props.put("incomingCallEvent", dispatchIncomingCallEvent(cid, from, to, dialog));
			} // end if
		} catch (Throwable e) { // end try
			LOGGER.logp(Level.WARNING, CNAME, "handleAlerting", NLS.bind(LogMessages.unable_dispatch_event, e));
			LOGGER.logp(Level.SEVERE, CNAME, "handleAlerting", e.getMessage(), e);
		} // end try

		return;
	}

	void handleEvent(String cid, String from, String to, Object message)
	{
		if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "handleEvent",
				new StringBuffer().append("callid=").append(cid).append(" callIds=").append(this.callIds).toString());
		handleEvent(cid, message);

		return;
	}

	void handleMessage(String cid, String from, String to, Object message)
	{
		if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "handleMessage",
				new StringBuffer().append("callid=").append(cid).append(" callIds=").append(this.callIds).toString());
		handleMessage(cid, message);

		return;
	}

	void handleDisconnected(String cid, Object message)
	{
		List partIds = null;
		CallEvent event = null;
		Properties props = null;
		String partId = null;

		if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "handleDisconnected",
				new StringBuffer().append("callid=").append(cid).append(" callIds=").append(this.callIds).toString());
		try {
			CallId cid_ = getCallId(cid);
			props = cid_ != null ? (Properties) cid_.getProviderData() : null;
			if (props != null) {
				// Clearing the video state first makes dispatchCallEvent reject every later video
				// event for this call except "callEndVideo".
				props.remove(PROPERTY_CALL_VIDEO_STATE);

				// The "callTerminated" marker makes the disconnect sequence run once per call,
				// even if the adapter reports the disconnect more than once.
				if (props.containsKey("callTerminated") == false) {
					props.setProperty("callTerminated", Boolean.TRUE.toString());
					partIds = getParticipants(cid);
					if (partIds != null) {
						for (int i = 0; i < partIds.size(); i++) {
							partId = (String) partIds.get(i);
							event = CallEventFactory.getInstance().createCallEvent();
							event.setEventType("participantDisconnected");
							event.setParticipantId(partId);
							event.setCallId(cid);
							event.setProviderData(message);
							dispatchEvent(event);
						} // end for
					} // end if

					// Participant events must come first. Once "callTerminated" below is
					// dispatched, the id is removed, getParticipants returns null and nothing more
					// can be sent for the call.
					event = CallEventFactory.getInstance().createCallEvent();
					event.setEventType("callEnding");
					event.setCallId(cid);
					event.setProviderData(message);

					dispatchEvent(event);

					event = CallEventFactory.getInstance().createCallEvent();
					event.setEventType("callTerminated");
					event.setCallId(cid);
					event.setProviderData(message);

					dispatchEvent(event);
				} // end if
			} //end if
		} catch (TelephonyServiceException e) {
			LOGGER.logp(Level.WARNING, CNAME, "handleDisconnected", NLS.bind(LogMessages.unable_dispatch_event, e));
			LOGGER.logp(Level.FINE, CNAME, "handleDisconnected", e.getMessage(), e);
		} catch (Throwable e) { // end try
			LOGGER.logp(Level.FINE, CNAME, "handleDisconnected", e.getMessage(), e);
		} // end try

		return;
	}

	void handleConnected(String cid, Object message)
	{
		List partIds = null;
		CallEvent event = null;
		Properties props = null;
		String partId = null;

		if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "handleConnected",
				new StringBuffer().append("callid=").append(cid).append(" callIds=").append(this.callIds).toString());
		try {
			CallId cid_ = getCallId(cid);
			props = cid_ != null ? (Properties) cid_.getProviderData() : null;
			if (props != null) {
				// The "call.ready" marker limits participantConnected and callReady to one round
				// per call, however often the adapter reports a connection.
				if (props.containsKey("call.ready") == false) {
					props.setProperty("call.ready", Boolean.TRUE.toString());
					partIds = getParticipants(cid);
					if (partIds != null) {
						for (int i = 0; i < partIds.size(); i++) {
							partId = (String) partIds.get(i);
							event = CallEventFactory.getInstance().createCallEvent();
							event.setEventType("participantConnected");
							event.setParticipantId(partId);
							event.setCallId(cid);
							event.setProviderData(message);
							dispatchEvent(event);
						} // end for
					} // end if

					event = CallEventFactory.getInstance().createCallEvent();
					event.setEventType("callReady");
					event.setCallId(cid);
					event.setProviderData(message);

					dispatchEvent(event);
				} // end if
				// The video state is set to "callStarted" only when absent, so a repeated connect
				// notification does not undo a state already moved on by video events. Its
				// presence is what lets dispatchCallEvent send video events at all.
				if (props.containsKey(PROPERTY_CALL_VIDEO_STATE) == false) {
					props.setProperty(PROPERTY_CALL_VIDEO_STATE, "callStarted");
				} //end if
			} //end if
		} catch (TelephonyServiceException e) {
			LOGGER.logp(Level.WARNING, CNAME, "handleConnected", NLS.bind(LogMessages.unable_dispatch_event, e));
			LOGGER.logp(Level.FINE, CNAME, "handleConnected", e.getMessage(), e);
		} catch (Throwable e) { // end try
			LOGGER.logp(Level.FINE, CNAME, "handleConnected", e.getMessage(), e);
		} // end try

		return;
	}

	void handleRegister(String communityId, Properties props)
	{
		if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "handleRegister",
				new StringBuffer().append("communityId=").append(communityId).append(" props=").append(LoggingUtil.getPropertiesAsString(props)).toString());

		handleRegistered(communityId, props);

		return;
	}

	void handleUnregister(String communityId, Properties props)
	{
		if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "handleUnregister",
				new StringBuffer().append("communityId=").append(communityId).append(" props=").append(LoggingUtil.getPropertiesAsString(props)).toString());

		handleUnregistered(communityId, props);

		return;
	}

	void handleVoiceActivity(String cid, boolean speaking, String ssrc)
	{
		List partIds = null;
		CallId cid_ = null;
		CallEvent event = null;
		String partId = null;
		String partId_ = null;

		if (LOGGER.isLoggable(Level.FINEST)) LOGGER.logp(Level.FINEST, CNAME, "handleVoiceActivity",
				new StringBuffer().append("callid=").append(cid).append(" callIds=").append(this.callIds).append(" speaking=").append(speaking)
						.append(" ssrc=").append(ssrc).toString());
		try {
			cid_ = getCallId(cid);
			if (cid_ != null) {
				partIds = getParticipants(cid);
				if (partIds != null) {
					partId_ = null;
					// The speaker is the first participant whose PROPERTY_PARTICIPANT_AUDIO_SOURCE
					// equals the ssrc string. With no match no event is sent.
					for (int i = 0; i < partIds.size(); i++) {
						partId = (String) partIds.get(i);
						Object ssrc_ = getParticipantProperty(cid_, partId, PROPERTY_PARTICIPANT_AUDIO_SOURCE);
						if (ssrc_ != null && ssrc_.toString().equals(ssrc)) {
							partId_ = partId;
							break;
						} // end if
					} // end for

					if (partId_ != null) {
						event = CallEventFactory.getInstance().createCallEvent();
						event.setParticipantId(partId_);
						event.setCallId(cid);
						event.setEventType(speaking == true ? "participantBeginTalking" : "participantEndTalking");
						dispatchEvent(event);
					} //end if
				} // end if
			} // end if
		} catch (TelephonyServiceException e) {
			LOGGER.logp(Level.WARNING, CNAME, "handleVoiceActivity", NLS.bind(LogMessages.unable_dispatch_event, e));
			LOGGER.logp(Level.FINE, CNAME, "handleVoiceActivity", e.getMessage(), e);
		} catch (Throwable e) { // end try
			LOGGER.logp(Level.FINE, CNAME, "handleVoiceActivity", e.getMessage(), e);
		} // end try

		return;
	}

	void sendServiceErrorEvent(String code, String details, String reason)
	{
		// Carries no call id, so dispatchEvent always sends it. A dispatch failure is only logged.
		ServiceErrorEvent event = CallEventFactory.getInstance().createServiceErrorEvent();
		event.setEventType("callServiceError");
		event.setErrorCode(code);
		event.setDetails(details);
		event.setReason(reason);
		event.setSeverity("severe");

		try {
			dispatchEvent(event);
		} catch (TelephonyServiceException e) { // end try
			LOGGER.logp(Level.WARNING, CNAME, "sendServiceErrorEvent", NLS.bind(LogMessages.unable_dispatch_event, e));
			LOGGER.logp(Level.FINE, CNAME, "sendServiceErrorEvent", e.getMessage(), e);
		} // end try

		return;
	}

	String[] parseSIPParams(List addresses)
	{
		String[] sipParams = (String[]) null;
		Address address = null;
		Address localAddress = null;
		Address remoteAddress = null;
		String communityId = null;

		// Exactly two addresses are expected: the local one, found by isLocalParticipantId, and
		// the remote one; any other count gives null. If both or neither are local, one side stays
		// null and the NullPointerException is caught. Any failure, including a null list, returns
		// null after a FINEST log.
		try {
			// expects the local and the remote address
			if (addresses.size() == 2) {
				for (int i = 0; i < addresses.size(); i++) {
					address = (Address) addresses.get(i);
					if (isLocalParticipantId(address.getParticipantId()))
						localAddress = address;
					else
						remoteAddress = address;
				} //end for
				communityId = localAddress.getCommunityId();

				String localAddr = localAddress.getAddressUri();
				String remoteAddr = remoteAddress.getAddressUri();

				// The community comes from the local address, or else from the community whose
				// local person has that participant id.
				communityId = communityId == null ? getCommunityId(localAddress.getParticipantId()) : communityId;

				// A "tel:+" prefix is stripped, so "tel:+15551234567" becomes "15551234567". Other
				// forms pass unchanged.
				if (localAddr.startsWith("tel:+")) localAddr = localAddr.substring(5);
				if (remoteAddr.startsWith("tel:+")) remoteAddr = remoteAddr.substring(5);

				sipParams = this.serviceAdapter.getSIPParams(communityId, localAddr, remoteAddr);
			} //end if
		} catch (Throwable e) { // end try
			LOGGER.logp(Level.FINEST, CNAME, "parseSIPParams", e.getMessage(), e);
		} // end try

		return sipParams;
	}

	List getParticipants(String cid) throws TelephonyServiceException
	{
		List partIds = null;

		// Null for an unknown call and an empty list for a call without participants. The order
		// follows the Hashtable's keys, not the order of adding, and the list cannot grow or
		// shrink.
		if (isValid(cid)) {
			Properties props = (Properties) getCallId(cid).getProviderData();
			props = (Properties) props.get(PROPERTY_CALL_PARTICIPANTS);
			if (props != null)
				partIds = Arrays.asList(props.keySet().toArray());
			else
				partIds = Arrays.asList(new String[0]);
		} // end if

		if (LOGGER.isLoggable(Level.FINEST)) LOGGER.logp(Level.FINEST, CNAME, "getParticipants",
				new StringBuffer().append("callId=").append(cid).append(" participants=").append(partIds).toString());

		return partIds;
	}

	/**
	 * Makes sure the participant has its call id property set.
	 */
	void checkParticipant(CallId call, String participantId) throws TelephonyServiceException
	{
		// Setting the property also adds the participant to the call, as setParticipantProperty
		// does.
		if (getParticipantProperty(call, participantId, "call.id") == null) setParticipantProperty(call, participantId, "call.id", call.getId());

		return;
	}

	public CallOptions createCallOptions(Properties props, CallListener proxy)
	{
		CallOptions options = CallFactory.getInstance().createCallOptions();
		// The given Properties is modified and reused. proxy must not be null, because Properties
		// rejects null values. Calls made with these options get the filtered event delivery in
		// dispatchEvent and are skipped by pauseOtherSoftphoneCalls.
		props = props != null ? props : new Properties();
		props.put(PROPERTY_CALL_LISTENER_PROXY, proxy);
		options.setProperties(props);
		return options;
	}

	private IncomingCallEvent dispatchIncomingCallEvent(String cid, String from, String to, Object data)
	{
		int mediaType = 0x01;
		String sdp = null;
		Address address = null;
		String callerAddress = null;
		String calleeName = null;
		int index = -1;
		IncomingCallEvent event = null;
		CallOptions options = null;
		Properties props = null;

		// determine the media type from SDP, audio by default
		if (data != null) {
			// Media type from the SDP text. Both "m=audio" and "m=video" give 0x03, only "m=video"
			// gives 0x02, and no data or any other mix stays audio, 0x01. The values match
			// MEDIA_AUDIO, MEDIA_VIDEO and MEDIA_AUDIO_VIDEO.
			sdp = data.toString();
			if (sdp.contains("m=audio") && sdp.contains("m=video"))
				mediaType = 0x03;
			else if (sdp.contains("m=audio") == false && sdp.contains("m=video"))
				mediaType = 0x02;
		} // end if

		// A "to" value containing "moderator" anywhere marks the call as a conference call.
		boolean conferenceCall = to.contains("moderator");
		event = CallEventFactory.getInstance().createIncomingCallEvent();
		event.setEventType("incomingCall");
		event.setCallId(cid);
		event.setPlaceId(cid); // populate place id with cid
		event.setIsConferenceCall(conferenceCall);

		// support for full incoming SIP addresses like <sip:user@sip.example>
		index = from.indexOf("<sip");
		// For example, from "Alice <sip:a@host>" gives "sip:a@host", and a value without "<sip" is
		// used as it stands. A "<sip" with no closing '>' throws StringIndexOutOfBoundsException
		// here, outside the try below. handleAlerting then logs it, and no incoming call event is
		// stored.
		if (index != -1)
			calleeName = from.substring(index + 1, from.indexOf('>', index));
		else
			calleeName = from;
		event.setCalledAddressUri(calleeName);

		try {
			address = TelephonyCoreUtil.createAddress(TelephonyCoreUtil.createPerson(to));
			// support for full SIP URIs like display name<sip:user@sip.example>
			event.setParticipantId(address.getParticipantId());
			event.setCommunityId(address.getCommunityId());
			event.setCallerName(address.getParticipantName());

			// For example, to "Bob <sip:b@host>" gives caller name "Bob " (the trailing space is
			// kept) and address "sip:b@host". "<sip:b@host>" with no display part uses the address
			// as the name. A failure in this block is logged, and the event keeps whatever fields
			// were already set.
			index = to.indexOf("<sip");
			if (index != -1) {
				callerAddress = to.substring(index + 1, to.indexOf('>', index));
				calleeName = to.substring(0, index);
				if (calleeName == null || calleeName.equals("")) calleeName = callerAddress;
				event.setCallerName(calleeName);
				event.setAddressUri(callerAddress);
			} else {
				event.setAddressUri(to);
			} //end if
		} catch (Throwable e) { // end try
			LOGGER.logp(Level.FINE, CNAME, "dispatchIncomingCallEvent", e.getMessage(), e);
		} // end try

		// configure the audio and/or video modes for the call
		switch (mediaType) {
			case 0x01: // audio
				event.setIsAudioCall(true);
				break;
			case 0x02: // video
				event.setIsVideoCall(true);
				break;
			case 0x03: // audio/video
				event.setIsAudioCall(true);
				event.setIsVideoCall(true);
				break;
		} // end switch

		// create the call options for the incoming call
		options = CallFactory.getInstance().createCallOptions();

		props = new Properties();
		props.put("incomingCallEvent", event);
		// communityId is added only when known, because Properties rejects null values. The
		// options travel as provider data so the receiver can pass them back when connecting.
		if (event.getCommunityId() != null) props.put("communityId", event.getCommunityId());
		options.setProperties(props);
		options.setVideoCall(event.isVideoCall());
		event.setProviderData(options);

		try {
			// A dispatch failure is only logged. The event is returned either way so
			// handleAlerting can store it.
			dispatchEvent(event);
		} catch (TelephonyServiceException e) { // end try
			LOGGER.logp(Level.WARNING, CNAME, "dispatchIncomingCallEvent", NLS.bind(LogMessages.unable_dispatch_event, e));
			LOGGER.logp(Level.FINE, CNAME, "dispatchIncomingCallEvent", e.getMessage(), e);
		} // end try

		return event;
	}

	protected CallListener getCallListenerProxy(String cid) throws TelephonyServiceException
	{
		CallId cid_ = null;
		CallListener proxy = null;

		cid_ = getCallId(cid);
		// Null for unknown calls and for calls without a proxy.
		if (cid_ != null) proxy = (CallListener) ((Properties) cid_.getProviderData()).get(PROPERTY_CALL_LISTENER_PROXY);

		return proxy;
	}

	protected String getCommunityId(CallId cid)
	{
		String communityId = null;
		Properties props = null;

		// For a registered call the "communityId" in its bag wins, which incoming calls get from
		// their options; otherwise the CallId's own community is used.
		if (isValid(cid)) {
			props = (Properties) cid.getProviderData();
			if (props != null) communityId = props.getProperty("communityId");
		} else if (cid != null) {
			communityId = cid.getCommunityId();
		} //end if

		return communityId;
	}

	// overrode to support call listener proxies
	protected void dispatchEvent(CallEvent evt) throws TelephonyServiceException
	{
		String callId = evt.getCallId();
		String eventType = evt.getEventType();
		// Events with no call id, such as endpoint changes and service errors, always go out.
		// Events that carry an id go out only while that id is still a key in callIds.
		boolean dispatch = callId != null ? isValid(callId) : true;

		CallListener proxy = null;

		proxy = getCallListenerProxy(callId);
		// A call created with a listener proxy (see createCallOptions) receives only the media,
		// talking, mute, pause, resume and property events listed below. The proxy gets them
		// synchronously, on the thread that raised the event. Every other type is dropped for that
		// call, including "callTerminated", "participantAdded" and "participantDisconnected".
		if (proxy != null) {
			if ("callReady".equals(eventType) || "callBeginVideo".equals(eventType) || "callEndVideo".equals(eventType)
					|| "callRequestVideo".equals(eventType) || "participantVideoMuted".equals(eventType)
					|| "participantVideoMutedByModerator".equals(eventType) || "participantVideoUnmuted".equals(eventType)
					|| "participantVideoUnmutedByModerator".equals(eventType) || "participantBeginTalking".equals(eventType)
					|| "participantEndTalking".equals(eventType) || "participantMuted".equals(eventType) || "participantUnmuted".equals(eventType)
					|| "participantMutedByModerator".equals(eventType) || "participantUnmutedByModerator".equals(eventType)
					|| "participantPaused".equals(eventType) || "participantResumed".equals(eventType) || "callPaused".equals(eventType)
					|| "callResumed".equals(eventType) || "callProperties".equals(eventType)) {
				dispatch = true;
			} else {
				dispatch = false;
			} //end if
		} //end if

		if (LOGGER.isLoggable(Level.FINE)) {
			boolean isLogEnabled = true;
			if ("participantBeginTalking".equals(eventType) || "participantEndTalking".equals(eventType))
				isLogEnabled = LOGGER.isLoggable(Level.FINEST);

			if (isLogEnabled)
				LOGGER.logp(Level.FINE, CNAME, "dispatchEvent",
						new StringBuilder("callId=").append(callId).append(" callListenerProxy=").append(proxy).append(" eventType=").append(eventType)
								.append(" participantId=").append(evt.getParticipantId()).append(" reason=").append(evt.getReason()).append(" details=")
								.append(evt.getDetails()).append(" providerData=").append(evt.getProviderData()).append(" dispatch=").append(dispatch)
								.toString());
		} // end if

		if (dispatch == true) {
			if (proxy != null) {
				proxy.processCallEvent(evt);
			} else {
				// Without a proxy, the event goes to the registered listeners through dispatch().
				// A listener failure is logged as WARNING and never reaches the code that raised
				// the event.
				dispatch(new Runnable() {
					public void run()
					{
						try {
							_listenerManager.dispatchEvent(evt);
						} catch (Throwable e) { // end try
							LOGGER.logp(Level.WARNING, CNAME, "dispatchEvent", e.getMessage(), e);
						} // end try
						return;
					} // end run
				});
			} // end if
		} // end if

		// Removal happens after dispatch, whether or not the event was delivered. "callTerminated"
		// is therefore the last event that passes isValid for a call. After it, getCallId returns
		// null and every per-call method here does nothing for that id. A later handleDisconnected
		// for an id already removed here dispatches nothing.
		if ("callTerminated".equals(evt.getEventType())) this.callIds.remove(callId);
	}

	protected String getServiceProviderId()
	{
		return CNAME;
	}

	protected String getCommunityId(String participantId)
	{
		List communities = null;
		Community community = null;
		Person person = null;
		String cid = null;

		// The community whose local person has this contact id; null when none does.
		if (participantId != null) {
			communities = CommunityUtil.getAllCommunities();
			for (int i = 0; i < communities.size(); i++) {
				community = (Community) communities.get(i);
				person = PeopleUtil.getLocalPerson(community.getId());
				if (person != null && person.getContactId().equals(participantId)) {
					cid = community.getId();
					break;
				} //end if
			} //end for
		} //end if

		return cid;
	}

	/** Returns the value of the specified property in a call's property bag. */
	protected String getCallProperty(CallId cid, String propName)
	{
		String propValue = null;
		Properties props = null;

		if (isValid(cid) && propName != null) {
			props = (Properties) cid.getProviderData();
			propValue = props.getProperty(propName);
		} //end if

		return propValue;
	}

	protected boolean isLocalParticipantId(String participantId)
	{
		String myContactId = null;
		List communities = null;
		Community community = null;
		Person localPerson = null;
		boolean rc = false;

		// Local in any community counts. Any failure is logged as SEVERE and the result is false.
		try {
			if (participantId != null) {
				communities = CommunityUtil.getAllCommunities();
				for (int i = 0; i < communities.size(); i++) {
					community = (Community) communities.get(i);
					localPerson = PeopleUtil.getLocalPerson(community.getId());
					myContactId = localPerson != null ? localPerson.getContactId() : null;
					if (participantId.equals(myContactId)) {
						rc = true;
						break;
					} // end if
				} // end for
			} // end if
		} catch (Throwable e) { // end try
			LOGGER.logp(Level.SEVERE, CNAME, "isLocalParticipantId", e.toString(), e);
		} // end try

		return rc;
	}

	/**
	 * Add a physical endpoint descriptor for the software phone (aka the computer)
	 * 
	 * @param id
	 *            - the identifier for the endpoint descriptor instance
	 * @param props
	 *            - the softphone/SIP configuration properties
	 * @return - an instance of the endpoint descriptor
	 */
	public EndpointDescriptor addEndpoint(String id, Properties props)
	{
		EndpointDescriptor endpoint = null;
		boolean telcoc = false;
		String username = null;
		String description = null;

		try {
			// create the phone endpoint descriptor instance
			if (id == null)
				endpoint = CallFactory.getInstance().createEndpointDescriptor();
			else
				endpoint = CallFactory.getInstance().createEndpointDescriptor(id);
			endpoint.setLabel(Messages.computer);
			endpoint.setIsVideoDevice(true);
			endpoint.setIsComputer(true);
			endpoint.setIsUserDefined(false);

			// configure the endpoint descriptor
			telcoc = Boolean.parseBoolean(props.getProperty("TelephoneConferenceEnabled", Boolean.FALSE.toString()));
			endpoint.setIsTelephone(telcoc);
			description = telcoc == true ? Messages.computer_as_phone : Messages.computer_audio_video;
			endpoint.setDescription(description);
			endpoint.setDisplayValue(description);
			username = props.getProperty("sip.user.name");
			// Endpoints are keyed by "sip.user.name", so adding again with the same name replaces
			// the earlier one. A null name makes the Hashtable put throw; the exception is caught,
			// and the endpoint is returned unstored and without an event.
			endpoint.setAddressUri(username);

			// add the endpoint to the list of endpoints
			this.endpoints.put(username, endpoint);

			CallEvent event = CallEventFactory.getInstance().createCallEvent();
			event.setEventType("providerEndpointChange");
			// This event has no call id, so dispatchEvent always sends it.
			dispatchEvent(event);
		} catch (TelephonyServiceException e) { // end try
			LOGGER.logp(Level.WARNING, CNAME, "addEndpoint", NLS.bind(LogMessages.unable_dispatch_event, e));
			LOGGER.logp(Level.FINE, CNAME, "addEndpoint", e.getMessage(), e);
		} catch (Throwable e) { // end try
			LOGGER.logp(Level.FINE, CNAME, "addEndpoint", e.getMessage(), e);
		} // end try

		return endpoint;
	}

	/**
	 * Remove a physical endpoint descriptor for the software phone (aka the computer)
	 * 
	 * @param props
	 *            - the softphone/SIP configuration properties
	 */
	public void removeEndpoint(Properties props)
	{
		try {
			String username = props.getProperty("sip.user.name");
			// A null user name throws inside the Hashtable; the exception is logged and no event
			// is sent.
			this.endpoints.remove(username);

			CallEvent event = CallEventFactory.getInstance().createCallEvent();
			event.setEventType("providerEndpointChange");
			dispatchEvent(event);
		} catch (TelephonyServiceException e) { // end try
			LOGGER.logp(Level.WARNING, CNAME, "removeEndpoint", NLS.bind(LogMessages.unable_dispatch_event, e));
			LOGGER.logp(Level.FINE, CNAME, "removeEndpoint", e.getMessage(), e);
		} catch (Throwable e) { // end try
			LOGGER.logp(Level.FINE, CNAME, "removeEndpoint", e.getMessage(), e);
		} // end try

		return;
	}

	void handleVideoEnabled(String cid)
	{
		if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "handleVideoEnabled", new StringBuffer().append("callid=").append(cid).toString());
		try {
			dispatchCheck("callRequestVideo", cid, null);
		} catch (Throwable e) { // end try
			LOGGER.logp(Level.FINE, CNAME, "handleVideoEnabled", e.getMessage(), e);
		} // end try

		return;
	}

	void handleVideoDisabled(String cid)
	{
		if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "handleVideoDisabled", new StringBuffer().append("callid=").append(cid).toString());
		try {
			dispatchCheck("callEndVideo", cid, null);
		} catch (Throwable e) { // end try
			LOGGER.logp(Level.FINE, CNAME, "handleVideoDisabled", e.getMessage(), e);
		} // end try

		return;
	}

	void setVideoLayout(CallId cid, Object[] data)
	{
		if (isValid(cid)) {
			try {
				this.serviceAdapter.setVideoLayout(cid.getId(), data);
			} catch (Throwable e) { // end try
				LOGGER.logp(Level.FINE, CNAME, "setVideoLayout", e.getMessage(), e);
			} // end try
		} //end if

		return;
	}

	private synchronized void dispatchCallEvent(String eventType, String cid, String pid) throws TelephonyServiceException
	{
		CallId cid_ = null;
		Properties props = null;
		CallEvent event = null;
		String videoState = null;

		event = CallEventFactory.getInstance().createCallEvent();
		event.setEventType(eventType);

		cid_ = getCallId(cid);
		props = cid_ != null ? (Properties) cid_.getProviderData() : null;
		videoState = props != null ? props.getProperty(PROPERTY_CALL_VIDEO_STATE) : null;
		// Video events are sent only between handleConnected setting a video state and
		// handleDisconnected clearing it. "callEndVideo" is the exception and always goes out,
		// even for an unknown call. The state stores the last event type sent this way, including
		// video mute and unmute types, and dispatchCheck compares against it.
		if (videoState != null || "callEndVideo".equals(eventType)) {
			// Without an explicit participant the local one is used. It is null when the local
			// user is not in the call's participant list.
			pid = pid != null ? pid : getLocalParticipantId(cid);
			event.setParticipantId(pid);
			event.setCallId(cid);
			if (props != null) props.setProperty(PROPERTY_CALL_VIDEO_STATE, eventType);

			dispatchEvent(event);
		} else {
			String msg = new StringBuffer().append("eventType=").append(eventType).append(" callId=").append(cid).append(" participantId=").append(pid)
					.append(" videoState=").append(videoState).toString();
			LOGGER.logp(Level.FINE, CNAME, "dispatchCallEvent", NLS.bind(LogMessages.unable_dispatch_event, msg));
		} // end if

		return;
	}

	private void dispatchCheck(String eventType, String cid, String pid) throws TelephonyServiceException
	{
		boolean dispatch = false;
		CallId cid_ = null;
		String videoState = null;

		dispatch = false;
		cid_ = getCallId(cid);
		// Repeats are dropped. For example, with state "callStarted" a "callRequestVideo" passes
		// and becomes the state, and a second "callRequestVideo" is then dropped until another
		// video event changes the state. Request and begin need a known state; "callEndVideo"
		// always passes.
		videoState = cid_ != null ? ((Properties) cid_.getProviderData()).getProperty(PROPERTY_CALL_VIDEO_STATE) : null;
		// only dispatch video events that change the video state
		if (videoState != null && "callRequestVideo".equals(eventType) && videoState.equals("callRequestVideo") == false)
			dispatch = true;
		else if (videoState != null && "callBeginVideo".equals(eventType) && videoState.equals("callBeginVideo") == false)
			dispatch = true;
		else if ("callEndVideo".equals(eventType)) dispatch = true;

		if (dispatch == true) dispatchCallEvent(eventType, cid, pid);

		if (LOGGER.isLoggable(Level.FINE)) {
			String msg = new StringBuffer().append(" eventType=").append(eventType).append(" callId=").append(cid).append(" participantId=").append(pid)
					.append(" videoState=").append(videoState).toString();
			if (dispatch == false)
				LOGGER.logp(Level.FINE, CNAME, "dispatchCheck", NLS.bind(LogMessages.unable_dispatch_event, msg));
			else if (LOGGER.isLoggable(Level.FINE)) LOGGER.logp(Level.FINE, CNAME, "dispatchCheck", msg);
		} // end if

		return;
	}

	// end UTILITY METHODS
}
