package com.ibm.collaboration.realtime.telephony.internal.device;

import com.ibm.collaboration.realtime.telephony.device.VideoChatDeviceController;
import com.ibm.collaboration.realtime.telephony.device.VoiceChatDeviceController;

/**
 * Controls the audio and the video devices of a computer endpoint.
 */
public interface AudioVideoDeviceController extends VoiceChatDeviceController, VideoChatDeviceController {
    public boolean hasAudio();
}
