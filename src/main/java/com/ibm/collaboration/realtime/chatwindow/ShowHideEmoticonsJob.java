/*
 * Holds one shared compiled pattern that matches an HTML img tag in any letter case, from "<img"
 * up to the first ">".
 */
package com.ibm.collaboration.realtime.chatwindow;

import java.util.regex.Pattern;

/**
 * Emoticon handling of the chat transcript: the pattern of an HTML image tag.
 */
public class ShowHideEmoticonsJob {

	public static final Pattern imgPattern = Pattern.compile("<img[^>]*>", Pattern.CASE_INSENSITIVE);
}
