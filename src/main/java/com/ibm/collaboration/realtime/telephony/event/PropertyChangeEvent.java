/*
 * Names one changed property of a call or participant and gives its new value, both as strings.
 */
package com.ibm.collaboration.realtime.telephony.event;

/**
 * A property of a call or participant changed.
 */
public interface PropertyChangeEvent extends CallEvent {
    public String getPropertyName();
    public String getPropertyValue();
}
