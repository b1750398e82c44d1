/* Stand-in for the skinnable tool bar widget of the client platform: a plain SWT tool bar. */
package com.ibm.rcp.swt.swidgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

public class SToolBar extends ToolBar {

	public SToolBar(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Empty, so SWT allows subclassing.
	 */
	protected void checkSubclass() {
	}
}
