package com.ibm.collaboration.realtime.telephony.impl.event;

import com.ibm.collaboration.realtime.telephony.event.ServiceErrorEvent;
import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;
import java.util.logging.Level;

/**
 * An error of a call service, with a severity taken from a logging level name.
 */
public class ServiceErrorEventImpl extends CallEventImpl implements ServiceErrorEvent {
    private static final long serialVersionUID = 1L;
    private int _severity = Level.SEVERE.intValue();
    private String _errorCode = null;
    private String _communityId = null;
    private transient Throwable _exception = null;

    ServiceErrorEventImpl() {
    }
    public String getServiceType() {
        return CallServiceProvider.SERVICE_TYPE;
    }
    public String getCommunityId() {
        return _communityId;
    }
    public int getSeverity() {
        return _severity;
    }
    public void setSeverity(String value) {
        _severity = Level.parse(value.toUpperCase()).intValue();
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
    private String _providerId = null;
    public String getProviderId() {
        return _providerId;
    }
    public void setProviderId(String value) {
        _providerId = value;
    }
}
