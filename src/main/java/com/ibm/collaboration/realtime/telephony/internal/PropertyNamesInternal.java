/*
 * The property names that conference settings are copied into a call's properties under.
 */
package com.ibm.collaboration.realtime.telephony.internal;

/**
 * Names of the conference settings that are copied into a call's properties.
 */
public interface PropertyNamesInternal {
    /**
     * The same name that ProviderConferenceSettings and ServiceProviderManagerImpl write as the
     * literal "ServiceProviderId", so a change here must be made there as well.
     */
    public static final String SERVICE_PROVIDER_ID = "ServiceProviderId";
    public static final String CONFERENCE_SERVICE_NAME = "ConferenceServiceName";
    public static final String CALL_MEDIA = "CallMedia";
    public static final String SIP_CONFERENCE_ENABLED = "SIPConferenceEnabled";
    public static final String TELEPHONE_CONFERENCE_ENABLED = "TelephoneConferenceEnabled";
    public static final String VIDEO_CONFERENCE_ENABLED = "VideoConferenceEnabled";
    public static final String PASSCODE_REQUIRED = "PasscodeRequired";
    public static final String CLIENT_ID_REQUIRED = "ClientIdRequired";
    public static final String CLIENT_PASSWORD_REQUIRED = "ClientPasswordRequired";
}
