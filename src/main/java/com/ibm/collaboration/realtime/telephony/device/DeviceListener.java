/*
 * A one-method callback that receives each device event and may throw TelephonyServiceException.
 */
package com.ibm.collaboration.realtime.telephony.device;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

/**
 * Receives device events.
 */
public interface DeviceListener {
    public void processDeviceEvent(DeviceEvent event) throws TelephonyServiceException;
}
