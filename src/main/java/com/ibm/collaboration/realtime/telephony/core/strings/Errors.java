package com.ibm.collaboration.realtime.telephony.core.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Error texts of the telephony core.
 */
public class Errors extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.telephony.core.strings.errors"; //$NON-NLS-1$

    public static String inactive_call;
    public static String invalid_address_uri;
    public static String invalid_event_type;
    public static String invalid_parameter;
    public static String no_service_provider;
    public static String null_parameter;
    public static String telephone_number_not_found;
    public static String provider_not_found;
    public static String unknown_call;
    public static String unknown_participant;
    public static String unknown_service_error;
    public static String unsupported_capability;
    public static String userconfig_unavailable_incomplete_confguration;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Errors.class);
    }
}
