/*
 * Wraps the shared SoftphoneDeviceController for one call: every query and setting passes straight
 * through to it, and only microphone muting adds this call's id, so muting here reaches the media
 * engine for this call alone.
 */
package com.ibm.collaboration.realtime.telephony.softphone.service;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.internal.device.VideoResolution;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;

/**
 * The devices of one softphone call: the shared controller, with muting applied to this call.
 */
public class SoftphoneCallDeviceController implements AudioVideoDeviceController {

	/**
	 * Its getId() string is the key the shared controller hands to the media engine when muting.
	 */
	private final CallId callId;
	private final SoftphoneDeviceController devices;

	public SoftphoneCallDeviceController(CallId callId, SoftphoneDeviceController devices) {
		this.callId = callId;
		this.devices = devices;
	}

	public boolean hasAudio() {
		return devices.hasAudio();
	}

	public boolean hasVideo() {
		return devices.hasVideo();
	}

	public boolean isCapabilitySupported(String capability) {
		return devices.isCapabilitySupported(capability);
	}

	/**
	 * The shared controller always throws UnsupportedCapabilityException here, as it does for
	 * setMicrophoneVolume.
	 */
	public double getMicrophoneVolume() throws TelephonyServiceException {
		return devices.getMicrophoneVolume();
	}

	public void setMicrophoneVolume(double volume) throws TelephonyServiceException {
		devices.setMicrophoneVolume(volume);
	}

	public VideoResolution getResolution() throws TelephonyServiceException {
		return devices.getResolution();
	}

	public String getPauseCallSound() {
		return devices.getPauseCallSound();
	}

	public String getResumeCallSound() {
		return devices.getResumeCallSound();
	}

	/**
	 * Throws UnsupportedCapabilityException while the adapter has no media engine.
	 */
	public void muteMicrophone() throws TelephonyServiceException {
		devices.muteMicrophone(callId.getId());
	}

	public void unmuteMicrophone() throws TelephonyServiceException {
		devices.unmuteMicrophone(callId.getId());
	}
}
