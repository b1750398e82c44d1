/*
 * Plug-in activator that keeps its own instance in a static field between start and stop, so
 * getDefault gives null outside that span. It serves icon images through the plug-in's image
 * registry.
 */
package com.ibm.rtc.meetings.documents;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The meeting documents plug-in: the images of its icons folder by file name.
 */
public class DocumentActivator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.rtc.meetings.documents";

	private static DocumentActivator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static DocumentActivator getDefault() {
		return plugin;
	}

	/** The image of icons/<name>, loaded once; null when the plug-in has none. */
	public Image getImage(String name) {
		// The registry is checked first, so each icon's descriptor is put only once and later
		// calls get the same Image back.
		Image image = getImageRegistry().get(name);
		if (image == null) {
			ImageDescriptor descriptor = imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + name);
			if (descriptor != null) {
				// The registry makes the Image from the descriptor and keeps ownership of it, so
				// callers must not dispose it.
				getImageRegistry().put(name, descriptor);
				image = getImageRegistry().get(name);
			}
		}
		return image;
	}
}
