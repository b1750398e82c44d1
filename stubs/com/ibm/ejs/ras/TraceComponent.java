/* Stand-in for the servlet engine's trace component (com.ibm.ejs.ras): a java.util.logging logger
 * and the message bundle its keys are looked up in. */
package com.ibm.ejs.ras;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TraceComponent {

	final Logger logger;
	private final String bundleName;

	TraceComponent(String name, String bundleName) {
		this.logger = Logger.getLogger(name);
		this.bundleName = bundleName;
	}

	/** The text of a message key, or the key itself when the bundle lacks it. */
	String text(String key) {
		if (key == null || bundleName == null) return key;
		try {
			return ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), TraceComponent.class.getClassLoader()).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public boolean isEntryEnabled() {
		return logger.isLoggable(Level.FINER);
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public boolean isEventEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.FINE);
	}
}
