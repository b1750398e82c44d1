/*
 * Event about a call service: its service type, provider and community, on top of the fields of
 * the call event it extends. The string given to the constructor becomes the event type, for
 * example "serviceAvailable" from the factory; the no-argument constructor leaves it unset.
 */
package com.ibm.collaboration.realtime.telephony.impl.event;

import com.ibm.collaboration.realtime.telephony.event.ServiceEvent;
import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;

/**
 * A call service of a type and provider became available or unavailable in a community.
 */
public class ServiceEventImpl extends CallEventImpl implements ServiceEvent {
    private static final long serialVersionUID = 1L;
    /**
     * Defaults to the call service provider's service type, so events made without setServiceType
     * report that type.
     */
    private String _serviceType = CallServiceProvider.SERVICE_TYPE;
    private String _communityId = null;
    private String _providerId = null;

    ServiceEventImpl() {
    }
    ServiceEventImpl(String eventType) {
        setEventType(eventType);
    }
    public String getServiceType() {
        return _serviceType;
    }
    public void setServiceType(String value) {
        _serviceType = value;
    }
    public String getCommunityId() {
        return _communityId;
    }
    public void setCommunityId(String value) {
        _communityId = value;
    }
    public String getProviderId() {
        return _providerId;
    }
    public void setProviderId(String value) {
        _providerId = value;
    }
}
