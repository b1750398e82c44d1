package com.ibm.ice.candidates;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.impl.AllocationObject;
import com.ibm.ice.impl.ConnectionsObject;
import com.ibm.ice.impl.MediaSessionImpl;
import com.ibm.ice.pairs.Pair;
import com.ibm.network.agent.connectivity.ServerConnection;
import com.ibm.utils.TransportType;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Candidates creator for full ICE mode.<br>
 * Gathers host, server reflexive and relayed candidates on the interfaces.
 * Each finished allocation object reports through allocationDone; when all
 * allocation objects are done the media session is notified.
 */

public class CandidatesCreatorFull extends CandidatesCreator {
	private static final Logger fLogger = Logger
			.getLogger(CandidatesCreatorFull.class.getName());

	public CandidatesCreatorFull(MediaSessionImpl ms) {
		super(ms);
	}

	private List<LocalCandidate> _redundantLocalCandidatesList = new Vector<LocalCandidate>(
			4);

	/**
	 * Gather candidates. <br>
	 * Creates allocation objects on every interface; IPV6 interfaces are
	 * skipped unless local IPV6 candidates are enabled. <br>
	 * An {@link IllegalStateException} is thrown when no interfaces are found.
	 */
	public void gatherCandidates(boolean enableLocalIPV6Candidates,
			boolean allocateIpv6OnTurn) {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("gatherCandidates");
		}

		int[] components = _mediaSession.getComponentIds();

		ArrayList<InetAddress> interfaces = _interfaces.getInterfaces();
		if ((interfaces == null) || (interfaces.size() == 0)) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("No interfaces were found.");
			}
			throw new IllegalStateException("No network interfaces found");
		}
		// One allocation per usable interface per component. The same enableLocalIPV6Candidates
		// flag decides the skip in the loop below, so the count and the created objects match.
		_allocationObjects = _interfaces
				.getNumberOfAvailableInterfaces(enableLocalIPV6Candidates)
				* components.length;		

		if (allocateIpv6OnTurn)
		{
			// Doubled because createAllocationObject creates a second, IPv6 TURN allocation per
			// component. Example: 2 interfaces and 2 components give 4, or 8 with this flag.
			_allocationObjects = 2 * _allocationObjects;
			if (fLogger.isLoggable(Level.INFO)){
				fLogger.info("Allocate IPV4 and IPV6 addresses on TURN server. Number of allocations is = " + _allocationObjects);}
		}
		else
		{
			if (fLogger.isLoggable(Level.INFO)){
				fLogger.info("Allocate IPV4 address on TURN server. Number of allocations is = " + _allocationObjects);}
		}
		
		for (InetAddress ia : interfaces) {
			// We are on IPV6<br>
			if (ia instanceof Inet6Address) {
				if (!enableLocalIPV6Candidates) {
					if (fLogger.isLoggable(Level.INFO)) {
						fLogger.info("Skip this IPV6 interface" + ia);}
					continue;
				}
			}

			createAllocationObject(this, ia, allocateIpv6OnTurn);
		}
	}

	/**
	 * Adding new candidate to the list<br>
	 * Adding new candidate can be due to: <br>
	 * 1. Host candidate <br>
	 * 2. Server reflexive candidate received from STUN server<br>
	 * 3. Relayed candidate allocated from TURN server<br>
	 * 4. Addition of peer-reflexive candidate to a local list during connectivity-checks<br>
	 * <br>
	 *      - Candidate is considered to be redundant if there is another candidate with the same 
	 *        address and base with higher or equal priority. 
	 *        Redundant candidates are stored in other member. <br>
	 *      - Peer-reflexive candidates are added to the local list and never become default.
	 * @param newCandidate New candidate to insert to list
	 * @param isRedundentCandidate True to store the candidate in the redundant list
	 */
	public void addLocalCandidate(LocalCandidate newCandidate, boolean isRedundentCandidate) 
	{
		_fCalculator.assignFoundation(newCandidate);
		PriorityCalculator.getInstance().calculatePriority(newCandidate,
				_interfaces, true);

		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Adding a new local candidate = " + newCandidate);
		}

		// Redundant candidates still get a foundation and priority, but never enter the local list
		// or the default selection.
		if (isRedundentCandidate) 
		{
			_redundantLocalCandidatesList.add(newCandidate);
			return;
		}

		// Peer-Reflexive candidate is kept separate and is not considered for the redundancy/Default list. <br>
		if (newCandidate.getCandidateType() == CandidateType.prflx) 
		{
			// Peer-reflexive candidates skip the redundancy check and never become default.
			addCandidate(newCandidate);
			return;
		}

		// Decide whether the candidate goes to the standard list or to
		// redundant.<br>
		// (Standard list is shown as local Candidates in the SDP.
		// we compare the Priority as the criteria )
		for (LocalCandidate existingCandidate : _localCandidatesList) 
		{
			// look for a candidate with the same address
			if (!existingCandidate.getAddress().equals(
					newCandidate.getAddress())) 
			{
				continue;
			}

			// check that it is also with the same base
			if (existingCandidate.getBase() != newCandidate.getBase())
				continue;

			// Existing candidate priority is higher or equal to the new candidate. <br>
			// So don't add the new candidate.
			if (existingCandidate.getPriority() >= newCandidate.getPriority()) 
			{
				if (fLogger.isLoggable(Level.FINE)) {
					fLogger.fine("The new candidate is redundant due to: "
							+ existingCandidate);
				}

				_redundantLocalCandidatesList.add(newCandidate);
				return;
			}
			// Remove the old candidate in order to add a new one.<br>
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("The new candidate replaces an existing, redundant candidate: "
								+ existingCandidate);
			}

			// The new candidate replaces an existing one.
			_localCandidatesList.remove(existingCandidate);
			_redundantLocalCandidatesList.add(existingCandidate);
			break;
		}

		_localCandidatesList.add(newCandidate);

		/**
		 * Decide if to update the default candidate by the rules -<br>
		 * 1. If it is relayed we will add it to default regardless if there is already default 
		 * 2. if the new candidate is srflx then if there is no default or the default is host then we will add the candidate to default, otherwise don't add it. 
		 * 3. if new host candidate we add it as default only if there is no default
		 */
		LocalCandidate defaultLC = (LocalCandidate) _mediaSession.getDefaultCandidateList().get(newCandidate.getComponentId());

		boolean replaceDefault = false;
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Default is  = " + defaultLC);
		}

		// Relay always takes over, srflx replaces only a host default, and host never replaces
		// one. Example: host, then srflx, then relay leaves relay as default.
		if (defaultLC != null) 
		{
			switch (newCandidate.getCandidateType()) 
			{
			case host:
				break;
			case relay:
				replaceDefault = true;
				break;
			case srflx:
				if (defaultLC.getCandidateType() == CandidateType.host)
				{
					replaceDefault = true;
				}
				break;
			default:
			}
		} 
		else 
		{ // no default , just add new candidate as default
			replaceDefault = true;
		}
		if (replaceDefault) 
		{
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("New default is added = " + newCandidate);
			}
			_mediaSession.replaceDefault(newCandidate);
		}
	}

	/**
	 * get redundant candidate
	 *
	 * @return Redundant candidate
	 */
	public List<LocalCandidate> getRedundantLocalCandidateList() {
		return _redundantLocalCandidatesList;
	}

	/**
	 * @param allocationObj
	 *            is the object that did the allocation.
	 */
	public void allocationDone(boolean success, int componentId,
			ConnectionsObject connections, AllocationObject allocationObj) {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Finished allocation for allocation object = "
					+ connections);
		}

		if (success) 
		{
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("Create local Candidates = " + connections);
			}

			ServerConnection connection = connections.getServerConnection();
			
			String adapter = _interfaces.getAdapter(connection.getServerAddress().getAddress()); 
			
			LocalCandidate hostCandidate = new LocalCandidate(connection.getServerAddress(), TransportType.UDP , componentId, 0 , 0, CandidateType.host, connections, adapter);
			// The host candidate is added first because the srflx and relayed candidates below are
			// built from it.
			addLocalCandidate(hostCandidate, allocationObj.isIpv6Allocation());

			// add srflx, only for ipv4 allocations
			if (!allocationObj.isIpv6Allocation())
			{
				if ((connections.getReflexiveAddress() != null)) 
				{
					LocalServerReflexiveCandidate reflexiveCandidate = new LocalServerReflexiveCandidate(hostCandidate, connections);
					addLocalCandidate(reflexiveCandidate, false);
				}	
			}


			if (connections.getAllocatedAddress() != null) 
			{
				LocalRelayedCandidate relayedCandidate = new LocalRelayedCandidate(
						hostCandidate, connections);
				// A relayed candidate from the IPv6 TURN allocation goes to the redundant list and
				// is never made default.
				addLocalCandidate(relayedCandidate, allocationObj.isIpv6Allocation());
			}
		}

		// Decremented for failed allocations too; reaching zero is the only trigger for
		// allCandidatesCollected.
		if (--_allocationObjects == 0) 
		{
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("All allocations done ...");
			}
			allCandidatesCollected();
		}
	}

	public LocalPeerReflexiveCandidate createPeerReflexiveCandidate(Pair pair,
			InetSocketAddress mappedAddress) {
		LocalPeerReflexiveCandidate candidate = new LocalPeerReflexiveCandidate(
				pair.getLocalCandidate(), mappedAddress,
				_interfaces.getAdapter(mappedAddress.getAddress()));
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("New PeerReflexiveCandidate created = " + candidate);
		}

		// Goes straight to the local list through the prflx branch of addLocalCandidate.
		addLocalCandidate(candidate, false);
		return candidate;
	}

	/**
	 * 
	 * Compares candidates according to their priority; returns 1 if o2 has
	 * the higher priority, so candidates sort from highest priority down.
	 * 
	 */
	public static class CandidateCompare implements Comparator<LocalCandidate> {
		/**
		 * Returns 0 on equal priorities. Collections.sort is stable, so equal candidates keep
		 * their insertion order.
		 */
		public int compare(LocalCandidate o1, LocalCandidate o2) {
			if (o2.getPriority() > o1.getPriority())
			{
				return 1;
			}
			else if (o2.getPriority() == o1.getPriority())
			{
				return 0;
			}
			else
			{
				return -1;
			}
		}
	}
}
