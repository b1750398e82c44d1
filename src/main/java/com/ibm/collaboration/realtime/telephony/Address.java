/*
 * A mutable description of one call party. Each getter has a matching setter, and the flags mark a
 * device, an offline party and a URI that was transformed. CallFactory.createAddress makes them,
 * and being Serializable they can be serialized.
 */
package com.ibm.collaboration.realtime.telephony;

import java.io.Serializable;

/**
 * One party of a call: who it is, in which community, and the URI it is reached at.
 */
public interface Address extends Serializable {
    public String getAddressUri();
    public String getCommunityId();
    public String getDeviceId();
    public String getIpAddress();
    public String getParticipantId();
    public String getParticipantName();
    /** The lowercased scheme of the address URI, or null. */
    public String getProtocol();
    public boolean isDevice();
    public boolean isOffline();
    /** True once the URI was replaced by a looked-up telephone number. */
    public boolean isAddressUriTransformed();
    /**
     * Changing the URI can change what getProtocol returns, since that is the URI's scheme.
     */
    public void setAddressUri(String uri);
    public void setCommunityId(String communityId);
    public void setDeviceId(String deviceId);
    public void setIpAddress(String ipAddress);
    public void setIsDevice(boolean isDevice);
    public void setIsOffline(boolean isOffline);
    public void setIsAddressUriTrasformed(boolean isAddressUriTransformed);
    public void setParticipantId(String participantId);
    public void setParticipantName(String participantName);
}
