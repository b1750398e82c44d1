/*
 * Keeps one counter-based number per distinct key of candidate type, base IP address and
 * transport, and stores it on each candidate passed in.
 */
package com.ibm.ice.candidates;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives candidates of the same type, base IP address and transport the same foundation (RFC
 * 5245 section 4.1.1.3).
 */
public class FoundationCalculator {
	private final Map<String, Integer> _foundations = new HashMap<String, Integer>();

	public synchronized void assignFoundation(LocalCandidate candidate) {
		String key = candidate.getCandidateType() + "/" + candidate.getBase().getObtainedAddress().getAddress()
				+ "/" + candidate.getProtocol();
		Integer foundation = _foundations.get(key);
		if (foundation == null) {
			// Numbers count up from 1 and are never reused. The first key gets 1 and a second
			// distinct key gets 2. A repeated key gets its old number back, and because the
			// component is not part of the key, components 1 and 2 on one address share a number.
			foundation = _foundations.size() + 1;
			_foundations.put(key, foundation);
		}
		candidate.setFoundation(foundation);
	}
}
