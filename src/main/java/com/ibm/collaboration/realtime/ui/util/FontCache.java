/*
 * Stores and looks up SWT fonts by string key through the shared JFace font registry, so callers
 * share one Font per key instead of creating their own.
 */
package com.ibm.collaboration.realtime.ui.util;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

/**
 * Fonts shared under a key, kept in the JFace font registry (which disposes them with the display).
 */
public class FontCache {

	public static void cacheFont(String key, FontData[] fontData) {
		JFaceResources.getFontRegistry().put(key, fontData);
	}

	/** The font cached under the key, the default font when none is. */
	public static Font getCachedFont(String key) {
		return JFaceResources.getFontRegistry().get(key);
	}
}
