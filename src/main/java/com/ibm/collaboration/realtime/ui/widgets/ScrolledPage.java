/*
 * A ScrolledForm that scrolls both ways; expanding in both directions stretches the content to
 * fill the visible area when the content is smaller.
 */
package com.ibm.collaboration.realtime.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * A preference page's contents that scroll when they outgrow the page; controls go in getBody().
 */
public class ScrolledPage extends ScrolledForm {

	public ScrolledPage(Composite parent) {
		super(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		setExpandHorizontal(true);
		setExpandVertical(true);
	}
}
