/*
 * Serializable base holding an event type, free-text details and provider data; toString gives the
 * simple class name and the type, so an instance of this class with type "x" prints
 * "TelephonyEventImpl[x]".
 */
package com.ibm.collaboration.realtime.telephony.impl.event;

import java.io.Serializable;

/**
 * Base of the event beans: the event type, details and the provider's own data.
 */
public class TelephonyEventImpl implements Serializable {
    private static final long serialVersionUID = 1L;
    private String _eventType = null;
    private String _details = null;
    /**
     * Transient, so provider data is not serialized and comes back null after deserialization,
     * while type and details survive.
     */
    private transient Object _providerData = null;

    public String getEventType() {
        return _eventType;
    }
    public void setEventType(String value) {
        _eventType = value;
    }
    public String getDetails() {
        return _details;
    }
    public void setDetails(String value) {
        _details = value;
    }
    public Object getProviderData() {
        return _providerData;
    }
    public void setProviderData(Object value) {
        _providerData = value;
    }
    public String toString() {
        return getClass().getSimpleName() + "[" + _eventType + "]";
    }
}
