/*
 * Creates EndpointCondition objects from a key, a DOM node or string tokens, each by passing
 * straight to the matching EndpointCondition constructor. A subclass changes how rules are built
 * by overriding a method.
 */
package com.ibm.collaboration.realtime.telephony.ui.endpoint;

import java.util.StringTokenizer;

import org.w3c.dom.Node;

/**
 * Creates the location rules (endpoint conditions) of the EndpointManager: the default rule when
 * one number is left, and the rules read back from the settings file or from a settings string.
 * A plug-in with rules of its own sets a subclass with EndpointManager.setEndpointCondtionFactory.
 */
public class EndpointConditionFactory {

	/** The rule that makes the endpoint preferred at every location. */
	public EndpointCondition createDefaultEndpointCondition(String endpointKey) {
		return new EndpointCondition(EndpointCondition.LOCATION_ANY, endpointKey, null);
	}

	/** The rule of a callRoutingCondition element. */
	public EndpointCondition createEndpointConditionFromXml(Node node) {
		// The node is passed on as it is; reading its content is left to EndpointCondition.
		return new EndpointCondition(node);
	}

	/** The rule of the tokens location, preferred key, alternate key. */
	public EndpointCondition createEndpointConditionFromStringTokens(StringTokenizer st) {
		return new EndpointCondition(st);
	}
}
