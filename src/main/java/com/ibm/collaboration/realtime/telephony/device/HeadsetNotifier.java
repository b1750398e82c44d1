package com.ibm.collaboration.realtime.telephony.device;

/**
 * Tells its listeners of the buttons pressed on a headset (hold, mute, talk, volume) as device
 * events; a headset driver offers it through the service hub under this interface's name.
 */
public interface HeadsetNotifier extends DeviceNotifier {
}
