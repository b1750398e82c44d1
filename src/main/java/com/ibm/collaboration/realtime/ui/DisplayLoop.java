/*
 * Picks the workbench's display when the workbench runs, otherwise the SWT default display, which
 * SWT creates if none exists yet.
 */
package com.ibm.collaboration.realtime.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * The display the client's windows run on.
 */
public class DisplayLoop {

	/**
	 * @return the workbench's display while it runs, else the default display
	 */
	public static Display getDisplay() {
		return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
	}
}
