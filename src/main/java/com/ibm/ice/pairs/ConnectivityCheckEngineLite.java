/*
 * Runs the ICE lite side of connectivity checking: it never sends checks of its own and only
 * builds pairs that are valid and nominated at once. setRemoteCandidates stores the peer's
 * candidates, and when the peer is lite or non-ICE it pairs every pairable local/remote
 * combination straight away through createPairs. When the peer is full, pairs appear only when a
 * controlled session gets a stray check carrying useCandidate, in onStrayConnectivityCheck. Both
 * paths fill the inherited _validList and report each pair through newNominatedValidPair.
 * Callbacks that only follow an outgoing check throw IllegalStateException.
 */
package com.ibm.ice.pairs;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.api.ICandidate;
import com.ibm.ice.api.IceSupportMode;
import com.ibm.ice.candidates.Candidate;
import com.ibm.ice.candidates.LocalCandidate;
import com.ibm.ice.connections.IceConnection;
import com.ibm.ice.impl.MediaSessionImpl;
import com.ibm.ice.impl.PoolsMgr;
import com.ibm.utils.TransportType;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectivityCheckEngineLite extends ConnectivityCheckEngine
{
	  private static Logger _logger = Logger.getLogger(ConnectivityCheckEngineLite.class.getName());
	  
	public ConnectivityCheckEngineLite(MediaSessionImpl session) {
		super(session);
	}
	
	@Override
	public synchronized void setRemoteCandidates(List<ICandidate> remoteCandidates)
	{
		// The same list object is kept and read later by createPairs and onStrayConnectivityCheck,
		// so this must run before either of them.
		_remoteCandidatesList = remoteCandidates;
		// A NoIce peer is handled like a Lite one: neither side will check, so pairs are built
		// now.
		if (_mediaSession.getRemoteIceSupportType() == IceSupportMode.Lite ||
		    _mediaSession.getRemoteIceSupportType() == IceSupportMode.NoIce)
		{
			// Both sides lite/noice -- create the pairs immediately
			processBothLite();
		}
		// Otherwise the remote side is full -- pairs are created on nomination
	}
	
	@Override
	public synchronized void startIceChecking()
	{
		if (_logger.isLoggable(Level.INFO))
		{
			StringBuffer buff = new StringBuffer();
			buff.append("startIceChecking for = " );
			buff.append(_mediaSession);
		}
		// A NoIce peer is concluded here; for a Lite or Full peer there is nothing to start,
		// because this side sends no checks.
		if (_mediaSession.getRemoteIceSupportType() == IceSupportMode.NoIce)
		{
			concludeNonIceMS();
		}
		else
		{
			if (_logger.isLoggable(Level.INFO))
			{
				StringBuffer buff = new StringBuffer();
				buff.append(" LITE mode - do nothing ");
				_logger.info(buff.toString());
			}
		}
	}
	
	private void processBothLite()
	{
		if (_logger.isLoggable(Level.INFO))
		{
			_logger.info("" +
					"LiteMode - No Connectivity will be sent " + _mediaSession);
		}
		createPairs();
	}
	
	@Override
	public void setReceivedSelectedCandidates(List<ICandidate> remoteSelectedCandidates)
	{
		// For each selected candidate, every valid pair whose local address equals that
		// candidate's address is nominated, so several pairs can be nominated for one candidate.
		// Objects.equals lets a null address match only another null.
		for (ICandidate candidate : remoteSelectedCandidates)
		{
			if (_logger.isLoggable(Level.INFO))
			{
				_logger.info("Looking for pair with local candidate" + candidate);
			}
			for (Pair p : _validList)
			{
				if (_logger.isLoggable(Level.INFO))
				{
					_logger.info("Checking pair" + p.toString());
				}
				if (Objects.equals(p.getLocalCandidate().getAddress(), candidate.getAddress()))
				{
					newNominatedValidPair(p);
				}
			}
		}
	}
	
	@Override
	public synchronized void createPairs()
	{
		StringBuffer buff = new StringBuffer();
		buff.append("MediaSession = " );
		buff.append(_mediaSession);
		buff.append(" ");
		// A full peer runs the checks itself, so pairs are built later from its nominating checks
		// in onStrayConnectivityCheck; the prepared text is logged only at FINE.
		if (_mediaSession.getRemoteIceSupportType() == IceSupportMode.Full)
		{
			if (_logger.isLoggable(Level.FINE))
			{
				buff.append("MeidaSession Peer is Full. Waiting for nomination to create paris");				
				_logger.fine(buff.toString());
			}
			return;			
		}
		if (_logger.isLoggable(Level.FINE))
		{
			buff.append("Both sides are lite. Creating pairs");
			_logger.fine(buff.toString());
		}
		
		Pair validPair = null;
		List<LocalCandidate> localCandidates = _mediaSession.getLocalCandidateList();
		
		// Every pairable local/remote combination becomes a valid, nominated pair right away
		for (ICandidate remoteCandidate : _remoteCandidatesList)
		{
			for (LocalCandidate localCandidate : localCandidates)
			{
				// Example: 2 remote and 3 local candidates give 6 tests; if canBePaired holds for
				// 2 of them, 2 pairs are made and each is nominated at once.
				if (localCandidate.canBePaired((Candidate)remoteCandidate) == true)
				{
					validPair = addImmediateVadidPair(localCandidate, remoteCandidate);
                    newNominatedValidPair(validPair);
				}
			}
		}
	
		if (_logger.isLoggable(Level.FINE))
		{
			_logger.fine("Pairs After Sort");
		}
		printPairs(_allPairsList, "All pairs");
	}
	
	@Override
	public synchronized void onStrayConnectivityCheck(IceConnection iceConnection, int priority, boolean useCandidate, boolean isControlling, 
            boolean isControlled, long tieBreaker)
	{
		// A closed check list drops the check without sending a response.
		if (_state == CheckListState.Closed)
		{
			if (_logger.isLoggable(Level.FINE))
			{
				_logger.fine("MediaSession was already closed = " + _mediaSession);
			}
			return;
		}
		if (_logger.isLoggable(Level.FINE))
		{
			_logger.fine("Received a Stray connectivity check from: " + iceConnection + " MediaSession = " + _mediaSession);
		}
		// Every check on an open session is answered, whatever our role or the useCandidate flag;
		// only the code below depends on them.
		iceConnection.sendConnectivityCheckResponse();
		// Only a controlled session that sees useCandidate builds pairs; any other check just gets
		// the response above.
		if ((_mediaSession.isControlling() == false) && (useCandidate == true))
		{
			if (_logger.isLoggable(Level.FINE))
			{
					_logger.fine("Controlled  && useCandidate == true - try to create valid pair.");
			}
			// we are controlled and the useCandidate attribute was passed:
			// build a valid pair from the matching local and remote candidates
			Pair vPair = null;
			List<LocalCandidate> lCandidatesList = _mediaSession.getLocalCandidateList();
			for (LocalCandidate lcandidate : lCandidatesList)
			{
				// Each local candidate bound to the address that received the check is handled on
				// its own pass.
				if (lcandidate.getAddress().equals(iceConnection.getLocalAddress()))
				{
					boolean alreadyPaired = false;
					for (Pair p : _validList)
					{
						// The local candidate is matched by identity and the remote side by
						// address, so repeated nominating checks on the same path do not add a
						// second pair.
						if (p.getLocalCandidate() == lcandidate && iceConnection.getRemoteAddress().equals(p.getRemoteCandidate().getAddress()))
						{
							alreadyPaired = true;
							break;
						}
					}
					if (alreadyPaired)
					{
						continue;
					}
					if (_logger.isLoggable(Level.FINE))
					{
						_logger.fine("creating new valid Pair");
					}
					// Look for a known remote candidate with the connection's remote address
					ICandidate remoteCandidate = null;
					for (ICandidate rCandidate : _remoteCandidatesList)
					{
						if (_logger.isLoggable(Level.FINE))
						{
							_logger.fine("Compare with Remote Candidate =  " + rCandidate);
						}

						if (rCandidate.getAddress().equals(iceConnection.getRemoteAddress()))
						{
							remoteCandidate = rCandidate;
							break;
						}
					}
					// The check came from an address the peer never signalled, so a pooled
					// candidate is set up from the connection: UDP, host type, the local component
					// and the priority carried in the check.
					if (remoteCandidate == null)
					{
						remoteCandidate = PoolsMgr.getInstance().getNewRemoteCandidate();
						if (_logger.isLoggable(Level.INFO))
						{
							_logger.info("Create new remote candidate for " + iceConnection);
						}
						((Candidate)remoteCandidate).init(iceConnection.getRemoteAddress(), TransportType.UDP, lcandidate.getComponentId(), priority, -1, CandidateType.host);
					}
					vPair = PoolsMgr.getInstance().getNewPair();
					// This overload stores the given priority and foundation as they are and marks
					// the pair valid.
					vPair.init(_mediaSession, lcandidate.getComponentId(), -1, -1, iceConnection, this, 
							-1, lcandidate, (Candidate)remoteCandidate); 
					// The session's local authentication info and remote password are put on the
					// connection before the pair registers as its listener.
					iceConnection.setUserNameAndPassword(_mediaSession.getIceSession().getLocalAuthenticationInfo(), 
							_mediaSession.getIceSession().getRemotePassword());
					vPair.setListenersOnConnection(iceConnection);
					vPair.setIsValid(true);
					addValidPair(vPair);
					newNominatedValidPair(vPair);
				}
			}
		}
		else
		{
			if (_logger.isLoggable(Level.FINE))
			{
				_logger.fine("Received Connectivity Check - without nomination.");
			}
		}
	}
	
	@Override
	public void addValidPair(Pair pair)
	{
		if (_logger.isLoggable(Level.FINE))
		{
			_logger.fine("Adding Valid Pair to the list.");
		}
		// _validComponentPairs counts distinct component IDs, not pairs: adding pairs for
		// components 1, 1, 2 moves it 1, 1, 2. The check runs before the duplicate test, so
		// re-adding a listed pair never raises it.
		boolean foundSameComponentId = false;
		for (Pair vPair : _validList)
		{
			if (vPair.getComponentId() == pair.getComponentId())
			{
				foundSameComponentId = true;
				break;
			}
		}
		if (foundSameComponentId == false)
		{
			 _validComponentPairs++;
			 if (_logger.isLoggable(Level.FINE))
			 {
				_logger.fine("Number of validComponentPairs = " + _validComponentPairs);
			 }
		}
		// indexOf relies on Pair.equals, which compares the two candidates by identity.
		if (_validList.indexOf(pair) != -1)
		{
			if (_logger.isLoggable(Level.FINE))
			{
				_logger.fine("Pair already in Valid Pair list");
			}
		}
		else
		{
			_validList.add(pair);
		}
	}
	
	@Override
	public synchronized void onConnectivityCheck(Pair pair, int priority, boolean useCandidate, boolean isControlling, 
			  boolean isControlled, long tieBreaker)
	{
		// Incoming checks reach a lite engine through onStrayConnectivityCheck, so this callback
		// only logs.
		if (_logger.isLoggable(Level.FINE))
		{
			_logger.fine("Error. In LITE should not get here." + pair);
		}
	}
	
	@Override
	public void unfreezeFoundation(long pairFoundation, Pair.PairState state)
	{
		// Lite should not do anything
		if (_logger.isLoggable(Level.SEVERE))
		{
			// Lite mode has no frozen pairs, so this only logs and does not throw;
			// Pair.sendConnectivityCheck calls it when its connection is inactive.
			_logger.severe("Lite mode is not executing unfreeze foundation");		
		}
	}
	
	@Override
	public synchronized void onConnectivityCheckFailed(Pair pair)
	{
		if (_logger.isLoggable(Level.SEVERE))
		{
			_logger.severe("Lite mode is not sending Connectivity Check");
		}
		// A check can fail only after one is sent, which this engine never does, so reaching here
		// is treated as a state error.
		throw new IllegalStateException("Lite mode is not sending Connectivity Check");
	}

	@Override
	public synchronized void onConnectivityCheckSucceded(Pair pair, InetSocketAddress mappedAddress)
	{
		if (_logger.isLoggable(Level.SEVERE))
		{
			_logger.severe("Lite mode is not receiving Connectivity Check responses");
		}
		throw new IllegalStateException("Lite mode is not receiving Connectivity Check responses");
	}
	
	@Override
	public synchronized void onConnectivityCheckRoleConflict(Pair pair)
	{
		if (_logger.isLoggable(Level.SEVERE))
		{
			_logger.severe("Lite mode is not receiving Connectivity Check requests");
		}
		throw new IllegalStateException("Lite mode is not receiving Connectivity Check requests");
	}
	
	public void executeWork()
	{
		if (_logger.isLoggable(Level.SEVERE))
		{
			_logger.severe("Lite mode is not executing any Connectivity Checks");
		}
		// No check list is run in lite mode, so any scheduled work is rejected.
		throw new IllegalStateException("Lite mode is not executing any Connectivity Checks");
	}
}
