/*
 * Supplies a diagnostic summary section for the telephony UI, writing each open call window in
 * turn under a numbered header, followed by that window's own output.
 */
package com.ibm.collaboration.realtime.telephony.ui.internal;

import com.ibm.collaboration.realtime.telephony.ui.CallWindow;
import com.ibm.collaboration.realtime.telephony.ui.CallWindowHandler;
import com.ibm.rcp.internal.isa.util.ISAComponentSummary;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

/**
 * 
 *  Component summary for TelephonyUI
 */
public class ComponentSummary implements ISAComponentSummary {

	public String getTitle() {
		return "Telephony UI"; //$NON-NLS-1$
	}

	public void write(PrintWriter writer) {
		Collection<CallWindow> windowList = CallWindowHandler.getAllOpenCallWindows().values();
		Iterator<CallWindow> itr = windowList.iterator();
		// Numbering starts at 1 and follows the iteration order of the open-window map's values;
		// an empty map writes nothing.
		int i=1;
		while (itr.hasNext()) {
			CallWindow cw = itr.next();
			writer.println("*** open call window "+ i); //$NON-NLS-1$
			cw.write(writer);
			i++;
		}
	}

}
