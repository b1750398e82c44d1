/*
 * Supplies the texts written to the softphone log. When the class is first used, each public
 * static String field is filled from the logmessages bundle by matching the field name to a key.
 */
package com.ibm.collaboration.realtime.telephony.softphone.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Log messages NLS implementation
 */
public final class LogMessages extends NLS {
  /**
   * Base name of the properties bundle. Renaming a field here requires renaming its key in that
   * bundle, or the field no longer receives its text.
   */
  private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.telephony.softphone.strings.logmessages"; //$NON-NLS-1$

  public static String product_release_build;
  public static String softphone_configuration;
  public static String unable_initialize_softphone;
  public static String unable_negotiate_media;
  public static String unable_initialize_video;
  public static String unable_validate_sip_path;
  public static String unable_dispatch_event;
  public static String sip_timeout_event;
  public static String sip_unsucessful_response;
  public static String warn_softphone_call_service_provider_exists;
  public static String warn_unable_find_required_audio_devices;
  public static String warn_unable_find_required_video_devices;
	public static String warn_problem_softphone_configuration;
	public static String warn_sip_ioexception_event;
	public static String warn_media_negotiation_problem;

  static {
    NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
  }

  // prevent instantiation
  private LogMessages() {
  }
}
