/*
 * Writes a "Telephony Core" diagnostic summary in which each connected call is printed to the
 * PrintWriter under a numbered header and then asked to write its own details. The call list comes
 * from the CallFactory's manager, cast to CallManagerImpl.
 */
package com.ibm.collaboration.realtime.telephony.internal;

import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.impl.CallImpl;
import com.ibm.collaboration.realtime.telephony.impl.CallManagerImpl;
import com.ibm.rcp.internal.isa.util.ISAComponentSummary;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

/**
 * Telephony Core summary class that writes info about connected calls (if any)
 * to the given output.
 */
public class ComponentSummary implements ISAComponentSummary
{
	@Override
	public String getTitle()
	{
		return "Telephony Core";
	}

	@Override
	public void write(final PrintWriter out)
	{
		final CallManager callManager = CallFactory.getInstance().createCallManager();
		final List callList = ((CallManagerImpl)callManager).getConnectedCalls();

		// Headers count from 1, as in "*** connected call 1"; when no calls are connected, nothing
		// is written.
		int numberOfCalls = 1;
		final Iterator iter = callList.iterator();
		while (iter.hasNext())
		{
			final CallImpl call = (CallImpl) iter.next();
			out.println("*** connected call " + numberOfCalls);
			call.write(out);
			numberOfCalls++;
		}
	}
}
