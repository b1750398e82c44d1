/*
 * Extends the call event with the details of an incoming call: who called and at which address,
 * the community and place, the conference participants, the kind of call and the action to take on
 * it. The constructor sets the event type to "incomingCall", and the action starts as "default".
 * The setters keep the audio and telephone flags from both being true, and the voice-chat
 * accessors are aliases for the audio flag.
 */
package com.ibm.collaboration.realtime.telephony.impl.event;

import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.exception.ExceptionThrower;
import com.ibm.collaboration.realtime.telephony.exception.InvalidParameterException;
import com.ibm.collaboration.realtime.telephony.internal.event.IncomingCallEventInternal;

import java.util.List;

public class IncomingCallEventImpl extends CallEventImpl implements IncomingCallEventInternal {

    private static final long serialVersionUID = 1L;

    /**
     * Only "accept", "reject" and "default" pass setAction, so the initial value is already one of
     * the allowed ones.
     */
    private String _action                  = "default";
    private String _calledAddressUri        = null;
    private String _callerName              = null;
    private String _communityId             = null;
    /**
     * The raw List is stored as given and the getter returns that same reference, so a change made
     * through either side is seen by both.
     */
    private List _conferenceParticipantIds  = null;
    private boolean _isAudioCall            = false;
    private boolean _isConferenceCall       = false;
    private boolean _isTelephoneCall        = false;
    private boolean _isVideoCall            = false;
    private String _placeId                 = null;

    IncomingCallEventImpl() {
        // package level constructor to prevent direct use
        setEventType("incomingCall");
    }

    @Override
    public String getAction() {
        return _action;
    }

    @Override
    public String getCalledAddressUri() {
        return _calledAddressUri;
    }

    @Override
    public String getCallerName() {
        return _callerName;
    }

    @Override
    public String getCommunityId() {
        return _communityId;
    }

    @Override
    public List getConferenceParticipantIds() {
        return _conferenceParticipantIds;
    }

    @Override
    public String getPlaceId() {
        return _placeId;
    }

    @Override
    public boolean isAudioCall() {
        return _isAudioCall;
    }

    @Override
    public boolean isConferenceCall() {
        return _isConferenceCall;
    }

    @Override
    public boolean isTelephoneCall() {
        return _isTelephoneCall;
    }

    @Override
    public boolean isVideoCall() {
        return _isVideoCall;
    }

    /**
     * Reads the audio flag, so voice chat and audio call always report the same value.
     */
    @Override
    public boolean isVoiceChat() {
        return _isAudioCall;
    }

    @Override
    public void setAction(String value) {
        // The constants are compared against value, so a null action fails all three tests and is
        // rejected like any other unknown string. Because equals is case-sensitive, "ACCEPT" is
        // also rejected.
        if ( !"accept".equals(value)  &&
             !"reject".equals(value)  &&
             !"default".equals(value)
        ) {
            ExceptionThrower.throwRuntimeException( new InvalidParameterException(
                Errors.invalid_parameter) );
        }
        _action = value;
    }

    @Override
    public void setCalledAddressUri(String value) {
        _calledAddressUri = value;
    }

    @Override
    public void setCallerName(String value) {
        _callerName = value;
    }

    @Override
    public void setCommunityId(String value) {
        _communityId = value;
    }

    @Override
    public void setConferenceParticipantIds(List value) {
        _conferenceParticipantIds = value;
    }

    @Override
    public void setIsAudioCall(boolean value) {
        _isAudioCall = value;
        // Setting audio to true clears the telephone flag, but setting it to false leaves the
        // telephone flag alone. For example, setIsTelephoneCall(true) then setIsAudioCall(true)
        // ends with audio true and telephone false.
        if ( value ) _isTelephoneCall = false;
    }

    @Override
    public void setIsConferenceCall(boolean value) {
        _isConferenceCall = value;
    }

    @Override
    public void setIsTelephoneCall(boolean value) {
        _isTelephoneCall = value;
        // Mirror of setIsAudioCall: a true value clears the audio flag, so the last setter called
        // with true wins.
        if ( value ) _isAudioCall = false;
    }

    @Override
    public void setIsVideoCall(boolean value) {
        _isVideoCall = value;
    }

    @Override
    public void setIsVoiceChat(boolean value) {
        setIsAudioCall(value);
    }

    @Override
    public void setPlaceId(String value) {
        _placeId = value;
    }

}
