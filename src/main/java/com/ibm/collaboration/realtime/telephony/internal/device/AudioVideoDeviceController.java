package com.ibm.collaboration.realtime.telephony.internal.device;

import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.exception.UnsupportedCapabilityException;
import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import com.ibm.collaboration.realtime.telephony.device.VideoChatDeviceController;
import com.ibm.collaboration.realtime.telephony.device.VoiceChatDeviceController;

/**
 * Controls the audio and the video devices of a computer endpoint.
 */
public interface AudioVideoDeviceController extends VoiceChatDeviceController, VideoChatDeviceController {
    public boolean hasAudio();
    /** Names of the computer's sound input devices (Java Sound mixers that can capture). */
    public default List<String> getAvailableMicrophoneDevices() throws TelephonyServiceException {
        return mixers(TargetDataLine.class);
    }
    /** Names of the computer's sound output devices (Java Sound mixers that can play). */
    public default List<String> getAvailableSpeakerDevices() throws TelephonyServiceException {
        return mixers(SourceDataLine.class);
    }
    private static List<String> mixers(Class<?> lineType) {
        List<String> names = new ArrayList<String>();
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (AudioSystem.getMixer(info).isLineSupported(new Line.Info(lineType))) {
                names.add(info.getName());
            }
        }
        return names;
    }
    public default void setMicrophoneDevice(String name) throws TelephonyServiceException {
        throw unsupported("setMicrophoneDevice"); //$NON-NLS-1$
    }
    public default void setSpeakerDevice(String name) throws TelephonyServiceException {
        throw unsupported("setSpeakerDevice"); //$NON-NLS-1$
    }
    public default double getSpeakerVolume() throws TelephonyServiceException {
        throw unsupported("getSpeakerVolume"); //$NON-NLS-1$
    }
    public default void setSpeakerVolume(double volume) throws TelephonyServiceException {
        throw unsupported("setSpeakerVolume"); //$NON-NLS-1$
    }
    public default void setMicrophoneBoostEnabled(boolean enabled) throws TelephonyServiceException {
        throw unsupported("setMicrophoneBoostEnabled"); //$NON-NLS-1$
    }
    /** A named switch of the media engine (usePulseAudio, oss, restartRequired...); off unless the device says. */
    public default boolean isFeatureEnabled(String feature) throws TelephonyServiceException {
        return false;
    }
    public default void setFeature(String feature, String value) throws TelephonyServiceException {
        throw unsupported("setFeature"); //$NON-NLS-1$
    }
    public default void stopAudioTest() throws TelephonyServiceException {
    }
    public default void stopLocalPreview() throws TelephonyServiceException {
    }
    public default boolean isVideoSupported() throws TelephonyServiceException {
        return hasVideo();
    }
    /** The camera in use, or null when there is none. */
    public default String getCameraDevice() throws TelephonyServiceException {
        return null;
    }
    private static TelephonyServiceException unsupported(String operation) {
        return new UnsupportedCapabilityException(Errors.unsupported_capability + ":" + operation); //$NON-NLS-1$
    }
}
