/*
 * Stores and looks up SWT colours by string key through the shared JFace colour registry, so
 * callers neither create nor dispose them.
 */
package com.ibm.collaboration.realtime.ui.util;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Colours shared under a key, kept in the JFace colour registry (which disposes them with the
 * display).
 */
public class ColorCache {

	public static void cacheColor(String key, RGB rgb) {
		// Putting an RGB under a key already in use replaces its value.
		JFaceResources.getColorRegistry().put(key, rgb);
	}

	/** The colour cached under the key, null when none is. */
	public static Color getCachedColor(String key) {
		return JFaceResources.getColorRegistry().get(key);
	}
}
