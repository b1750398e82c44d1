/*
 * Message texts loaded by Eclipse NLS. When the class is first used, the static initializer binds
 * each public static String field to the key of the same name in the errors properties bundle. A
 * field with no key in the bundle gets NLS's missing-message text rather than null, and a key with
 * no field is ignored. Renaming a field therefore means renaming its key as well.
 */
package com.ibm.collaboration.realtime.telephony.core.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Error texts of the telephony core and its user interface.
 */
public class Errors extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.telephony.core.strings.errors"; //$NON-NLS-1$

    public static String inactive_call;
    public static String invalid_address_uri;
    public static String invalid_event_type;
    public static String invalid_parameter;
    public static String name_already_used_please_enter_phone_name;
    public static String no_service_provider;
    public static String null_parameter;
    public static String phone_name_required;
    public static String please_enter_phone_name;
    public static String provider_not_found;
    public static String sametimePhoneFailedToInit;
    public static String sametime_Computer_Softphone_Unavailable;
    public static String telephone_number_not_found;
    public static String telephone_service_unavailable;
    public static String telephone_service_unavailable_msg;
    public static String unable_initialize_softphone;
    public static String unable_start_video;
    public static String unable_stop_video;
    public static String unavailable;
    public static String unavailable_with_colon;
    public static String unique_name_required;
    public static String unknown_call;
    public static String unknown_participant;
    public static String unknown_service_error;
    public static String unsupported_capability;
    public static String userconfig_unavailable_incomplete_confguration;
    public static String video_failed_to_initialize;
    public static String video_failed_to_initialize_transfer;
    public static String yourAlternateNumberWillBeUsed;

    static {
        // Must run in the static initializer, so the fields are filled before any of them is read.
        NLS.initializeMessages(BUNDLE_NAME, Errors.class);
    }
}
