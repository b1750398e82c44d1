/*
 * Collects conditions in insertion order and matches them all together.
 */
package com.ibm.collaboration.realtime.telephony.sti.rules;

import java.util.ArrayList;
import java.util.List;

/** The conditions of a rule; all must be met. */
public class ConditionList {
	private final List<Condition> _conditions = new ArrayList<Condition>();

	public void addCondition(Condition condition) {
		_conditions.add(condition);
	}
	public Condition[] getConditions() {
		// Returns a new array, so changing it does not change the list.
		return _conditions.toArray(new Condition[_conditions.size()]);
	}
	/**
	 * Stops at the first unmet condition; an empty list matches every call.
	 */
	public boolean matches(int presence, String callingNumber, long millis) {
		for (Condition c : _conditions) {
			if (!c.matches(presence, callingNumber, millis)) {
				return false;
			}
		}
		return true;
	}
	public String toString() {
		return _conditions.toString();
	}
}
