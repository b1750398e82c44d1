/*
 * Wraps a provider's call id string together with the provider's own data, plus a connection id
 * and community that can be set later. The community and the conference flag are read from the
 * provider data when that data is a Properties object.
 */
package com.ibm.collaboration.realtime.telephony.internal.service;

/**
 * A provider's id of a call, with the provider's own data about it.
 */
public class CallId {
    private final String _id;
    private final Object _providerData;
    private String _connectionId;
    private String _communityId;

    public CallId(String id, Object providerData) {
        _id = id;
        _providerData = providerData;
    }
    public String getId() {
        return _id;
    }
    public Object getProviderData() {
        return _providerData;
    }
    /** The community of the call, as its provider data tells it ("communityId"). */
    public String getCommunityId() {
        // A community set through setCommunityId wins. Otherwise the Properties key "communityId"
        // is used. Any other kind of data gives null.
        return _communityId != null ? _communityId : _providerData instanceof java.util.Properties
                ? ((java.util.Properties) _providerData).getProperty("communityId") : null; //$NON-NLS-1$
    }
    public void setCommunityId(String communityId) {
        _communityId = communityId;
    }
    /** True when the provider data marks the call as a conference ("conferenceCall"). */
    public boolean isConferenceCall() {
        // Only "true", in any case, counts. Data that is not Properties always gives false.
        return _providerData instanceof java.util.Properties
                && Boolean.parseBoolean(((java.util.Properties) _providerData).getProperty("conferenceCall")); //$NON-NLS-1$
    }
    /** The id of the provider's connection that carries the call. */
    public String getConnectionId() {
        return _connectionId;
    }
    public void setConnectionId(String connectionId) {
        _connectionId = connectionId;
    }
    public String toString() {
        // Gives only the id string, without the provider data.
        return _id;
    }
}
