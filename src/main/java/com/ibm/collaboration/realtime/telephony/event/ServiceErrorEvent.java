/*
 * Reports a service error with a severity name, an error code and the causing exception, on top of
 * the service event fields.
 */
package com.ibm.collaboration.realtime.telephony.event;

/**
 * The call service reports an error.
 */
public interface ServiceErrorEvent extends ServiceEvent {
    public String getSeverity();
    public String getErrorCode();
    public Throwable getException();
    /** Takes a java.util.logging level name, such as "severe". */
    public void setSeverity(String value);
    public void setErrorCode(String value);
}
