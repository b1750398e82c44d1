/*
 * A composite holding one SWT Link that fills it. setTextAndUrl stores the url, shows the text as
 * the link and uses the url as the tooltip. A click passes the stored url and that tooltip to
 * ExplorerWindow.launchBrowser.
 */
package com.ibm.collaboration.realtime.ui.widgets;

import com.ibm.collaboration.realtime.ui.ExplorerWindow;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

/**
 * A label whose text is a link: clicking it opens its url in the browser.
 */
public class HyperlinkLabel extends Composite {

	private final Link _link;
	private String _url;

	public HyperlinkLabel(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		_link = new Link(this, SWT.NONE);
		_link.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Clicks before setTextAndUrl has been called do nothing.
				if (_url != null) {
					ExplorerWindow.launchBrowser(_url, _link.getToolTipText());
				}
			}
		});
	}

	/** Shows the text as a link to the url. */
	public void setTextAndUrl(String text, String url) {
		_url = url;
		// Ampersands are doubled so that the Link shows them instead of taking them as mnemonics.
		_link.setText("<a>" + text.replace("&", "&&") + "</a>");
		_link.setToolTipText(url);
		layout(true);
	}
}
