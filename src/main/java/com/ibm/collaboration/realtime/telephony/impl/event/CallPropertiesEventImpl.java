/*
 * Call event carrying the call's properties, which start null and are returned as the very object
 * passed to setProperties.
 */
package com.ibm.collaboration.realtime.telephony.impl.event;

import com.ibm.collaboration.realtime.telephony.event.CallPropertiesEvent;
import java.util.Properties;

/**
 * The properties of a call changed.
 */
public class CallPropertiesEventImpl extends CallEventImpl implements CallPropertiesEvent {
    private static final long serialVersionUID = 1L;
    private Properties _properties = null;

    CallPropertiesEventImpl() {
    }
    public Properties getProperties() {
        return _properties;
    }
    public void setProperties(Properties value) {
        _properties = value;
    }
}
