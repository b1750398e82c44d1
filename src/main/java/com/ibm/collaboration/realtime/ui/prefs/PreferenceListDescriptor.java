/*
 * Reads one extension element's attributes and creates its class reflectively. getObject caches
 * the instance it makes.
 */
package com.ibm.collaboration.realtime.ui.prefs;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A preferenceList element of the extension point: id, label and the panel's class.
 */
public class PreferenceListDescriptor {

	private static final Logger logger = Logger.getLogger(PreferenceListDescriptor.class.getPackage().getName());

	private final IConfigurationElement element;
	private PreferenceListExtension object;

	public PreferenceListDescriptor(IConfigurationElement element) {
		this.element = element;
	}

	public String getId() {
		// Null when the element has no such attribute.
		return element.getAttribute("id"); //$NON-NLS-1$
	}

	public String getLabel() {
		return element.getAttribute("label"); //$NON-NLS-1$
	}

	/** A new panel, or null when its class cannot be made. */
	public PreferenceListExtension createObject() {
		try {
			// A CoreException from creating the class is logged with the id and turned into null.
			return (PreferenceListExtension) element.createExecutableExtension("class"); //$NON-NLS-1$
		} catch (CoreException e) {
			logger.log(Level.WARNING, "Cannot create preference list extension " + getId(), e); //$NON-NLS-1$
			return null;
		}
	}

	/** The panel of this descriptor, made once. */
	public synchronized PreferenceListExtension getObject() {
		// A failed creation leaves the field null, so each later call tries again.
		if (object == null)
			object = createObject();
		return object;
	}
}
