/*
 * Answers device queries for the softphone from preferences and from the media engine the adapter
 * currently returns, which is fetched again on every call rather than held. Muting, playback and
 * resolution all go through that engine, which may be absent: muting and resolution then throw
 * UnsupportedCapabilityException, while play does nothing. Volume control is never supported. The
 * device lists come from the interface's own default methods, with the default-device label put
 * first.
 */
package com.ibm.collaboration.realtime.telephony.softphone.service;

import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.exception.UnsupportedCapabilityException;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.internal.device.VideoResolution;
import com.ibm.collaboration.realtime.telephony.softphone.media.MediaEngine;
import com.ibm.collaboration.realtime.telephony.softphone.media.MediaException;
import com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The computer's audio and video devices as the softphone uses them: muting goes to the media
 * engine of the adapter's softphone, sounds are played by it, and the pause and resume sounds
 * come from the preferences "sound.pause.call" and "sound.resume.call".
 */
public class SoftphoneDeviceController implements AudioVideoDeviceController {

	private final SoftphoneServiceAdapter adapter;
	/** The chosen devices and boost; the engine stand-in opens no device. */
	private String microphone, speaker;
	/**
	 * Starts enabled until setMicrophoneBoostEnabled(false) is called.
	 */
	private boolean microphoneBoost = true;

	public SoftphoneDeviceController(SoftphoneServiceAdapter adapter) {
		this.adapter = adapter;
	}

	/** True when the preference "audio.enabled" allows audio (the default). */
	public boolean hasAudio() {
		return Preferences.getPreferences().getBoolean("audio.enabled"); //$NON-NLS-1$
	}

	/** True when the preference "video.enabled" allows video. */
	public boolean hasVideo() {
		return Preferences.getPreferences().getBoolean("video.enabled"); //$NON-NLS-1$
	}

	/**
	 * Always false, so callers find no optional capability offered, whatever name they ask about.
	 */
	public boolean isCapabilitySupported(String capability) {
		return false;
	}

	public double getMicrophoneVolume() throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability);
	}

	public void setMicrophoneVolume(double volume) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability);
	}

	public String getPauseCallSound() {
		return sound("sound.pause.call"); //$NON-NLS-1$
	}

	public String getResumeCallSound() {
		return sound("sound.resume.call"); //$NON-NLS-1$
	}

	/**
	 * The four muting methods differ only in the two flags they pass to mute, which picks the
	 * engine call and the muted state.
	 */
	public void muteMicrophone(String callId) throws TelephonyServiceException {
		mute(callId, true, false);
	}

	public void unmuteMicrophone(String callId) throws TelephonyServiceException {
		mute(callId, false, false);
	}

	public void muteVideo(String callId) throws TelephonyServiceException {
		mute(callId, true, true);
	}

	public void unmuteVideo(String callId) throws TelephonyServiceException {
		mute(callId, false, true);
	}

	/** The system's default device first, then the microphones of Java Sound. */
	public List<String> getAvailableMicrophoneDevices() throws TelephonyServiceException {
		return withDefault(AudioVideoDeviceController.super.getAvailableMicrophoneDevices());
	}

	public List<String> getAvailableSpeakerDevices() throws TelephonyServiceException {
		return withDefault(AudioVideoDeviceController.super.getAvailableSpeakerDevices());
	}

	/**
	 * Copies the list before inserting so the passed list is not changed, then puts the default
	 * label at index 0: [A, B] becomes [default, A, B], and an empty list becomes [default].
	 */
	private static List<String> withDefault(List<String> devices) {
		List<String> result = new ArrayList<String>(devices);
		result.add(0, Messages.default_device);
		return result;
	}

	public void setMicrophoneDevice(String name) {
		microphone = name;
	}

	public void setSpeakerDevice(String name) {
		speaker = name;
	}

	public void setMicrophoneBoostEnabled(boolean enabled) {
		microphoneBoost = enabled;
	}

	/** Plays the sound file outside any call. */
	public void play(String pathname) throws TelephonyServiceException {
		// With no engine the call returns quietly and nothing is played; engine failures reach the
		// caller wrapped in TelephonyServiceException.
		MediaEngine engine = adapter.getMediaEngine();
		if (engine != null) {
			try {
				engine.startPlayback(null, pathname);
			} catch (MediaException e) {
				throw new TelephonyServiceException(e);
			}
		}
	}

	/** The first resolution the media engine's video codecs offer. */
	public VideoResolution getResolution() throws TelephonyServiceException {
		MediaEngine engine = adapter.getMediaEngine();
		try {
			// A missing engine and a null or empty list both end as
			// UnsupportedCapabilityException; otherwise index 0 is returned, so the engine's order
			// decides the result.
			List<VideoResolution> resolutions = engine == null ? null : engine.getSupportedResolutions();
			if (resolutions == null || resolutions.isEmpty()) {
				throw new UnsupportedCapabilityException(Errors.unsupported_capability);
			}
			return resolutions.get(0);
		} catch (MediaException e) {
			throw new TelephonyServiceException(e);
		}
	}

	private void mute(String callId, boolean muted, boolean video) throws TelephonyServiceException {
		MediaEngine engine = adapter.getMediaEngine();
		// Without an engine muting cannot take effect, so the caller gets
		// UnsupportedCapabilityException rather than a silent no-op.
		if (engine == null) {
			throw new UnsupportedCapabilityException(Errors.unsupported_capability);
		}
		try {
			if (video) {
				engine.muteVideo(callId, muted);
			} else {
				engine.muteMicrophone(callId, muted);
			}
		} catch (MediaException e) {
			throw new TelephonyServiceException(e);
		}
	}

	private static String sound(String key) {
		String value = Preferences.getPreferences().getString(key);
		// A missing and an empty preference both give null, so callers need test only for null.
		return value == null || value.length() == 0 ? null : value;
	}
}
