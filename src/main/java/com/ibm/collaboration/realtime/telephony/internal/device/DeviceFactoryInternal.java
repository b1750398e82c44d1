/*
 * Makes device value objects; a single instance, created when the class loads, is shared through
 * getInstanceInternal, and each createVideoResolution returns a new, separate VideoResolutionImpl.
 */
package com.ibm.collaboration.realtime.telephony.internal.device;

import com.ibm.collaboration.realtime.telephony.impl.device.VideoResolutionImpl;

/**
 * Creates the device value objects.
 */
public class DeviceFactoryInternal {
    private static final DeviceFactoryInternal _instance = new DeviceFactoryInternal();

    public static DeviceFactoryInternal getInstanceInternal() {
        return _instance;
    }
    public VideoResolution createVideoResolution() {
        return new VideoResolutionImpl();
    }
}
