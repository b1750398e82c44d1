/*
 * Stand-in for the platform support tool's component-summary API (com.ibm.rcp ISA, not served by
 * any registry): a plug-in's section of the support summary.
 */
package com.ibm.rcp.internal.isa.util;

import java.io.PrintWriter;

public interface ISAComponentSummary {

	public String getTitle();

	public void write(PrintWriter out);
}
