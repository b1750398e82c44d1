/*
 * Holds the data of a call-related telephony event as plain fields that setters fill in and
 * getters read back, on top of the common event state in TelephonyEventImpl. Only the call id is
 * checked when set. Every other field accepts any value, including null.
 */
package com.ibm.collaboration.realtime.telephony.impl.event;

import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.exception.ExceptionThrower;
import com.ibm.collaboration.realtime.telephony.exception.InvalidParameterException;
import com.ibm.collaboration.realtime.telephony.internal.event.CallEventInternal;

public class CallEventImpl extends TelephonyEventImpl implements CallEventInternal {

    private static final long serialVersionUID = 1L;

    /**
     * Fields start as null or false, so a getter called before its setter returns that default.
     */
    private String _addressUri            = null;
    private String _callId                = null;
    /**
     * The audio-only and video-only flags are independent, and neither setter clears the other.
     */
    private boolean _isAudioOnly          = false;
    private boolean _isVideoOnly          = false;
    private String _participantId         = null;
    private String _reason                = null;

    /**
     * Subclasses in this package, such as IncomingCallEventImpl, chain to this constructor
     * implicitly.
     */
    CallEventImpl() {
        // package level constructor to prevent direct use
    }

    @Override
    public String getAddressUri() {
        return _addressUri;
    }

    @Override
    public String getCallId() {
        return _callId;
    }

    @Override
    public String getParticipantId() {
        return _participantId;
    }

    @Override
    public String getReason() {
        return _reason;
    }

    @Override
    public boolean isAudioOnly() {
        return _isAudioOnly;
    }

    @Override
    public boolean isVideoOnly() {
        return _isVideoOnly;
    }

    @Override
    public void setAddressUri(String value) {
        _addressUri = value;
    }

    @Override
    public void setCallId(String value) {
        // A null id, an empty string or one made only of whitespace such as "  " is rejected with
        // an InvalidParameterException handed to ExceptionThrower. trim() is used only for the
        // test, so a valid id is stored with its surrounding spaces intact.
        if ( value==null || value.trim().length()==0 ) {
            ExceptionThrower.throwRuntimeException( new InvalidParameterException(
            Errors.invalid_parameter) );
        }
        _callId = value;
    }

    @Override
    public void setIsAudioOnly(boolean value) {
        _isAudioOnly = value;
    }

    @Override
    public void setIsVideoOnly(boolean value) {
        _isVideoOnly = value;
    }

    @Override
    public void setParticipantId(String value) {
        _participantId = value;
    }

    @Override
    public void setReason(String value) {
        _reason = value;
    }

}
