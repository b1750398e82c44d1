package com.ibm.collaboration.realtime.telephony.event;

/**
 * The call service reports an error.
 */
public interface ServiceErrorEvent extends ServiceEvent {
    public int getSeverity();
    public String getErrorCode();
    public Throwable getException();
}
