/*
 * Base of the device controllers; it only answers whether a named capability is supported.
 */
package com.ibm.collaboration.realtime.telephony.device;

/**
 * Controls the telephone device of a provider.
 */
public interface PhoneDeviceController {
    public boolean isCapabilitySupported(String capability);
}
