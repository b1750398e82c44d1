/*
 * Pairs a rule with the location it was stored for and decides whether the rule applies to a given
 * location.
 */
package com.ibm.collaboration.realtime.telephony.sti.service;

import com.ibm.collaboration.realtime.telephony.sti.rules.Rule;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointCondition;

/** An STI rule and the location whose rule set it belongs to (any location for "$*$"). */
class LocationRule {
	private final String _locationName;
	private final Rule _rule;

	LocationRule(String locationName, Rule rule) {
		_locationName = locationName;
		_rule = rule;
	}
	boolean isApplicable(String locationName) {
		// A null location, the any-location marker or an exact, case-sensitive match applies: a
		// rule for "home" applies to "home" but not to "Home".
		return _locationName == null || EndpointCondition.LOCATION_ANY.equals(_locationName) || _locationName.equals(locationName);
	}
	Rule getRule() {
		return _rule;
	}
}
