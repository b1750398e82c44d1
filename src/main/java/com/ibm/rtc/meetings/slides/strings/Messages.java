/*
 * Holds localized strings for the slides and meeting tools UI as public static String fields that
 * callers read directly. When the class is first loaded, the static block has NLS fill each field
 * from the properties bundle named by BUNDLE_NAME, matching field names to keys. Field names must
 * therefore match the keys in that bundle exactly, and new strings need both a field here and a
 * key there. No instance is ever created.
 */
package com.ibm.rtc.meetings.slides.strings;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
	/**
	 * Base name of the properties bundle in this package; NLS also looks up locale-specific
	 * variants of it.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rtc.meetings.slides.strings.messages";
	/**
	 * Fields are assigned by NLS rather than by code here, so they must stay public, static and
	 * non-final.
	 */
	public static String sharing_transcript_message;

	public static String actions_share_label;
	public static String actions_stopsharing_label;
	public static String actions_rename_label;
	public static String dialog_rename_title;
	public static String dialog_rename_message;
	public static String actions_remove_label;
	public static String actions_removeall_label;	
	public static String actions_downloadall_label;
	public static String actions_paste_label;
	public static String actions_copy_label;
	public static String actions_download_label;
	public static String actions_cancel_label;
	public static String action_sendfile_label;	
	
	public static String meeting_tools_erase_all_tooltip;
	public static String meeting_tools_erase_all_title;
	public static String meeting_tools_erase_all_message;
	public static String meeting_tools_highlighter_tooltip;
	public static String meeting_tools_color_ltgreen;
	public static String meeting_tools_color_red;
	public static String meeting_tools_color_pink;
	public static String meeting_tools_color_blue;
	public static String meeting_tools_color_ltblue;
	public static String meeting_tools_color_yellow;
	public static String meeting_tools_color_dkgreen;
	public static String meeting_tools_color_maroon;
	public static String meeting_tools_color_orange;
	public static String meeting_tools_color_purple;
	public static String meeting_tools_color_tan;
	public static String meeting_tools_color_olive;
	public static String meeting_tools_laser_pointer_tooltip;
	
	public static String previous_page_tooltip;
	public static String next_page_tooltip;
	public static String show_thumbnails_tooltip;
	public static String hide_thumbnails_tooltip;
	public static String create_slides_action;
	public static String get_slides_action;
	public static String goto_last_page_tooltip;
	public static String goto_first_page_tooltip;	
	
	public static String documentUploader_addAnotherFile;
	public static String documentUploader_browseFile_label;
	public static String documentUploader_browseFile_button;
	public static String documentUploader_browseFile_remove_tooltip;
	public static String documentUploader_browseFile_shareImmediately;
	public static String documentUploader_text;
	
	public static String documentUploader_size_error_title;
	public static String documentUploader_size_too_large_message;
	public static String documentUploader_size_too_small_message; 
	public static String documentUploader_quota_reached_message;
	
	public static String toolbar_page_label;
	public static String toolbar_self_presenting_label;
	public static String toolbar_is_presenting_label;
	
	public static String content_name_label;
	public static String content_added_label;
	public static String content_added_date_label;
	public static String content_modified_date_label;
	public static String content_size_label;
	public static String content_size_unit_label;
	public static String content_times_shared_label;
	public static String content_conversion_label;
	public static String content_page_count_label;
	public static String content_not_converted_label;
	public static String content_converted_locally_label;
	public static String content_convert_failed_label;
	public static String content_converted_server_label;
	public static String content_convert_failed_title;
	
	public static String download_failure_title;
	public static String download_failure_message;
	public static String download_failure_button;
	
	
	
    static {
        // Runs once at class initialization, so every field is filled before any caller can read
        // it.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The private constructor keeps this a static holder of strings.
     */
    private Messages() {}
}
