/*
 * Adds three things to its parent's capability query: microphone volume, read and set as a double,
 * and the names of the sound files for pausing and for resuming a call.
 */
package com.ibm.collaboration.realtime.telephony.device;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

/**
 * Controls the microphone and speaker of voice chats.
 */
public interface VoiceChatDeviceController extends PhoneDeviceController {
    public double getMicrophoneVolume() throws TelephonyServiceException;
    public void setMicrophoneVolume(double volume) throws TelephonyServiceException;
    /** The sound file played when a call is paused, or null. */
    public String getPauseCallSound();
    /** The sound file played when a call is resumed, or null. */
    public String getResumeCallSound();
}
