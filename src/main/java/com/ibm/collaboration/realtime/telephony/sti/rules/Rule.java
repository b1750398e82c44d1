/*
 * The name and action are mutable, and the condition list is returned by reference so callers add
 * to it.
 */
package com.ibm.collaboration.realtime.telephony.sti.rules;

/** A named call routing rule: conditions and the action taken when they are met. */
public interface Rule {
	public String getName();
	public void setName(String name);
	public Action getAction();
	public void setAction(Action action);
	public ConditionList getConditionList();
}
