/*
 * Adds the service type, community id and provider id to a call event; the factory builds both the
 * available and the unavailable events as this type.
 */
package com.ibm.collaboration.realtime.telephony.event;

/**
 * The call service of a type became available or unavailable in a community.
 */
public interface ServiceEvent extends CallEvent {
    public String getServiceType();
    public String getCommunityId();
    public String getProviderId();
    public void setServiceType(String value);
    public void setCommunityId(String value);
    public void setProviderId(String value);
}
