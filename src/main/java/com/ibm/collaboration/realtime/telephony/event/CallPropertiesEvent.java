/*
 * Adds a call's changed properties, as one Properties object that can be read and replaced, to the
 * base call event.
 */
package com.ibm.collaboration.realtime.telephony.event;

import java.util.Properties;

/**
 * The properties of a call changed.
 */
public interface CallPropertiesEvent extends CallEvent {
    public Properties getProperties();
    public void setProperties(Properties value);
}
