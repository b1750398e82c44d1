/*
 * Subclasses provide the title and the text through doWrite. write calls doWrite and then flushes,
 * so the section's text leaves the writer's buffer.
 */
package com.ibm.collaboration.realtime.core;

import com.ibm.rcp.internal.isa.util.ISAComponentSummary;

import java.io.PrintWriter;

/**
 * Base of the client's sections of the support summary: the title, then the section's text.
 */
public abstract class BaseISAComponentSummary implements ISAComponentSummary {

	public abstract String getTitle();

	public abstract void doWrite(PrintWriter out);

	public void write(PrintWriter out) {
		doWrite(out);
		out.flush();
	}

	/**
	 * Appends the text padded with blanks to the given width; a width of -1 appends it as it is.
	 */
	protected void fillBuffer(StringBuffer buf, String text, int width) {
		String value = text == null ? "" : text;
		buf.append(value);
		// Null text counts as empty. "ab" with width 5 gets three blanks, and text at or over the
		// width is never cut.
		for (int i = value.length(); i < width; i++) {
			buf.append(' ');
		}
	}
}
