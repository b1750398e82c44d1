/*
 * Plug-in activator for instant share. The constructor publishes the running instance for
 * getDefault, and stop clears it before the superclass stops. AbstractUIPlugin fills the image
 * registry on first use; here it gets the floating toolbar icon under the key "floatingtoolbar".
 */
package com.ibm.collaboration.realtime.instantshare;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The instant share plug-in: its preferences (compressionType: "png" or "jpeg") and images.
 */
public class InstantSharePlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.ibm.collaboration.realtime.instantshare";

	/**
	 * Set by the constructor and cleared by stop, so getDefault returns null before construction
	 * and after stopping.
	 */
	private static InstantSharePlugin plugin;

	public InstantSharePlugin() {
		plugin = this;
	}

	public static InstantSharePlugin getDefault() {
		return plugin;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		reg.put("floatingtoolbar", imageDescriptorFromPlugin(PLUGIN_ID, "icons/floatingtoolbar.png"));
	}
}
