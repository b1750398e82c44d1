/*
 * Service event describing a failure: a severity that starts as "severe", an optional error code
 * and a throwable. The factory builds it with the no-argument constructor, so its event type stays
 * null until setEventType is called.
 */
package com.ibm.collaboration.realtime.telephony.impl.event;

import com.ibm.collaboration.realtime.telephony.event.ServiceErrorEvent;

/**
 * An error of a call service, with a severity named like a logging level ("severe", "warning", "info").
 */
public class ServiceErrorEventImpl extends ServiceEventImpl implements ServiceErrorEvent {
    private static final long serialVersionUID = 1L;
    private String _severity = "severe";
    private String _errorCode = null;
    /**
     * Transient, so an event that is serialized and read back returns null from getException.
     */
    private transient Throwable _exception = null;

    ServiceErrorEventImpl() {
    }
    public String getSeverity() {
        return _severity;
    }
    public void setSeverity(String value) {
        _severity = value;
    }
    public String getErrorCode() {
        return _errorCode;
    }
    public void setErrorCode(String value) {
        _errorCode = value;
    }
    public Throwable getException() {
        return _exception;
    }
}
