package com.ibm.telephony.headset;

import com.ibm.collaboration.realtime.telephony.device.DeviceEvent;
import com.ibm.collaboration.realtime.telephony.device.DeviceListener;
import com.ibm.collaboration.realtime.telephony.device.HeadsetNotifier;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a headset driver: offered through the service hub as the HeadsetNotifier; a button
 * pressed on the headset ({@link #press}) reaches each listener as a device event of that type
 * ("headsetHoldPressed", "headsetMutePressed", "headsetTalkPressed", "headsetVolumeUpPressed"...).
 */
public class Headset implements HeadsetNotifier {
    private final List<DeviceListener> _listeners = new CopyOnWriteArrayList<DeviceListener>();

    public void addListener(DeviceListener listener) {
        _listeners.add(listener);
    }

    public void removeListener(DeviceListener listener) {
        _listeners.remove(listener);
    }

    public void press(String eventType) throws TelephonyServiceException {
        for (DeviceListener listener : _listeners) {
            listener.processDeviceEvent(new DeviceEvent(eventType));
        }
    }
}
