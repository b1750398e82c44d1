/*
 * Looks up text by key, optionally formats one argument into it, and falls back to the key itself.
 */
package com.ibm.pvc.internal.webcontainer;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The container's messages (com/ibm/pvc/webcontainer/resources/messages.properties). */
public class Message {

	private static final String BUNDLE = "com.ibm.pvc.webcontainer.resources.messages";

	public static String getString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE, java.util.Locale.getDefault(), Message.class.getClassLoader()).getString(key);
		} catch (MissingResourceException e) {
			// Both a missing bundle and a missing key land here, so the key itself is shown in
			// place of the text.
			return key;
		}
	}

	public static String getString(String key, Object arg) {
		// MessageFormat fills {0}: "Loaded {0}" with "app" gives "Loaded app". A fallback key is
		// formatted the same way.
		return MessageFormat.format(getString(key), new Object[] { arg });
	}
}
