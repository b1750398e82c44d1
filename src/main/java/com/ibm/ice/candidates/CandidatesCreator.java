package com.ibm.ice.candidates;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.api.IceSupportMode;
import com.ibm.ice.impl.AllocationObject;
import com.ibm.ice.impl.ConnectionsObject;
import com.ibm.ice.impl.MediaSessionImpl;
import com.ibm.ice.pairs.Pair;
import com.ibm.network.agent.connectivity.ServerConnection;
import com.ibm.utils.TransportType;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Candidate creation for Lite mode: host candidates only, no redundant list and no peer-reflexive
 * candidates.
 */
public class CandidatesCreator  
{
	/**
	 * Logging.
	 */
	private static Logger _logger = Logger.getLogger(CandidatesCreator.class.getName());
	
	protected MediaSessionImpl _mediaSession = null;
	protected FoundationCalculator _fCalculator = new FoundationCalculator();
	protected List<LocalCandidate> _localCandidatesList = new Vector<LocalCandidate>(4);
	protected int _allocationObjects = 0;
	protected InterfacesHolder _interfaces = null;
	
	public CandidatesCreator(MediaSessionImpl ms)
	{
		_mediaSession = ms;
		_interfaces = ms.getNetorkInterfaces();
	}

	public void gatherCandidates(boolean enableLocalIPV6Candidates, boolean allocateIpv6OnTurn) 
	{
		if (_logger.isLoggable(Level.FINE)) {_logger.fine("gatherCandidates in Lite Ice mode");}
		
		int[] components = _mediaSession.getComponentIds();
		ArrayList<InetAddress> interfaces = new ArrayList<InetAddress>();
		
		// In ICE-Lite mode there is only one interface - 
		// interface that is indicated
		if (_mediaSession.getLocalIceMode() == IceSupportMode.Lite) 
		{
			interfaces.add(_mediaSession.getIceSession().getLocalAddress());
		}
		else
		{
			interfaces = _interfaces.getInterfaces();
		}

		if ((interfaces == null) || (interfaces.size() == 0))
		{
			if (_logger.isLoggable(Level.FINE)) {_logger.fine("No interfaces were found.");}
			throw new IllegalStateException("No network interfaces found");
		}
		if (_logger.isLoggable(Level.FINE))
		{
			_logger.fine("Gathering candidates on interfaces: \n" + interfaces);
		}

		// All IPv4 interfaces count as at most one, because the loop below uses only the first
		// IPv4 interface. Example: 3 IPv4 and 2 IPv6 interfaces, 2 components, IPv6 enabled gives
		// (1 + 2) * 2 = 6 expected allocations.
		int numOfIpv4Interfaces = 0;
		int numOfIpv6Interfaces = 0;
		for (InetAddress ia : interfaces)
		{
			if (ia instanceof Inet4Address) numOfIpv4Interfaces++;
			else numOfIpv6Interfaces++;
		}
		int numOfInterfaceToUse = (numOfIpv4Interfaces > 0 ? 1 : 0);
		
	
		if (enableLocalIPV6Candidates)
		{
			numOfInterfaceToUse += numOfIpv6Interfaces;
		}
		
		// This count must equal the number of AllocationObjects created. allocationDone counts it
		// down, and reaching zero is the only trigger for allCandidatesCollected.
		_allocationObjects = numOfInterfaceToUse * components.length;
		
	
		boolean firstIpv4Created = false;
		for (InetAddress ia : interfaces)
		{
			if (ia instanceof Inet4Address)
			{
				if (firstIpv4Created)
				{
					if (!enableLocalIPV6Candidates)
					{
						if (_logger.isLoggable(Level.INFO)) {_logger.info("IPV6 not enabled and IPV4 already gathered - work done.");}
						// Returns rather than continuing: with IPv6 disabled, nothing after the
						// first IPv4 interface can add work.
						return;
					}
					// We got here since we are in mode of IPV6.
					// Skip further IPV4 interfaces and keep creating
					// allocation-objects for the IPV6 interfaces.
					continue;
				}
				firstIpv4Created = true;
			}
			else // We are on IPV6<br>
			{
				if (!enableLocalIPV6Candidates)
				{
					if (_logger.isLoggable(Level.INFO)) {_logger.info("Skip this IPV6 interface" + ia);}
					continue;
				}
			}
			// Passes false whatever allocateIpv6OnTurn says, so Lite mode makes exactly one
			// allocation per component per interface.
			createAllocationObject(this, ia, false);  // in lite mode we dont allocate second ip allocation
		}
	}

	public void allocationDone(boolean success, int componentId, ConnectionsObject connections, AllocationObject allocationObj)
	{
		if (_logger.isLoggable(Level.FINE)) {_logger.fine("Finished allocation for allocation object = " + connections);}

		if (success)
		{
			if (_logger.isLoggable(Level.FINE)) {_logger.fine("Create local Candidates = " + connections);}
			
			ServerConnection connection = connections.getServerConnection();
			String adapter = _interfaces.getAdapter(connection.getServerAddress().getAddress()); 
			// Priority and foundation of 0 are placeholders. addLocalCandidate assigns both again,
			// with the priority flag set to true.
			LocalCandidate hostCandidate = new LocalCandidate(connection.getServerAddress(), TransportType.UDP , componentId, 0 , 0, CandidateType.host, connections, adapter);
			
			_fCalculator.assignFoundation(hostCandidate);
			PriorityCalculator.getInstance().calculatePriority(hostCandidate, _interfaces, false);
			addLocalCandidate(hostCandidate, allocationObj.isIpv6Allocation()); 
		}
		
		// The count drops on failure too, so a failed allocation still lets gathering finish.
		if (--_allocationObjects == 0)
		{
			if (_logger.isLoggable(Level.FINE)) {_logger.fine("All allocations done ...");}
			allCandidatesCollected();
		}
	}

	
	public List<LocalCandidate> getLocalCandidateList()
	{
		/**
		 * In this special debug mode we will remove all local candidates besides one type. 
		 * can see in logs for example: candidate:0 1 UDP 2122252031 10.240.67.225 8000 typ srflx raddr 0.0.0.0 rport 5000 generation 0
		 * only the srflx remains.
		 * 
		 * just use to see which combination of local candidates works and which does not.
		 */
		String specialRemove = System.getProperty("del_all_local_candidate_but");
		// Values of two characters or fewer are ignored. This debug filter permanently removes
		// every candidate whose type name differs from the property.
		if ((specialRemove!=null) && (specialRemove.length()>2)) {
			if (_logger.isLoggable(Level.INFO)) {_logger.info("del_all_local_candidate_but was set to:"+specialRemove);}
			int size = _localCandidatesList.size();
			
			// Each pass removes at most one candidate before breaking out. Running as many passes
			// as the original size is enough to remove them all.
			for (int k=0;k<size;k++) 
			{
				int i=0;
				while (i < _localCandidatesList.size())
				{
					LocalCandidate current = _localCandidatesList.get(i);
					CandidateType t = current.getCandidateType();
					String typeStr = t.name();
					if (typeStr.equals(specialRemove)) {
						i++;
					}
					else
					{
						if (_logger.isLoggable(Level.INFO)) {_logger.info("deleting from local candidate list:"+current.toString());}
						_localCandidatesList.remove(current);
						break; // leaving the while loop
					}
				}
			}
		}
		return _localCandidatesList;
	}
	
	/**
	 * isRedundentCandidate is not used in Lite mode; every candidate goes to the local list.
	 */
	public void addLocalCandidate(LocalCandidate newCandidate, boolean isRedundentCandidate)
	{
		_fCalculator.assignFoundation(newCandidate);
		PriorityCalculator.getInstance().calculatePriority(newCandidate, _interfaces, true);
		
		if (_logger.isLoggable(Level.FINE)) {_logger.fine("Adding a new local candidate = " + newCandidate);}		
		
		addCandidate(newCandidate);
		
		// Replace default candidates
		// In Lite mode we replace default only with ipv4 candidates
		if (newCandidate.isIpv4Address()) 
		{
			// Every IPv4 candidate replaces the default, so the last one added for a component
			// wins.
			_mediaSession.replaceDefault(newCandidate);
		}
		else // ipv6 candidate is never made the default
		{
			LocalCandidate defaultLC = (LocalCandidate) _mediaSession.getDefaultCandidateList().get(newCandidate.getComponentId());
			if (defaultLC != null && defaultLC.isIpv4Address()) return;
			if (_logger.isLoggable(Level.FINE)) {_logger.fine("IPV6 candidate. Not added as default. Code should be added");}
		}
	}

	protected void createAllocationObject(CandidatesCreator creator, InetAddress ia, boolean allocateIpv6OnTurn)
	{
		if (_logger.isLoggable(Level.FINE)) {_logger.fine("Gather candidates on interface = " + ia);}
		int[] components = _mediaSession.getComponentIds();
		int[] ports = _mediaSession.getPorts();
		
		//case number of ports does not equal to number of components then we ignore ports
		if (ports != null && (ports.length != components.length))
		{
			if (_logger.isLoggable(Level.INFO)) {_logger.info("Number of ports is different then number of components. IceSDK will generate new ports ");}
			ports = null;
		}
		
		// port stays 0 when no usable ports were supplied, and the AllocationObject then creates
		// its own socket.
		int port = 0;
		for (int i = 0; i < components.length; i++)
		{
			// In case we got port from application then we will use them ; otherwise allocation object will create sockets itself 
			if(ports != null ) port = ports[i];
			new AllocationObject(this, ia, components[i], port, false, _mediaSession); // create ipv4 allocation
			
			// A second allocation object is created for the ipv6 allocation on the TURN server.
			if(allocateIpv6OnTurn)
			{
				new AllocationObject(this, ia, components[i], port, true, _mediaSession); // create ipv6 allocation
			}
		}
	}

	/**
	 * Clearing the session makes a later allCandidatesCollected a no-op. Both methods are
	 * synchronized, so the check cannot interleave with close.
	 */
	public synchronized void close() 
	{
		if (_logger.isLoggable(Level.FINE)) {_logger.fine("Close MediaSession = " + _mediaSession);}
		_mediaSession = null;
	}
	
	
	public synchronized void allCandidatesCollected() 
	{
		if (_logger.isLoggable(Level.FINE)) {_logger.fine("allCandidatesCollected for MediaSession = " + _mediaSession);}
		
		if (_mediaSession == null)
		{
			if (_logger.isLoggable(Level.FINE)) {_logger.fine("Already closed MediaSession = " + _mediaSession);}
			return;
		}

		// Sorted all local candidates according to priority
		Collections.sort(_localCandidatesList, new CandidatesCreatorFull.CandidateCompare());

		// Notify the media session directly
		_mediaSession.callMediaSessioCreated();
	}
	
	public List<LocalCandidate> getRedundantLocalCandidateList() 
	{
		if (_logger.isLoggable(Level.FINE)) {_logger.fine("getRedundantLocalCandidateList: Not supported in Lite mode");}
		return null;
	}
	
	public LocalPeerReflexiveCandidate createPeerReflexiveCandidate(Pair pair, InetSocketAddress mappedAddress) 
	{
		throw new IllegalStateException("createPeerReflexiveCandidate: Not supported in Lite mode");
	}
	
	protected void addCandidate(LocalCandidate newCandidate)
	{
		if (_logger.isLoggable(Level.FINE)) {_logger.fine("New local candidate" + newCandidate);}
		_localCandidatesList.add(newCandidate);
	}
}
