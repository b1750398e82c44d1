package com.ibm.collaboration.realtime.appshare;

/**
 * Keys for the connection properties. Each key's value type is the one given in its own comment. A
 * reader that casts to a different type fails with ClassCastException.
 */
public interface ConnectionKeys {
	/**
	 * Value is String, indicating meeting id
	 */
	public static final String MEETING_ID_KEY = "meetingId";

	/**
	 * Value is String, indicating address of servlet
	 */
	public static final String SERVLET_URL_KEY = "url";

	/**
	 * Value is String, indicating connection servlet type
	 */
	public static final String CONNECTION_TYPE_KEY = "connectionType";

	/**
	 * Value is String, indicating user name
	 */
	public static final String USER_ID_KEY = "UserName";

	/**
	 * Value is String, indicating location of Codebase for webview applets
	 */
	public static final String CODEBASE_KEY = "codebase";

	/**
	 * Value is String, indicating location of Codebase path for webview applets
	 */
	public static final String CODEBASE_PATH_KEY = "codebasePath";

	/**
	 * Value is String, indicating servlet translation path extension
	 */
	public static final String PATH_EXTENSION_KEY = "pathExtension";

	/**
	 * Value is int, indicating BEEP port
	 */
	public static final String BEEP_PORT_KEY = "port";

	/**
	 * Value is HttpClientManager
	 */
	public static final String HTTP_CLIENT_MANAGER = "httpClientManager";
	
	/**
	 * Value is Boolean
	 */
	public static final String VIEWER_PULL_ONLY_KEY = "viewerPullSession";

	/**
	 * Value is ClassConfiguration
	 */
	public static final String CLASS_CONFIGURATION = "classConfiguration";

    /**
     * Value is BandwidthTracker
     */
    public static final String BANDWIDTH_TRACKER = "bandwidthTracker";
}
