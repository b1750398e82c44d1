/*
 * Collects, for one contributing plug-in, the configuration elements of every extension to the
 * preference-list extension point and wraps each in a PreferenceListDescriptor, returning them as
 * an array in the order the registry lists them.
 */
package com.ibm.collaboration.realtime.ui.prefs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;

/**
 * Reads the preference list panels that plug-ins contribute to the ui plug-in's extension point
 * "preferenceLists".
 */
public class PreferenceListManager {

	public static final String EXTENSION_POINT = "com.ibm.collaboration.realtime.ui.preferenceLists"; //$NON-NLS-1$

	/** The panels that the given plug-in contributes. */
	public static PreferenceListDescriptor[] getExtensionsForPlugin(String pluginId) {
		List<PreferenceListDescriptor> list = new ArrayList<PreferenceListDescriptor>();
		IExtension[] extensions = Platform.getExtensionRegistry().getExtensionPoint(EXTENSION_POINT).getExtensions();
		for (IExtension extension : extensions) {
			// Matches the contributor's bundle name exactly, so a plug-in with no extensions gets
			// an empty array, not null.
			if (extension.getContributor().getName().equals(pluginId)) {
				for (IConfigurationElement element : extension.getConfigurationElements())
					list.add(new PreferenceListDescriptor(element));
			}
		}
		return list.toArray(new PreferenceListDescriptor[list.size()]);
	}
}
