/*
 * Static SWT helpers for layout direction, mnemonics, high contrast and font scaling.
 * getScaledImageDescriptor builds on getFontScaleOffset, which compares the system font's height
 * with a 9-point base.
 */
package com.ibm.collaboration.realtime.ui.util;

import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * SWT helpers shared by the plug-ins.
 */
public class SwtUtils {

	/** Height in points of the system font the layouts were made for. */
	private static final int BASE_FONT_HEIGHT = 9;

	/** True when the windows are laid out right to left. */
	public static boolean isRunningBidiUI() {
		return Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT;
	}

	/** The text without its mnemonic ampersands. */
	public static String removeMnemonic(String text) {
		return text == null ? null : LegacyActionTools.removeMnemonics(text);
	}

	/** True when the display is in high contrast mode. */
	public static boolean usingHighContrast() {
		// Prefers the calling thread's display; off the UI thread Display.getDefault() is used
		// instead.
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		return display.getHighContrast();
	}

	/** How much larger the system font is than the one the layouts were made for; at least 1. */
	public static float getFontScaleOffset() {
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		FontData[] data = display.getSystemFont().getFontData();
		int height = data.length == 0 ? BASE_FONT_HEIGHT : data[0].getHeight();
		// An 11-point system font gives 11/9 ≈ 1.22; a font below 9 points is clamped to 1, so
		// images are never shrunk.
		return Math.max(1f, height / (float) BASE_FONT_HEIGHT);
	}

	/** The image grown by the font scale offset, the same descriptor when there is nothing to grow. */
	public static ImageDescriptor getScaledImageDescriptor(ImageDescriptor descriptor) {
		float scale = getFontScaleOffset();
		if (descriptor == null || scale <= 1f) {
			return descriptor;
		}
		// 100 is the zoom level, so the image data is taken unscaled before it is grown.
		ImageData data = descriptor.getImageData(100);
		if (data == null) {
			return descriptor;
		}
		return ImageDescriptor.createFromImageData(
				data.scaledTo(Math.round(data.width * scale), Math.round(data.height * scale)));
	}

	/** The text inside left-to-right embedding marks, so that it keeps its order in a bidi layout. */
	public static String wrapLeftToRightEmbedding(String text) {
		// U+202A opens a left-to-right embedding and U+202C pops it.
		return text == null ? null : "\u202A" + text + "\u202C";
	}
}
