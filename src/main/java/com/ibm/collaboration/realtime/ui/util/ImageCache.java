/*
 * Loads plug-in images once and hands out the same Image afterwards. The Plugin overloads resolve
 * the bundle's symbolic name, and the high-contrast overload first tries the same file under an hc
 * folder. All of them end in the synchronized pluginId/path method, which fills the shared map.
 */
package com.ibm.collaboration.realtime.ui.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Images of the plug-ins, loaded once per plug-in and path and kept for the life of the client.
 * In high contrast an image under "hc/" beside the path is taken when the plug-in has one.
 */
public class ImageCache {

	/**
	 * Keyed by pluginId + "/" + path; entries are replaced only when their image was disposed and
	 * are never removed.
	 */
	private static final Map<String, Image> _images = new HashMap<String, Image>();

	public static Image getImage(Plugin plugin, String path) {
		return getImage(plugin.getBundle().getSymbolicName(), path);
	}

	public static Image getImage(Plugin plugin, String path, boolean highContrast) {
		String pluginId = plugin.getBundle().getSymbolicName();
		if (highContrast) {
			// For "icons/a.gif" slash is 6 and the lookup is "icons/hc/a.gif"; a path with no
			// slash gives 0 and "hc/a.gif".
			int slash = path.lastIndexOf('/') + 1;
			Image image = getImage(pluginId, path.substring(0, slash) + "hc/" + path.substring(slash));
			if (image != null) {
				return image;
			}
		}
		return getImage(pluginId, path);
	}

	/** The image at the path inside the plug-in, null when there is none. */
	public static synchronized Image getImage(String pluginId, String path) {
		if (pluginId == null || path == null) {
			return null;
		}
		String key = pluginId + "/" + path;
		Image image = _images.get(key);
		if (image == null || image.isDisposed()) {
			ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(pluginId, path);
			image = descriptor == null ? null : descriptor.createImage(false);
			if (image == null) {
				return null;
			}
			_images.put(key, image);
		}
		return image;
	}
}
