/*
 * Each implementation reports its kind of action through getType.
 */
package com.ibm.collaboration.realtime.telephony.sti.rules;

/** What a routing rule does with a call it matches. */
public interface Action {
	public String getType();
}
