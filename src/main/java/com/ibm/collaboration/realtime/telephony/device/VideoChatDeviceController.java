/*
 * Extends the capability query of its parent with hasVideo.
 */
package com.ibm.collaboration.realtime.telephony.device;

/**
 * Controls the camera of video chats.
 */
public interface VideoChatDeviceController extends PhoneDeviceController {
    public boolean hasVideo();
}
