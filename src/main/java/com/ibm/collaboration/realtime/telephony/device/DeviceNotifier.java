/*
 * Lets listeners register and unregister for device events; either call may fail with
 * TelephonyServiceException.
 */
package com.ibm.collaboration.realtime.telephony.device;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

/**
 * A source of device events.
 */
public interface DeviceNotifier {
    public void addListener(DeviceListener listener) throws TelephonyServiceException;
    public void removeListener(DeviceListener listener) throws TelephonyServiceException;
}
