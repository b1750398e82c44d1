package com.ibm.collaboration.realtime.ui.util;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;

/**
 * SWT helpers shared by the plug-ins.
 */
public class SwtUtils {
	/** True when the windows are laid out right to left. */
	public static boolean isRunningBidiUI() {
		return Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT;
	}
}
