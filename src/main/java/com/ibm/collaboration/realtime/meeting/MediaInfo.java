package com.ibm.collaboration.realtime.meeting;

import java.util.Enumeration;
import java.util.Properties;

/** MediaInfo is a class to hold meeting ID information and application specific
 * information. Applications should extend this class and add only basic types.
 * Advanced types (like serializable objects) can be dangerous.
 * This object is used to hold additional parameters/meta data for your tool instances.
 * The easiest way is to create your own subclass that contains the needed metadata.
 * 
 */
public class MediaInfo extends Properties {
	// media names of the known tools
	
	public static final String CHAT = "Chat";
	public static final String FILE_TRANSFER = "File Transfer";
	protected String _mediaName;

	/**
	 * Constructor
	 * 
	 * @param mediaName the media name of the tool
	 */
	public MediaInfo(String mediaName) {
		_mediaName = mediaName;
	}

	/**
	 * Get media name for this MediaInfo object.
	 * 
	 * @return the media name
	 */
	public String getMediaName() {
		return _mediaName;
	}
	
	/**
	 * Encode mediaInfo properties into a string. 
	 * Each property should be of base type (String, int, etc.) and have toString() 
	 * should have meaningful values. Do not use pure java objects with their hash codes!
	 * @return encoded string, or null if there are no properties
	 */
	public String encode() {
		// An info with no properties encodes to null, not to an empty string.
		Enumeration<Object> keys = keys();
		if (!keys.hasMoreElements())
			return null;
		StringBuffer sb = new StringBuffer();
		while (keys.hasMoreElements()) {
			// Keys and values are cast to String, so any non-String entry throws
			// ClassCastException. Hashtable order is unspecified, so the pair order can vary.
			String name = (String)keys.nextElement();
			String value = (String)get(name);
			sb.append(name);
			sb.append("-");
			// Format is name-value; for each pair. For example, key a with value b gives "a-b;".
			sb.append(value);
			sb.append(";");
		}
		return sb.toString();		
	}
	
	/**
	 * Decodes string into this mediaInfo's properties.
	 */
	public void decode(String str) {
		// A null str throws NullPointerException, and encode gives null for an empty info.
		String[] nvps = str.split(";");
		for (int i=0; i<nvps.length; i++) {
			String nvp = nvps[i];
			// Names must not contain "-", and names and values must not contain ";". A piece with no "-" throws
			// ArrayIndexOutOfBoundsException.
			String[] split = nvp.split("-", 2);
			put(split[0], split[1]);
		}
	}
}
