/*
 * Static checks on endpoint conditions: whether a condition belongs to the STI provider, and
 * whether an STI condition still applies when the user is offline.
 */
package com.ibm.collaboration.realtime.telephony.sti.service;

import com.ibm.collaboration.realtime.telephony.sti.preferences.SUTEndpointCondition;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointCondition;

/** Helpers of the STI provider for the endpoint conditions. */
public class STIUtil {
	public static boolean isSutCondition(EndpointCondition condition) {
		// instanceof yields false for null, so a null condition is simply not an STI condition.
		return condition instanceof SUTEndpointCondition;
	}
	/** True when the condition also holds while the user is offline (status any or offline). */
	public static boolean isOfflineCondition(SUTEndpointCondition condition) {
		return condition.getStatus() == SUTEndpointCondition.STATUS_ANY || condition.getStatus() == SUTEndpointCondition.STATUS_OFFLINE;
	}
}
