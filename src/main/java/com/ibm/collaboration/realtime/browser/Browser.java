/*
 * Wraps an SWT browser inside a composite with a fill layout, and re-sends its progress events
 * with this wrapper as the source, so listeners see one type whether or not a browser engine
 * exists. Without an engine, a read-only text field takes the browser's place. In that case
 * setText reduces the HTML to plain text and fires completed itself.
 */
package com.ibm.collaboration.realtime.browser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * The client's HTML view. It hands on to SWT's Browser; where the platform has no browser engine,
 * it shows the text of the HTML instead (scripts are then not run).
 */
public class Browser extends Composite {

	private final List<ProgressListener> listeners = new CopyOnWriteArrayList<ProgressListener>();
	private org.eclipse.swt.browser.Browser browser;
	private Text text;

	public Browser(Composite parent, int style) {
		// The composite itself gets no style; the caller's style goes to the inner browser.
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		try {
			browser = new org.eclipse.swt.browser.Browser(this, style);
			browser.addProgressListener(new org.eclipse.swt.browser.ProgressListener() {
				public void changed(org.eclipse.swt.browser.ProgressEvent event) {
					for (ProgressListener l : listeners) {
						l.changed(new ProgressEvent(Browser.this));
					}
				}

				public void completed(org.eclipse.swt.browser.ProgressEvent event) {
					fireCompleted();
				}
			});
		} catch (SWTError e) {
			browser = null;
			text = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		}
	}

	/** Sets a cookie (in Set-Cookie form) for the domain in the platform browser; false where there is none. */
	public static boolean setCookie(String domain, String value) {
		try {
			// Any error, including one on a platform without a browser engine, gives false.
			return org.eclipse.swt.browser.Browser.setCookie(value, "http://" + domain + "/");
		} catch (Throwable e) {
			return false;
		}
	}

	public void setText(String html) {
		if (browser != null) {
			browser.setText(html);
		} else {
			// Drops script and style blocks, turns line breaks and closing block tags into
			// newlines, removes all other tags, then unescapes. For example, "<p>a &amp;
			// b</p><script>x</script>" becomes "a & b" followed by a newline. &amp; is replaced
			// last, so "&amp;lt;" stays "&lt;".
			text.setText(html.replaceAll("(?is)<(script|style)\\b.*?</\\1>", "").replaceAll("(?i)<br\\s*/?>|</(p|div|li|h\\d)>", "\n").replaceAll("<[^>]*>", "")
					.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
			if (text.isVisible()) {
				// a page shown in an open window (a transcript) is scrolled to its end; one set before its window opens is read from the top
				text.setTopIndex(text.getLineCount());
			}
			// With no engine, nothing reports the load, so completion is fired here once the text
			// is set.
			fireCompleted();
		}
	}

	/** Runs the script in the page; false where it could not run. */
	public boolean execute(String script) {
		return browser != null && browser.execute(script);
	}

	public void addProgressListener(ProgressListener listener) {
		listeners.add(listener);
	}

	public void removeProgressListener(ProgressListener listener) {
		listeners.remove(listener);
	}

	private void fireCompleted() {
		for (ProgressListener l : listeners) {
			l.completed(new ProgressEvent(this));
		}
	}
}
