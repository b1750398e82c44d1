/*
 * An immutable event carrying only its type string, which is set at construction and read through
 * getEventType.
 */
package com.ibm.collaboration.realtime.telephony.device;

/**
 * An event of a device, such as "headsetTalkPressed".
 */
public class DeviceEvent {
    private final String _eventType;

    public DeviceEvent(String eventType) {
        _eventType = eventType;
    }
    public String getEventType() {
        return _eventType;
    }
}
