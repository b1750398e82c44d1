/*
 * Holds one call participant's address as plain mutable fields: community, device, IP address,
 * participant id and name, offline and device flags, and a URI. Only the URI is checked when it is
 * set, and the protocol is derived from it each time it is asked for rather than stored.
 */
package com.ibm.collaboration.realtime.telephony.impl;

import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.exception.ExceptionThrower;
import com.ibm.collaboration.realtime.telephony.exception.InvalidParameterException;

public class AddressImpl implements Address {

    public String getAddressUri()
    {
        return _uri;
    }
    
    public String getCommunityId()
    {
        return _communityId;
    }
    
    public String getDeviceId()
    {
        return _deviceId;
    }
    
    public String getIpAddress()
    {
        return _ipAddress;
    }
    
    public String getParticipantId()
    {
        return _participantId;
    }
    
    public String getParticipantName()
    {
        return _participantName;
    }
    
    /**
     * Takes the text before the first colon and lower-cases it, so "SIP:bob@host" gives "sip". A
     * null URI, or one with no colon or a colon at position 0, gives null.
     */
    public String getProtocol()
    {
        String protocol = null;
        if (_uri != null)
        {
            int index = _uri.indexOf(':');
            if (index > 0)
            {
                protocol = _uri.substring(0, index).toLowerCase();
            }
        }
        return protocol;
    }
    
    public boolean isDevice()
    {
        return _isDevice;
    }
    
    public boolean isOffline()
    {
        return _isOffline;
    }
    
    public boolean isAddressUriTransformed() {
        return this._isAddressUriTransformed;
    }
    
    public void setAddressUri(String uri)
    {
        // A non-null URI whose first colon is missing (index -1) or at position 0 is reported
        // through ExceptionThrower as an invalid address URI. Null passes the check and clears the
        // URI.
        if ((uri != null) && (uri.indexOf(':') < 1))
        {
            ExceptionThrower.throwRuntimeException(new InvalidParameterException(Errors.invalid_address_uri));
        }
        _uri = uri;
    }
    
    public void setCommunityId(String communityId)
    {
        _communityId = communityId;
    }
    
    public void setDeviceId(String deviceId)
    {
        _deviceId = deviceId;
    }
    
    public void setIpAddress(String ipAddress)
    {
        _ipAddress = ipAddress;
    }
    
    public void setIsDevice(boolean isDevice)
    {
        _isDevice = isDevice;
    }
    
    public void setIsOffline(boolean isOffline)
    {
        _isOffline = isOffline;
    }
    
    public void setIsAddressUriTrasformed(boolean isAddressUriTransformed) {
        this._isAddressUriTransformed = isAddressUriTransformed;
    }
    
    public void setParticipantId(String participantId)
    {
        _participantId = participantId;
    }
    
    public void setParticipantName(String participantName)
    {
        _participantName = participantName;
    }
    
    /**
     * Prints every field except the URI-transformed flag, in the form [communityId=... uri=...].
     * Null fields print as "null".
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[communityId=").append(_communityId);
        buffer.append(" deviceId=").append(_deviceId);
        buffer.append(" ipAddress=").append(_ipAddress);
        buffer.append(" isDevice=").append(_isDevice);
        buffer.append(" isOffline=").append(_isOffline);
        buffer.append(" participantId=").append(_participantId);
        buffer.append(" participantName=").append(_participantName);
        buffer.append(" uri=").append(_uri).append("]");
        return buffer.toString();
    }

    private String _communityId = null;
    private String _deviceId = null;
    private String _ipAddress = null;
    private boolean _isDevice = false;
    private boolean _isOffline = false;
    /**
     * Only setIsAddressUriTrasformed changes this flag, and isAddressUriTransformed is the only
     * method that reads it.
     */
    private boolean _isAddressUriTransformed = false;
    private String _participantId = null;
    private String _participantName = null;
    private String _uri = null;
    
    private static final long serialVersionUID = 1L;
}
