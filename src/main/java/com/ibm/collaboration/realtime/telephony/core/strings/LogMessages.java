/*
 * Log texts bound by Eclipse NLS. The static block fills each public static String field, once
 * during class initialization, from the key of the same name in the logmessages properties bundle.
 * Fields are matched by name only, so each field needs a matching key. One that lacks a key gets
 * NLS's missing-message text instead of null, and keys without a field are ignored. Names with
 * numeric suffixes, such as TelephonyCallHandler_19, are keys like any other and must match the
 * bundle exactly.
 */
package com.ibm.collaboration.realtime.telephony.core.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Log texts of the telephony core and its user interface.
 */
public class LogMessages extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.telephony.core.strings.logmessages"; //$NON-NLS-1$

    public static String CListener_9;
    public static String SoundDevices_0;
    public static String TelephonyCallHandler_1;
    public static String TelephonyCallHandler_19;
    public static String TelephonyCallHandler_3;
    public static String TelephonyInviteDialog_11;
    public static String TelephonyInviteDialog_13;
    public static String TelephonyInviteDialog_15;
    public static String TelephonyInviteDialog_17;
    public static String TelephonyInviteDialog_19;
    public static String TelephonyInviteDialog_21;
    public static String TelephonyInviteDialog_9;
    public static String accepted_call;
    public static String adding_endpoint;
    public static String alert_incoming_call;
    public static String applying_setting_sound_alert_passed;
    public static String applying_setting_sound_devices_passed;
    public static String applying_setting_video_devices_passed;
    public static String cannot_create_layout;
    public static String cannot_get_audioDeviceController;
    public static String cannot_load_endpoints;
    public static String cannot_save_endpoints;
    public static String cannot_set_audio_device;
    public static String disconnectCallWindowsNoCommunityId;
    public static String endpoint_provider_error;
    public static String error_cannot_create_manual_dialin_account;
    public static String error_cannot_get_meeting_conference_settings_manager;
    public static String error_cannot_remove_manual_dialin_account;
    public static String error_cannot_update_meetings;
    public static String failed_apply_setting;
    public static String failed_create_sound_alert;
    public static String got_start_video;
    public static String headsetAcceptingCall;
    public static String headsetEndingCall;
    public static String headsetHoldPressed;
    public static String headsetMutePressed;
    public static String headsetNoActiveCall;
    public static String headsetNotifierNotFound;
    public static String headsetTalkPressed;
    public static String headsetUnknownEvent;
    public static String load_callvalidator_failed;
    public static String loading_telephony_service;
    public static String local_call_listener;
    public static String preferred_number_is_saved;
    public static String show_call_computer;
    public static String warn_service_provider_problem;
    public static String warn_telephone_number_service_problem;

    static {
        // Binding happens during class initialization, which the first read of any field triggers,
        // so callers never see the fields unset.
        NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
    }
}
