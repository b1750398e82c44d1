/* Stand-in for the skinnable button widget of the client platform: a plain SWT button. */
package com.ibm.rcp.swt.swidgets;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class SButton extends Button {

	public SButton(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Empty, so SWT allows subclassing.
	 */
	protected void checkSubclass() {
	}
}
