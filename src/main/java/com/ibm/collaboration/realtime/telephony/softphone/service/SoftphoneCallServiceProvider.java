/*
 * Presents the softphone service providers registered with the Activator as a single call service
 * provider, forwarding every call, device and endpoint operation to them. Operations on one call
 * use the provider whose isValid accepts that CallId or call key. Capability getters use the first
 * provider that reports the capability. Settings, listeners and endpoint saves go to every capable
 * provider. The provider list is read again from Activator.getDefault() on each call, and other
 * softphone calls are paused through every provider before a call is started, resumed, connected
 * or transferred while no endpoint is found or the endpoint is a computer.
 */
package com.ibm.collaboration.realtime.telephony.softphone.service;

import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.server.IMServerEngine;
import com.ibm.collaboration.realtime.telephony.Address;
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
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.exception.UnknownCallException;
import com.ibm.collaboration.realtime.telephony.exception.UnsupportedCapabilityException;
import com.ibm.collaboration.realtime.telephony.internal.CapabilityInternal;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.internal.service.AbstractCallServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProviderFacade;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.util.ServiceUtil;
import com.ibm.collaboration.realtime.util.PlatformUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Canvas;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/**
 * Holds no instance state of its own; every method reads the provider list from Activator at the
 * moment it is called.
 */
public class SoftphoneCallServiceProvider
	extends AbstractCallServiceProvider
	implements CallServiceProvider, CapabilityInternal, CallServiceProviderFacade {

	/**
	 * Shares the Activator's logger; CNAME is passed as the source class to the logp calls below.
	 */
	private static final Logger LOGGER = Activator.LOGGER;
	private static final String CNAME = SoftphoneCallServiceProvider.class.getName();

	/**
	 * Returns the voice chat controller of the first provider reporting "audioDeviceControl", or
	 * null if none reports it. A provider that throws is skipped unless it is the last in the
	 * list, in which case the exception is logged and rethrown. With three providers where the
	 * second throws and the third lacks the capability, the result is null.
	 */
	public VoiceChatDeviceController getVoiceChatDeviceController() throws TelephonyServiceException {
		VoiceChatDeviceController ret = null;
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			try {
				SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
				if (spi.isCapabilitySupported("audioDeviceControl")) { //$NON-NLS-1$
					ret = spi.getVoiceChatDeviceController();
					break;
				}
			} catch (TelephonyServiceException tse) {
				if (i + 1 >= spiList.size()) {
					LOGGER.logp(Level.WARNING, CNAME, "getVoiceChatDeviceController", tse
						.toString(), tse);
					throw tse;
				}
			}
		}
		return ret;
	}

	/**
	 * Sends the port to every provider reporting "setAudioPort" rather than stopping at the first.
	 * The success flag only covers earlier providers, so an exception is rethrown only when the
	 * last provider throws and none before it succeeded. A failing last provider after an earlier
	 * success ends normally.
	 */
	public void setAudioPort(String s) throws TelephonyServiceException {
		boolean success = false;
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			try {
				SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
				if (spi.isCapabilitySupported("setAudioPort")) { //$NON-NLS-1$
					spi.setAudioPort(s);
					success = true;
				}
			} catch (TelephonyServiceException tse) {
				if (!success && i + 1 >= spiList.size()) {
					LOGGER.logp(Level.WARNING, CNAME, "setAudioPort", tse.toString(), tse);
					throw tse;
				}
			}
		}
	}

	/**
	 * Answers from the first provider reporting "video"; -1 remains the result when none reports
	 * it. An exception from the last provider is rethrown here without being logged.
	 */
	public int getMaximumVideoUsers() throws TelephonyServiceException {
		int ret = -1;
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			try {
				SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
				if (spi.isCapabilitySupported("video")) { //$NON-NLS-1$
					ret = spi.getMaximumVideoUsers();
					break;
				}
			} catch (TelephonyServiceException tse) {
				if (i + 1 >= spiList.size()) {
					throw tse;
				}
			}
		}
		return ret;
	}

	/**
	 * Delegates to the first provider reporting "videoDeviceControl"; the lookup throws
	 * UnsupportedCapabilityException when no provider reports it.
	 */
	public VideoChatDeviceController getVideoChatDeviceController() throws TelephonyServiceException {
		VideoChatDeviceController ret = null;
		SoftphoneServiceProvider spi =
			getSoftphoneServiceProviderCapability("videoDeviceControl"); //$NON-NLS-1$
		ret = spi.getVideoChatDeviceController();
		return ret;
	}

	public AudioVideoDeviceController getAudioVideoDeviceController() throws TelephonyServiceException {
		AudioVideoDeviceController ret = null;
		SoftphoneServiceProvider spi =
			getSoftphoneServiceProviderCapability("avDeviceControl"); //$NON-NLS-1$
		ret = spi.getAudioVideoDeviceController();
		return ret;
	}

	/**
	 * Unlike the no-argument overload, the provider is chosen by which one recognises the call, so
	 * an unknown call gives UnknownCallException rather than a capability error.
	 */
	public AudioVideoDeviceController getAudioVideoDeviceController(CallId callId)
			throws TelephonyServiceException {
		AudioVideoDeviceController ret = null;
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		ret = spi.getAudioVideoDeviceController(callId);
		return ret;
	}

	public MediaPlayer getVideoPlayer(CallId callId) throws TelephonyServiceException {
		MediaPlayer ret = null;
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		ret = spi.getVideoPlayer(callId);
		return ret;
	}

	/**
	 * Keeps scanning while a capable provider returns null, so the first non-null list wins. Null
	 * is returned if every provider reporting "recordVideo" answers null or none reports it.
	 */
	public List getVideoRecordingFileTypes() throws TelephonyServiceException {
		List ret = null;
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			try {
				SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
				if (spi.isCapabilitySupported("recordVideo")) { //$NON-NLS-1$
					ret = spi.getVideoRecordingFileTypes();
					if (ret != null) {
						break;
					}
				}
			} catch (TelephonyServiceException tse) {
				if (i + 1 >= spiList.size()) {
					throw tse;
				}
			}
		}
		return ret;
	}

	/**
	 * Per-call operations like this route to the provider owning the call through
	 * getSoftphoneServiceProvider(CallId) and add no logic of their own; an unknown call raises
	 * UnknownCallException.
	 */
	public void muteParticipantAudio(CallId callId, String s1) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.muteParticipantAudio(callId, s1);
	}

	public void muteParticipantVideo(CallId callId, String s1) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.muteParticipantVideo(callId, s1);
	}

	/**
	 * Unlike setAudioPort, only the first provider reporting "setVideoPort" receives the port.
	 */
	public void setVideoPort(String s) throws TelephonyServiceException {
		SoftphoneServiceProvider spi =
			getSoftphoneServiceProviderCapability("setVideoPort"); //$NON-NLS-1$
		spi.setVideoPort(s);
	}

	public void startLocalVideo(CallId callId, Canvas c) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.startLocalVideo(callId, c);
	}

	public void startRemoteVideo(CallId callId, Canvas c) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.startRemoteVideo(callId, c);
	}

	public void startVideo(CallId callId, Canvas c1, Canvas c2) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.startVideo(callId, c1, c2);
	}

	public void stopLocalVideo(CallId callId) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.stopLocalVideo(callId);
	}

	public void stopRemoteVideo(CallId callId) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.stopRemoteVideo(callId);
	}

	public void stopVideo(CallId callId) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.stopVideo(callId);
	}

	public void unmuteParticipantAudio(CallId callId, String s) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.unmuteParticipantAudio(callId, s);
	}

	public void unmuteParticipantVideo(CallId callId, String s) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.unmuteParticipantVideo(callId, s);
	}

	/**
	 * Starts IMServerEngine before any provider is initialised. Each provider is initialised even
	 * after an earlier one fails. The exception is rethrown only if the last provider fails and
	 * none before it succeeded.
	 */
	public void initialize() throws TelephonyServiceException {
		IMServerEngine.start();
		boolean success = false;
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			try {
				SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
				spi.initialize();
				success = true;
			} catch (TelephonyServiceException tse) {
				// Every failure is logged here, including ones later swallowed, because
				// initialisation carries on with the next provider.
				LOGGER.logp(Level.WARNING, CNAME, "initialize", tse.getMessage(), tse);
				if (!success && i + 1 >= spiList.size()) {
					throw tse;
				}
			}
		}
	}

	/**
	 * Destroys providers in list order with no catch, so an exception from one propagates at once
	 * and the providers after it are not destroyed.
	 */
	public void destroy() throws TelephonyServiceException {
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
			spi.destroy();
		}
	}

	/**
	 * The provider is chosen before anything is paused, so when no provider is available and
	 * callable the exception leaves other calls untouched.
	 */
	@Override
	public CallId startCall(List addresses, CallOptions options)
			throws TelephonyServiceException {
		CallId ret = null;
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "startCall", "addresses=" + addresses + " options=" //$NON-NLS-1$ //$NON-NLS-2$
				+ options);
		}
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(addresses, options);
		// With only options given, findEndpoint resolves the endpoint for the new call; other
		// softphone calls are paused only when none is found or it is a computer.
		EndpointDescriptor ed =
			ServiceUtil.findEndpoint(null, null, options);
		if (ed == null || ed.isComputer()) {
			// The key to exclude is the "ServiceProviderId" property, or an empty string when
			// options carry no properties or the property is absent.
			String spid = ""; //$NON-NLS-1$
			if (options.getProperties() != null) {
				spid = options.getProperties().getProperty("ServiceProviderId", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
			pauseOtherSoftphoneCalls(spid);
		}
		ret = spi.startCall(addresses, options);
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "startCall", "callId=" + ret.getId() + " spi=" + spi); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return ret;
	}

	/**
	 * Checks the capability on the owning provider only, not across all providers, and throws
	 * UnsupportedCapabilityException when that provider lacks it.
	 */
	public void disconnectCall(CallId callId) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		if (spi.isCapabilitySupported("disconnectCall")) { //$NON-NLS-1$
			spi.disconnectCall(callId);
		} else {
			throw new UnsupportedCapabilityException(Errors.unsupported_capability);
		}
	}

	/**
	 * Falls back to endCall on the owning provider when it does not report "leaveCall", so the
	 * caller gets an ended call instead of an error.
	 */
	public void leaveCall(CallId callId) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		if (spi.isCapabilitySupported("leaveCall")) { //$NON-NLS-1$
			spi.leaveCall(callId);
		} else {
			spi.endCall(callId);
		}
	}

	public void lockCall(CallId callId) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		if (spi.isCapabilitySupported("lockCall")) { //$NON-NLS-1$
			spi.lockCall(callId);
		} else {
			throw new UnsupportedCapabilityException(Errors.unsupported_capability);
		}
	}

	/**
	 * Gated on the "lockCall" capability, the same one lockCall checks; no separate unlock
	 * capability is consulted.
	 */
	public void unlockCall(CallId callId) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		if (spi.isCapabilitySupported("lockCall")) { //$NON-NLS-1$
			spi.unlockCall(callId);
		} else {
			throw new UnsupportedCapabilityException(Errors.unsupported_capability);
		}
	}

	public void endCall(CallId callId) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.endCall(callId);
	}

	/**
	 * True when at least one provider reports the capability. The UnsupportedCapabilityException
	 * from the lookup becomes false and is logged at FINER without a stack trace. The result is
	 * also false when Activator has no default instance, because the lookup then returns null.
	 */
	public boolean isCapabilitySupported(String s) {
		boolean ret = false;
		try {
			SoftphoneServiceProvider spi = getSoftphoneServiceProviderCapability(s);
			if (spi != null) {
				ret = true;
			}
		} catch (TelephonyServiceException tse) {
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.logp(Level.FINER, CNAME, "isCapabilitySupported", tse.getMessage()); //$NON-NLS-1$
			} else if (LOGGER.isLoggable(Level.ALL)) {
				LOGGER.logp(Level.ALL, CNAME, "isCapabilitySupported", tse.getMessage(), tse); //$NON-NLS-1$
			}
		}
		return ret;
	}

	/**
	 * Asks only the provider owning the call, so support is judged per call; an unknown call
	 * raises UnknownCallException instead of answering false.
	 */
	public boolean isCapabilitySupported(String s, CallId callId) throws TelephonyServiceException {
		boolean ret = false;
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		ret = spi.isCapabilitySupported(s, callId);
		return ret;
	}

	@Override
	public void broadcastSupportedCapabilities(CallId callId)
			throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.broadcastSupportedCapabilities(callId);
	}

	public Set<String> getSupportedCapabilities(CallId callId) throws TelephonyServiceException {
		Set<String> ret = null;
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		ret = spi.getSupportedCapabilities(callId);
		return ret;
	}

	/**
	 * The 0.0 default is always replaced by the owning provider's value, since an unknown call
	 * throws before it could be returned.
	 */
	public double getParticipantVolume(CallId callId, String s) throws TelephonyServiceException {
		double ret = 0.0;
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		ret = spi.getParticipantVolume(callId, s);
		return ret;
	}

	public void setParticipantVolume(CallId callId, String s, double d)
			throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.setParticipantVolume(callId, s, d);
	}

	public void muteParticipant(CallId callId, String s) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.muteParticipant(callId, s);
	}

	public void unmuteParticipant(CallId callId, String s) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.unmuteParticipant(callId, s);
	}

	public void silenceParticipant(CallId callId, String s) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.silenceParticipant(callId, s);
	}

	public void sendDtmfEvent(CallId callId, int dtmfEvent) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.sendDtmfEvent(callId, dtmfEvent);
	}

	public void sendDtmfDigits(CallId callId, String s) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.sendDtmfDigits(callId, s);
	}

	/**
	 * Delegates to the first provider reporting "phoneDeviceControl", or throws
	 * UnsupportedCapabilityException when none does.
	 */
	public PhoneDeviceController getPhoneDeviceController() throws TelephonyServiceException {
		PhoneDeviceController ret = null;
		SoftphoneServiceProvider spi =
			getSoftphoneServiceProviderCapability("phoneDeviceControl"); //$NON-NLS-1$
		ret = spi.getPhoneDeviceController();
		return ret;
	}

	/**
	 * A null callId lets every provider be asked, so the first non-null player wins; otherwise
	 * only providers recognising the call are asked. Both the ret == null loop condition and the
	 * break stop the scan once a player is found. Earlier failures move on to the next provider; a
	 * failure from the last is logged and rethrown.
	 */
	public MediaPlayer getAudioPlayer(CallId callId) throws TelephonyServiceException {
		MediaPlayer ret = null;
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; ret == null && i < spiList.size(); i++) {
			try {
				SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
				if (callId == null || spi.isValid(callId)) {
					ret = spi.getAudioPlayer(callId);
					if (ret != null) {
						break;
					}
				}
			} catch (TelephonyServiceException tse) {
				if (i + 1 >= spiList.size()) {
					LOGGER.logp(Level.WARNING, CNAME, "getAudioPlayer", tse.toString(), tse);
					throw tse;
				}
			}
		}
		return ret;
	}

	/**
	 * Registers the listener with every provider so events from any of them reach it, with the
	 * same failure rule as setAudioPort.
	 */
	public void addListener(CallListener listener) throws TelephonyServiceException {
		boolean success = false;
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			try {
				SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
				spi.addListener(listener);
				success = true;
			} catch (TelephonyServiceException tse) {
				if (!success && i + 1 >= spiList.size()) {
					LOGGER.logp(Level.WARNING, CNAME, "addListener", tse.toString(), tse);
					throw tse;
				}
			}
		}
	}

	/**
	 * Mirrors addListener, removing the listener from every provider in list order.
	 */
	public void removeListener(CallListener listener) throws TelephonyServiceException {
		boolean success = false;
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			try {
				SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
				spi.removeListener(listener);
				success = true;
			} catch (TelephonyServiceException tse) {
				if (!success && i + 1 >= spiList.size()) {
					LOGGER.logp(Level.WARNING, CNAME, "removeListener", tse.toString(), tse);
					throw tse;
				}
			}
		}
	}

	public void pauseCall(CallId callId) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.pauseCall(callId);
	}

	/**
	 * Before resuming, other softphone calls are paused with this call's id as the key to exclude,
	 * but only when the call's endpoint is not found or is a computer.
	 */
	public void resumeCall(CallId callId) throws TelephonyServiceException {
		EndpointDescriptor ed =
			ServiceUtil.findEndpoint(null, callId.getId(), null);
		if (ed == null || ed.isComputer()) {
			pauseOtherSoftphoneCalls(callId.getId());
		}
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.resumeCall(callId);
	}

	/**
	 * Reads the timeout from the first provider reporting "incomingCallTimeout", while the setter
	 * below writes it to every such provider.
	 */
	public int getIncomingCallTimeoutSeconds() throws TelephonyServiceException {
		int ret;
		SoftphoneServiceProvider spi =
			getSoftphoneServiceProviderCapability("incomingCallTimeout"); //$NON-NLS-1$
		ret = spi.getIncomingCallTimeoutSeconds();
		return ret;
	}

	/**
	 * Applies the timeout to every capable provider; failures follow the setAudioPort rule, so an
	 * earlier success hides a later failure.
	 */
	public void setIncomingCallTimeoutSeconds(int seconds) throws TelephonyServiceException {
		boolean success = false;
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			try {
				SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
				if (spi.isCapabilitySupported("incomingCallTimeout")) { //$NON-NLS-1$
					spi.setIncomingCallTimeoutSeconds(seconds);
					success = true;
				}
			} catch (TelephonyServiceException tse) {
				if (!success && i + 1 >= spiList.size()) {
					LOGGER.logp(Level.WARNING, CNAME, "setIncomingCallTimeoutSeconds", tse
						.toString(), tse);
					throw tse;
				}
			}
		}
	}

	public void addModerator(CallId callId, String s) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.addModerator(callId, s);
	}

	public void removeModerator(CallId callId, String s) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.removeModerator(callId, s);
	}

	/**
	 * Routes by call key rather than CallId: the first provider whose isValid accepts the key
	 * takes the incoming call.
	 */
	@Override
	public CallId acceptIncomingCall(String callKey) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callKey);
		CallId ret = spi.acceptIncomingCall(callKey);
		return ret;
	}

	/**
	 * Same pausing rule as resumeCall, but findEndpoint also sees the options so they can decide
	 * the endpoint.
	 */
	public void connectCall(CallId callId, CallOptions options) throws TelephonyServiceException {
		EndpointDescriptor ed = ServiceUtil.findEndpoint(null, callId.getId(), options);
		if (ed == null || ed.isComputer()) {
			pauseOtherSoftphoneCalls(callId.getId());
		}
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.connectCall(callId, options);
	}

	/**
	 * Pauses other softphone calls, excluding this call key, before the incoming call is connected
	 * whenever the endpoint is missing or a computer.
	 */
	@Override
	public CallId connectIncomingCall(String callKey, CallOptions options)
			throws TelephonyServiceException {
		EndpointDescriptor ed = ServiceUtil.findEndpoint(null, callKey, options);
		if (ed == null || ed.isComputer()) {
			pauseOtherSoftphoneCalls(callKey);
		}
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callKey);
		CallId ret = spi.connectIncomingCall(callKey, options);
		return ret;
	}

	/**
	 * Uses the same key lookup as acceptIncomingCall, so an unrecognised key throws
	 * UnknownCallException.
	 */
	public void rejectIncomingCall(String callKey) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callKey);
		spi.rejectIncomingCall(callKey);
	}

	public void startRecording(CallId callId, CallRecordingOptions options)
			throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.startRecording(callId, options);
	}

	public void stopRecording(CallId callId) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.stopRecording(callId);
	}

	public void addParticipants(CallId callId, List list) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.addParticipants(callId, list);
	}

	public void removeParticipant(CallId callId, String s) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.removeParticipant(callId, s);
	}

	public void removeParticipants(CallId callId, List list) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.removeParticipants(callId, list);
	}

	public void setCallProperty(CallId callId, String s1, String s2) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.setCallProperty(callId, s1, s2);
	}

	public void setParticipantProperty(CallId callId, String s1, String s2, String s3)
			throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.setParticipantProperty(callId, s1, s2, s3);
	}

	public void setParticipantsProperty(CallId callId, List list, String s1, String s2)
			throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.setParticipantsProperty(callId, list, s1, s2);
	}

	public void muteCall(CallId callId) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.muteCall(callId);
	}

	public void unmuteCall(CallId callId) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callId);
		spi.unmuteCall(callId);
	}

	/**
	 * Routes by alternateId only; holdId is passed to that same provider without checking which
	 * provider recognises it.
	 */
	public void alternateCall(CallId alternateId, CallId holdId) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(alternateId);
		spi.alternateCall(alternateId, holdId);
	}

	/**
	 * Both merge operations route by the active call's provider.
	 */
	public List<CallId> getMergeableCalls(CallId activeId) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(activeId);
		return spi.getMergeableCalls(activeId);
	}

	public void mergeCalls(CallId activeId, CallId newId) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(activeId);
		spi.mergeCalls(activeId, newId);
	}

	/**
	 * findEndpoint is given the transfer target along with the source id; when it yields no
	 * endpoint or a computer, other softphone calls are paused excluding the source call before
	 * the transfer.
	 */
	public void transferCall(CallId source, Address target) throws TelephonyServiceException {
		EndpointDescriptor ed = ServiceUtil.findEndpoint(target, source.getId(), null);
		if (ed == null || ed.isComputer()) {
			pauseOtherSoftphoneCalls(source.getId());
		}
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(source);
		spi.transferCall(source, target);
	}

	/**
	 * Unlike transferCall, redirecting an incoming call pauses nothing and routes by the call key.
	 */
	public void redirectIncomingCall(String source, Address target)
			throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(source);
		spi.redirectIncomingCall(source, target);
	}

	/**
	 * Returns quietly when Activator has no default instance instead of throwing. Otherwise sends
	 * the preference to every provider reporting "setPreferredEndpoint", with the same failure
	 * rule as setAudioPort.
	 */
	public void setPreferredEndpoint(EndpointDescriptor endpoint,
			EndpointDescriptor remote,
			boolean audioOut) throws TelephonyServiceException {
		Activator a = Activator.getDefault();
		if (a == null) {
			return;
		}
		boolean success = false;
		List spiList = a.getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			try {
				SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
				if (spi.isCapabilitySupported("setPreferredEndpoint")) { //$NON-NLS-1$
					spi.setPreferredEndpoint(endpoint, remote, audioOut);
					success = true;
				}
			} catch (TelephonyServiceException tse) {
				if (!success && i + 1 >= spiList.size()) {
					LOGGER.logp(Level.WARNING, CNAME, "setPreferredEndpoint", tse.toString(), tse);
					throw tse;
				}
			}
		}
	}

	/**
	 * Collects endpoints, in list order, from every provider that is available and reports
	 * "getEndpoints". With no such provider the result is an empty list rather than an error.
	 * Endpoints gathered before a swallowed failure are still returned.
	 */
	public List getEndpoints() throws TelephonyServiceException {
		// The capacity of 5 is only an initial size; the list grows as providers add endpoints.
		List endpoints = new ArrayList(5);
		boolean success = false;
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			try {
				SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
				if (spi.isServiceAvailable()
					&& spi.isCapabilitySupported("getEndpoints")) { //$NON-NLS-1$
					endpoints.addAll(spi.getEndpoints());
					success = true;
				}
			} catch (TelephonyServiceException tse) {
				if (!success && i + 1 >= spiList.size()) {
					LOGGER.logp(Level.WARNING, CNAME, "getEndpoints", tse.toString(), tse);
					throw tse;
				}
			}
		}
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "getEndpoints", "endpoints=" + endpoints); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return endpoints;
	}

	public List<EndpointDescriptor> getObsoleteEndpoints(List<EndpointDescriptor> endpoints)
			throws TelephonyServiceException {
		// The first pass flags endpoints by the rules in isEndpointObsolete; the second lets each
		// available provider add its own. The results are concatenated without de-duplication, so
		// an endpoint flagged by both passes appears twice.
		ArrayList<EndpointDescriptor> obsolete = new ArrayList<EndpointDescriptor>(endpoints.size());
		for (Iterator<EndpointDescriptor> i = endpoints.iterator(); i.hasNext();) {
			EndpointDescriptor combodo = i.next();
			if (isEndpointObsolete(combodo)) {
				obsolete.add(combodo);
			}
		}
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			try {
				SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
				if (spi.isServiceAvailable()) {
					List tmpResults = spi.getObsoleteEndpoints(endpoints);
					if (tmpResults != null) {
						obsolete.addAll(tmpResults);
					}
				}
			} catch (TelephonyServiceException tse) {
				// Unlike the other provider loops, any failure here is logged and rethrown at
				// once, discarding what was already gathered.
				LOGGER.logp(Level.WARNING, CNAME, "getObsoleteEndpoints", tse.toString(), tse);
				throw tse;
			}
		}
		return obsolete;
	}

	/**
	 * Only computer endpoints can be obsolete. Such an endpoint whose key equals Messages.computer
	 * or the voip Computer key is obsolete, as is an isSutSoftphone endpoint while
	 * PlatformUtil.isSutEnabled() is false.
	 */
	private boolean isEndpointObsolete(EndpointDescriptor endpoint) {
		if (!endpoint.isComputer()) {
			return false;
		}
		if (endpoint.getKey().equals(Messages.computer)
			|| endpoint.getKey().equals("com.ibm.collaboration.realtime.telephony.voip.Computer")) //$NON-NLS-1$
		{
			return true;
		}
		if (endpoint.isSutSoftphone() && !PlatformUtil.isSutEnabled()) {
			return true;
		}
		// For the softphone Computer key, a telephone endpoint is obsolete while
		// TelephonyCoreUtil.isSutLiteEnabled() is false, and a non-telephone one is obsolete when
		// its description equals Messages.computer_as_phone; any other computer endpoint is kept.
		if ("com.ibm.collaboration.realtime.telephony.softphone.Computer".equals(endpoint //$NON-NLS-1$
			.getKey())) {
			if (endpoint.isTelephone() && !TelephonyCoreUtil.isSutLiteEnabled()) {
				return true;
			} else if (!endpoint.isTelephone()
				&& Messages.computer_as_phone.equals(endpoint.getDescription())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hands the same list object to every available provider reporting "saveEndpoints"; failures
	 * follow the setAudioPort rule.
	 */
	public void saveEndpoints(List endpoints) throws TelephonyServiceException {
		boolean success = false;
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			try {
				SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
				if (spi.isServiceAvailable()
					&& spi.isCapabilitySupported("saveEndpoints")) { //$NON-NLS-1$
					spi.saveEndpoints(endpoints);
					success = true;
				}
			} catch (TelephonyServiceException tse) {
				if (!success && i + 1 >= spiList.size()) {
					LOGGER.logp(Level.WARNING, CNAME, "saveEndpoints", tse.toString(), tse);
					throw tse;
				}
			}
		}
	}

	/**
	 * Forwards the request to every provider reporting "requestProviderProperties"; nothing is
	 * returned here.
	 */
	public void requestProviderProperties(String s) throws TelephonyServiceException {
		boolean success = false;
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			try {
				SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
				if (spi.isCapabilitySupported("requestProviderProperties")) { //$NON-NLS-1$
					spi.requestProviderProperties(s);
					success = true;
				}
			} catch (TelephonyServiceException tse) {
				if (!success && i + 1 >= spiList.size()) {
					LOGGER.logp(Level.WARNING, CNAME, "requestProviderProperties", tse.toString(), tse);
					throw tse;
				}
			}
		}
	}

	/**
	 * Maps a call key to its CallId through the provider that recognises the key.
	 */
	@Override
	public CallId getCallId(String callKey) throws TelephonyServiceException {
		SoftphoneServiceProvider spi = getSoftphoneServiceProvider(callKey);
		return spi.getCallId(callKey);
	}

	/**
	 * Starts from 2 and stops at the first provider reporting a larger value, so the result is
	 * that first larger value, not the largest: providers reporting 2, 4 and 8 give 4. If none
	 * reports more than 2 the result is 2.
	 */
	public int getMaximumUsers() throws TelephonyServiceException {
		int max = 2;
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			try {
				SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
				int newMax = spi.getMaximumUsers();
				if (newMax > max) {
					max = newMax;
					break;
				}
			} catch (TelephonyServiceException tse) {
				if (i + 1 >= spiList.size()) {
					LOGGER.logp(Level.WARNING, CNAME, "getMaximumUsers", tse.toString(), tse);
					throw tse;
				}
			}
		}
		return max;
	}

	/**
	 * Reads the Bundle-Version manifest header of the Activator's bundle; null when there is no
	 * bundle.
	 */
	public String getServiceVersion() throws TelephonyServiceException {
		String ret = null;
		Bundle b = Activator.getDefault().getBundle();
		if (b != null) {
			ret = b.getHeaders().get(Constants.BUNDLE_VERSION);
		}
		return ret;
	}

	/**
	 * True as soon as any provider reports itself available; false when the list is empty or none
	 * is available.
	 */
	public boolean isServiceAvailable() {
		boolean ret = false;
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
			if (spi.isServiceAvailable()) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Offers the command to each provider reporting "executeCommand" and returns the first
	 * non-null result. The result is null if every such provider returns null or none reports the
	 * capability.
	 */
	@Override
	public Object executeCommand(String callKey, Object obj, CallId callId, String cmd)
			throws TelephonyServiceException {
		Object ret = null;
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			try {
				SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
				if (spi.isCapabilitySupported("executeCommand")) { //$NON-NLS-1$
					ret = spi.executeCommand(callKey, obj, callId, cmd);
					if (ret != null) {
						break;
					}
				}
			} catch (TelephonyServiceException tse) {
				if (i + 1 >= spiList.size()) {
					LOGGER.logp(Level.WARNING, CNAME, "executeCommand", tse.toString(), tse);
					throw tse;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the provider owning the call, typed as CallServiceProvider; an unknown call raises
	 * UnknownCallException.
	 */
	public CallServiceProvider getCallServiceProvider(CallId callId)
			throws TelephonyServiceException {
		return getSoftphoneServiceProvider(callId);
	}

	/**
	 * Returns the first provider, in list order, whose isValid accepts the key, so if two accept
	 * it the earlier wins. When none matches, UnknownCallException names the key.
	 */
	SoftphoneServiceProvider getSoftphoneServiceProvider(String callKey)
			throws TelephonyServiceException {
		SoftphoneServiceProvider ret = null;
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
			if (spi.isValid(callKey)) {
				ret = spi;
				break;
			}
		}
		if (ret == null) {
			throw new UnknownCallException(Errors.unknown_call + ":" + callKey); //$NON-NLS-1$
		}
		return ret;
	}

	/**
	 * Same first-match rule as the call key overload; the exception text carries callId.getId().
	 */
	SoftphoneServiceProvider getSoftphoneServiceProvider(CallId callId)
			throws TelephonyServiceException {
		SoftphoneServiceProvider ret = null;
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
			if (spi.isValid(callId)) {
				ret = spi;
				break;
			}
		}
		if (ret == null) {
			throw new UnknownCallException(Errors.unknown_call + ":" + callId.getId()); //$NON-NLS-1$
		}
		return ret;
	}

	/**
	 * Picks the first provider that is both available and callable for these addresses and
	 * options. On failure the warning is always logged, while a per-provider breakdown of
	 * availability and callability is logged only at FINE. Building that breakdown calls
	 * isCallable again on every provider.
	 */
	SoftphoneServiceProvider getSoftphoneServiceProvider(List addresses, CallOptions options)
			throws TelephonyServiceException {
		SoftphoneServiceProvider ret = null;
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
			if (spi.isServiceAvailable()) {
				if (spi.isCallable(addresses, options)) {
					ret = spi;
					break;
				}
			}
		}
		if (ret == null) {
			String errMsg = NLS.bind(Errors.provider_not_found, options);
			LOGGER.logp(Level.WARNING, CNAME, "getSoftphoneServiceProvider", errMsg); //$NON-NLS-1$
			StringBuffer sb = new StringBuffer();
			sb.append('\n').append(errMsg);
			for (int i = 0; i < spiList.size(); i++) {
				SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
				sb.append("provider[").append(i).append("]=").append(spi).append( //$NON-NLS-1$ //$NON-NLS-2$ 
					" available=").append(spi.isServiceAvailable()).append(" callable=").append( //$NON-NLS-1$ //$NON-NLS-2$
					spi.isCallable(addresses, options)).append('\n');
			}
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER
					.logp(Level.FINE, CNAME, "getSoftphoneServiceProvider", sb.toString()); //$NON-NLS-1$
			}
			throw new TelephonyServiceException(errMsg);
		}
		return ret;
	}

	/**
	 * Returns null rather than throwing when Activator has no default instance;
	 * isCapabilitySupported turns that null into false. Otherwise the first provider reporting the
	 * capability wins, or UnsupportedCapabilityException names the capability.
	 */
	SoftphoneServiceProvider getSoftphoneServiceProviderCapability(String capability)
			throws TelephonyServiceException {
		Activator a = Activator.getDefault();
		if (a == null) {
			return null;
		}
		SoftphoneServiceProvider ret = null;
		List spiList = a.getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
			if (spi.isCapabilitySupported(capability)) {
				ret = spi;
				break;
			}
		}
		if (ret == null) {
			throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":" //$NON-NLS-1$
				+ capability);
		}
		return ret;
	}

	/**
	 * Asks every provider to pause its calls, passing one key to exclude; callers pass a call id,
	 * a call key or a ServiceProviderId value.
	 */
	void pauseOtherSoftphoneCalls(String exclude) {
		List spiList = Activator.getDefault().getSoftphoneServiceProviders();
		for (int i = 0; i < spiList.size(); i++) {
			SoftphoneServiceProvider spi = (SoftphoneServiceProvider) spiList.get(i);
			spi.pauseOtherSoftphoneCalls(exclude);
		}
	}

	/**
	 * Plays through the SIP provider's audio player, obtained with a null callId, without
	 * consulting the provider list; failures are logged and rethrown.
	 */
	public void playAudioFile(String filePath) throws TelephonyServiceException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "playAudioFile", "filePath=" + filePath); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			Activator.getDefault().getSIPSoftphoneServiceProvider().getAudioPlayer(null).play(filePath);
		} catch (TelephonyServiceException tse) {
			LOGGER.logp(Level.WARNING, CNAME, "playAudioFile", tse.toString(), tse); //$NON-NLS-1$
			throw tse;
		}
	}

}
