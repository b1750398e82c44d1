/*
 * A plain holder for Rule: the name and action stay null until set, and the condition list is
 * created once, owned by the rule and changed in place through getConditionList.
 */
package com.ibm.collaboration.realtime.telephony.sti.rules;

public class RuleImpl implements Rule {
	private String _name;
	private Action _action;
	private final ConditionList _conditions = new ConditionList();

	public String getName() {
		return _name;
	}
	public void setName(String name) {
		_name = name;
	}
	public Action getAction() {
		return _action;
	}
	public void setAction(Action action) {
		_action = action;
	}
	public ConditionList getConditionList() {
		return _conditions;
	}
	public String toString() {
		return _name + ": " + _conditions + " -> " + _action; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
