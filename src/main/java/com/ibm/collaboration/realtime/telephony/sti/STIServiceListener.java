/*
 * Receives every STIEvent from an STIService it was added to through addServiceListener.
 */
package com.ibm.collaboration.realtime.telephony.sti;

import com.ibm.collaboration.realtime.telephony.sti.event.STIEvent;

/** Receives the events of the unified-telephony (STI) service. */
public interface STIServiceListener {
	public void handleEvent(STIEvent event);
}
