/*
 * Stateless calculator shared through getInstance. It computes the priority for a candidate type,
 * the interface address it was obtained on and its component, and can store that priority on a
 * local candidate.
 */
package com.ibm.ice.candidates;

import com.ibm.ice.api.CandidateType;

import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Candidate priority of RFC 5245 section 4.1.2.1: (2^24) * type preference + (2^8) * local
 * preference + (256 - component id). Local preference ranks the interface the candidate was
 * obtained on, the first interface highest.
 */
public class PriorityCalculator {
	private static final Logger _logger = Logger.getLogger(PriorityCalculator.class.getName());
	private static final PriorityCalculator s_instance = new PriorityCalculator();

	public static PriorityCalculator getInstance() {
		return s_instance;
	}

	/** Sets the candidate's priority; trace logs it. */
	public void calculatePriority(LocalCandidate candidate, InterfacesHolder interfaces, boolean trace) {
		candidate.setPriority(calculatePriority(candidate.getCandidateType(), candidate.getObtainedAddress(),
				interfaces, candidate.getComponentId()) & 0xffffffffL);
		if (trace && _logger.isLoggable(Level.FINE)) {
			_logger.fine("Priority " + candidate.getPriority() + " for " + candidate);
		}
	}

	public int calculatePriority(CandidateType type, InetSocketAddress obtainedAddress, InterfacesHolder interfaces,
			int componentId) {
		int typePreference;
		// Type preferences are host 126, peer reflexive 110 and server reflexive 100; relay and
		// any other type get 0.
		switch (type) {
		case host:
			typePreference = 126;
			break;
		case prflx:
			typePreference = 110;
			break;
		case srflx:
			typePreference = 100;
			break;
		default:
			typePreference = 0;
		}
		int index = interfaces.getInterfaces().indexOf(obtainedAddress.getAddress());
		// An address missing from the list (index -1) ranks like the first interface, and the
		// second interface gets 65534.
		int localPreference = 65535 - Math.max(index, 0);
		// For example, a host candidate on the first interface for component 1 gives 126*2^24 +
		// 65535*256 + 255 = 2130706431.
		return (typePreference << 24) + (localPreference << 8) + (256 - componentId);
	}
}
