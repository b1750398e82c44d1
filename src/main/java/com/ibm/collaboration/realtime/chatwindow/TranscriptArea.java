/*
 * Keeps the message blocks in memory and re-renders the whole page into the browser after each
 * append. The page's onload script scrolls to the bottom, so the latest block stays visible.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.browser.Browser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A chat window's transcript: message blocks in an HTML page. Each block has the class
 * "messageBlock" and the sender's user name (system_msg_userjoin for enter and leave lines).
 */
public class TranscriptArea {

	private final Browser browser;
	private final StringBuilder blocks = new StringBuilder();

	public TranscriptArea(Composite parent) {
		browser = new Browser(parent, SWT.NONE);
		render();
	}

	public Browser getBrowser() {
		return browser;
	}

	/** Adds a block of HTML; call on the UI thread. */
	public void append(String userName, String html) {
		// Double quotes are stripped from the user name so it cannot end the attribute early; the
		// html is inserted as given.
		blocks.append("<div class=\"messageBlock\" username=\"").append(userName.replace("\"", "")).append("\">")
				.append(html).append("</div>\n");
		render();
	}

	private void render() {
		browser.setText("<html><head><script>function resize() { window.scrollTo(0, document.body.scrollHeight); }</script></head>"
				+ "<body onload=\"resize()\">" + blocks + "</body></html>");
	}
}
