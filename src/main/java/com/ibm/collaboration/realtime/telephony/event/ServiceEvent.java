package com.ibm.collaboration.realtime.telephony.event;

/**
 * The call service of a type became available or unavailable in a community.
 */
public interface ServiceEvent extends CallEvent {
    public String getServiceType();
    public String getCommunityId();
    /** The id of the call service provider the event is about. */
    public String getProviderId();
}
