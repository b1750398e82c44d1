// Stand-in for the rich-client platform's support-summary contract (com.ibm.rcp isa): a component
// that writes its section of the support summary.
package com.ibm.rcp.internal.isa.util;

import java.io.PrintWriter;

public interface ISAComponentSummary {
    public String getTitle();
    public void write(PrintWriter out);
}
