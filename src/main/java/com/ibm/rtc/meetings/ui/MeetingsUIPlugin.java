/*
 * UI plug-in activator that keeps its instance for getDefault between start and stop, and serves
 * images from its registry by key.
 */
package com.ibm.rtc.meetings.ui;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The meetings UI plug-in: the images of the meeting room by key.
 */
public class MeetingsUIPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.rtc.meetings.ui";

	private static MeetingsUIPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static MeetingsUIPlugin getDefault() {
		return plugin;
	}

	/**
	 * AbstractUIPlugin calls this when the registry is first requested, so the icon is registered
	 * once under "ImageMeetingsIcon16". Any new image key must be registered here.
	 */
	protected void initializeImageRegistry(ImageRegistry registry) {
		registry.put("ImageMeetingsIcon16", imageDescriptorFromPlugin(PLUGIN_ID, "icons/meetings16.png"));
	}

	/** The image of a key; null for an unknown key. */
	public Image getImage(String key) {
		return getImageRegistry().get(key);
	}
}
