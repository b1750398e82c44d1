package com.ibm.collaboration.realtime.appshare;

/**
 * Mixes int constants with String property keys. START_TYPE takes one of the SHARING_MODE_* values
 * and START_PERF_SETTING one of the PERF_* values.
 */
public class PropertyKeys {

	/**
	 * The sharing mode -- no sharing is performed.
	 */
	public static final int SHARING_MODE_NONE = 0;

	/**
	 * The sharing mode -- capture from a specific window.
	 * The value should be a platform utility specific window handle.
	 */
	public static final int SHARING_MODE_WINDOW = 1;

	/**
	 * The sharing mode -- capture from a single monitor.
	 * The value should be a platform utility specific monitor identifier.
	 * The PropertyKeys indicating the x, y, width, & height for the monitor
	 * to capture should also be set.
	 */
	public static final int SHARING_MODE_MONITOR = 2;

	/**
	 * The sharing mode -- capture from a specified window location.
	 * This mode is used for applications such as capturing
	 * frames from a VNC server or Windows Virtual Desktop Client.
	 */
	public static final int SHARING_MODE_FRAME = 3;

	/**
	 * The sharing mode, one of the SHARING_MODE_* values. Represented as int
	 * property.
	 */
	public static final String START_TYPE = "sharingType";

	/**
	 * The window/monitor handle of the sharing target. Represented as int
	 * property.
	 */
	public static final String START_HANDLE = "sharingHandle";

	/**
	 * Boolean field indicating if p2p communication is allowed
	 */
	public static final String START_ALLOW_P2P = "sharingP2PAllowed";

	/**
	 * Setting for the performance settings for this sharing session
	 */
	public static final String START_PERF_SETTING = "sharingPerfSetting";

	/**
	 * String field indicating if toolbar should be shown.
	 */
	public static final String START_SHOW_TOOLBAR = "showToolbar";

	/**
	 * The p2p authentication key.
	 */
	public static final String START_P2P_AUTH_KEY = "sharingP2PKey";

	/**
	 * The p2p port.
	 */
	public static final String START_P2P_PORT = "sharingP2PPort";

	/**
	 * The maximum number of p2p connections for this hosting session.
	 */
	public static final String MAX_P2P_CONNECTIONS = "sharingMaxP2PConn";

	/**
	 * Performance setting, representing the lowest CPU and memory usage setting
	 */
	public static final int PERF_FASTEST = 0;
	/**
	 * Performance setting, representing a mid-level CPU and memory usage setting
	 */
	public static final int PERF_NORMAL = 1;
	/**
	 * Performance setting, representing the highest quality, but most CPU
	 * and memory usage setting
	 */
	public static final int PERF_QUALITY = 2;
	
	/**
	 * An int port number, not a property key like the String constants.
	 */
	public static final int SHARING_PORT = 22222;
	
	/**
	 * Performance property keys. ASConnection.sharingStarted reads PERF_MAX_BANDWIDTH and casts
	 * its value to Integer, so any other value type throws.
	 */
	public static final String PERF_FORCE_JPEG = "perfForceJPEG"; 
	public static final String PERF_JPEG_QUALITY = "perfJpegQuality";
	public static final String PERF_MAX_BANDWIDTH = "perfMaxBandwidth";
	public static final String PERF_MAX_INTERVAL = "perfBandwidthInterval";
	public static final String PERF_ENABLE_TEARING = "perfEnableTearing";

	/**
	 * Row count for higher level Java applications.  Takes Integer value.
	 */
	
	public static final String ROW_COUNT = "rowCount";
	
	/*
	 * Column count.  Takes Integer value
	 */
	public static final String COLUMN_COUNT = "columnCount";
	
	/*
	 * Standard Gdiplus format identifiers
	 */
	public static final String JPG_GDIPLUS_IMAGE_FORMAT = "image/jpeg";
	/**
	 * Image format identifiers are MIME type strings, not property keys.
	 */
	public static final String PNG_GDIPLUS_IMAGE_FORMAT = "image/png";
	public static final String GIF_GDIPLUS_IMAGE_FORMAT = "image/gif";
	public static final String BMP_GDIPLUS_IMAGE_FORMAT = "image/bmp";
	
	/**
	 * Property indicating the StatisticTracker object the sharing startup properties
	 * contains
	 */
	public static final String STATISTIC_TRACKER = "statisticTracker";
	
	/**
	 * Sleep-time property keys. Their units and readers are not fixed by this class.
	 */
	public static final String PERF_SLEEP_TIME = "perfSleepTime";
	
    public static final String PERF_ACTIVE_SLEEP_TIME = "perfActiveSleepTime";
}
