/*
 * Models one local/remote candidate pair with its state, priority and foundation, and routes
 * events between the pair's IceConnection and its ConnectivityCheckEngine. Pairs are filled by one
 * of two init overloads and emptied by cleanPair, which marks them reused so later callbacks are
 * dropped. The connection is either given to init or created on first use by getIceConnection.
 * Either way the pair registers itself as the connection's server, client and data listener, so
 * checks, responses and data come back through it to the engine or the media session. The priority
 * and foundation helpers are static so they can be computed without a pair.
 */
package com.ibm.ice.pairs;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.candidates.Candidate;
import com.ibm.ice.candidates.LocalCandidate;
import com.ibm.ice.candidates.LocalRelayedCandidate;
import com.ibm.ice.candidates.PriorityCalculator;
import com.ibm.ice.connections.IceConnection;
import com.ibm.ice.connections.IceConnectionDataListener;
import com.ibm.ice.connections.IceConnectivityCheckClientListener;
import com.ibm.ice.connections.IceConnectivityCheckServerListener;
import com.ibm.ice.connections.IceDirectConnection;
import com.ibm.ice.connections.IceRelayedConnection;
import com.ibm.ice.impl.MediaSessionImpl;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represent all types of pairs : direct and relayed
 */
public class Pair  implements TriggeredPair, IceConnectivityCheckServerListener,
		IceConnectivityCheckClientListener, IceConnectionDataListener
{

	/**
	 * Shown here: frozen at start and after cleanPair, in_progress when a check is sent, failed
	 * when the connection is inactive; any other change comes from callers through setState.
	 */
	public enum PairState
	{
		waiting,
		in_progress,
		succeeded,
		failed,
		frozen
	};

	private final static Logger _logger = Logger.getLogger(Pair.class.getName()); 
	
	// Tie breaker shared by all pairs, taken from the class load time
	public static final long s_tieBreaker = System.currentTimeMillis();
	
	private boolean _isNominated = false;
	private LocalCandidate _localCandidate;
	private Candidate _remoteCandidate;
	private PairState _state = PairState.frozen;
	private long _pairPriority = 0;
	// pairFoundation = local Foundation + Remote Foundation (MSB 32bits - LocalFoundation)
	private long _pairFoundation = 0;
	// This is the real ice connection used to connect and exchange data.
	// If none was given it is created on first use: relayed for relay
	// candidates, direct otherwise
	IceConnection _iceConnection = null;
	MediaSessionImpl _session = null;
	private ConnectivityCheckEngine _iceEngine = null;
	/**
	 * Only stored and read here; cleanPair resets it to false.
	 */
	private boolean _nominateWhenResponseArrive = false;
	/**
	 * Priority placed in outgoing checks; the first init computes it as a prflx priority, the
	 * second takes it from the caller.
	 */
	private int _priorityForConnectivityCheck;
	private boolean _isValid = false;
	/**
	 * Caches the fixed part of toString; cleanPair clears it so a reused pair rebuilds it.
	 */
	private String _myInfo = null;
	/**
	 * Set by cleanPair and cleared by either init; every listener callback returns at once while
	 * it is set.
	 */
	private boolean _reused = false;
	
	/***
	 * Init - if no connection is given it will be created later
	 */
	public void init(MediaSessionImpl session, LocalCandidate local, Candidate remote, boolean isControllingMode, ConnectivityCheckEngine iceEngine, IceConnection connection) 
	{
		_reused = false;
		// A server-reflexive local candidate is replaced by its base, so the foundation,
		// priorities and any lazily created connection all come from the base.
		if(local.getCandidateType() == CandidateType.srflx)
		{
			_localCandidate = local.getBase();
		}
		else
		{
			_localCandidate = local;
		}
		_iceEngine = iceEngine;
		_session = session;
		_remoteCandidate = remote;
		_pairFoundation = calculatePairFoundation(_localCandidate, _remoteCandidate);
		// Needs _session, _localCandidate and _remoteCandidate already assigned above, since it
		// reads all three.
		calculatePairPriority(); 
		_priorityForConnectivityCheck = PriorityCalculator.getInstance().calculatePriority(CandidateType.prflx, _localCandidate.getObtainedAddress(), session.getNetorkInterfaces(), getComponentId());
		
		// With no connection, getIceConnection creates one on first use.
		if(connection!= null)
		{
			if(_logger.isLoggable(Level.FINE))
			{
				StringBuffer buff = new StringBuffer();
				buff.append("Using existing connection. Connection = ");
				buff.append(connection);
				buff.append(" Pair = ");
				buff.append(this.toString());
				_logger.fine("New pair created. " + buff.toString());
			}
			_iceConnection = connection;
			setListenersOnConnection(_iceConnection);
		}
		if(_logger.isLoggable(Level.FINE))
		{
			// do not log this in perf mode
			StringBuffer buff = new StringBuffer();
			buff.append(this.toString());
			buff.append("\n PairPriority = ");
			buff.append(_pairPriority);
			buff.append(" PairFoundation = ");
			buff.append(_pairFoundation);
			buff.append("\n LocalCandidate = ");
			buff.append(_localCandidate.toString());
			buff.append("\n RemoteCandidate = ");
			buff.append(_remoteCandidate.toString());
			_logger.fine("New pair created. " + buff.toString());
		}
	}	

	/**
	 * Unlike the other init, this one computes nothing: priority, foundation and check priority
	 * are taken as given, the pair is valid at once, and the remote candidate may be null. State
	 * and nomination keep whatever values they had, which are frozen and false after cleanPair.
	 */
	public void init(MediaSessionImpl mediaSession, int componentId, long pairPriority, long pairFoundation,
			  					 IceConnection connection, ConnectivityCheckEngine connectivityEngine, 
			  					 int priorityForConnectivityCheck, LocalCandidate localCandidate, Candidate remoteCandidate)
	{
		_reused = false;
		_session = mediaSession;
		_localCandidate = localCandidate;
		_pairPriority = pairPriority;
		_pairFoundation = pairFoundation;
		if (connection != null)
		{
			_iceConnection = connection;
			setListenersOnConnection(_iceConnection);
		}
		_priorityForConnectivityCheck = priorityForConnectivityCheck;
		_iceEngine = connectivityEngine;
		_remoteCandidate = remoteCandidate;
		_isValid = true;
		if(_logger.isLoggable(Level.FINE))
		{
			StringBuffer buff = new StringBuffer();
			buff.append(this.toString());
			buff.append("\n PairPriority = ");
			buff.append(_pairPriority);
			buff.append(" PairFoundation = ");
			buff.append(_pairFoundation);
			buff.append("\n LocalCandidate = ");
			buff.append(_localCandidate.toString());
			buff.append("\n RemoteCandidate = ");
			if (_remoteCandidate != null)
				buff.append(_remoteCandidate.toString());
			else
				buff.append("\n not set ");
			_logger.fine("New pair created. " + buff.toString());
		}
	}
	
	public void cleanPair()
	{
		if(_logger.isLoggable(Level.INFO))
		{
			_logger.info("Cleaning the pair = " + this.toString());
		}
		// cleanPair does not detach the pair from its connection's listeners, so _reused set below
		// makes any later callback return early.
		_isNominated = false;
		_localCandidate = null;
		_remoteCandidate = null;
		_state = PairState.frozen;
		_pairPriority = 0;
		_pairFoundation = 0;
		_iceConnection = null;
		_session = null;
		_iceEngine = null;
		_nominateWhenResponseArrive = false;
		_isValid = false;
		_myInfo =null;
		_reused = true;
		_iceEngine = null;
	}
	
	/***
	 * set if it is nominated
	 */
	public void setIsNominated(boolean nominated)
	{
		_isNominated = nominated;
		if(_logger.isLoggable(Level.FINE))
		{
			_logger.fine("This pair is nominated = " + this.toString());
		}
	}
	
	public boolean isNominated()
	{
		return _isNominated;
	}
	
	/***
	 * Local foundation in the upper 32 bits, remote foundation in the lower bits
	 */
	public static long calculatePairFoundation(Candidate localCandidate, Candidate remoteCandidate)
	{
		// Example: local foundation 3 and remote 5 give 3 shifted left 32 bits, ORed with 5, which
		// is 0x0000000300000005.
		long pairFounfation = localCandidate.getFoundation();
		pairFounfation <<= 32;
		pairFounfation |= remoteCandidate.getFoundation();
		return pairFounfation;
	}
	
	/***
	 * Valid pair - we have Local Candidate in remote side which is relevant to us and can allow the other side to receive data
	 * @return true if the pair is valid
	 */
	public boolean isValid()
	{
		return _isValid;
	}
	
	public void setIsValid(boolean valid)
	{
		_isValid = valid;
	}
	
	public void calculatePairPriority()
	{
		_pairPriority = calculatePairPriority(_localCandidate, _remoteCandidate, _session.isControlling());
	}
	
	public static long calculatePairPriority(Candidate localCandidate, Candidate remoteCandidate, boolean isControlling)
	{
		long g_priority, d_priority;
		// G is the controlling side's candidate priority and D the controlled side's, so the same
		// two candidates give the same value on both peers.
		if(isControlling)
		{
			g_priority = localCandidate.getPriority();
			d_priority = remoteCandidate.getPriority();
		}
		else
		{
			g_priority = remoteCandidate.getPriority();
			d_priority = localCandidate.getPriority();
		}
		long priority = 0;
		// The smaller value goes in the upper 32 bits and twice the larger below it, with 1 added
		// in the else branch. Example: G=100, D=200 gives (100<<32)+400; G=200, D=100 gives
		// (100<<32)+401.
		if (g_priority < d_priority) 
		{
			priority = g_priority<<32;
			priority += 2*d_priority;
		}
		else
		{
			priority =  d_priority<<32;
			priority += 2*g_priority;
			priority += 1;
		}
		return priority;
	}
	
	public void sendData(ByteBuffer data)
	{
		// Sending may create the connection through getIceConnection.
		getIceConnection().send(data);
	}
	
	@Override
	public String toString()
	{
		// Only the fixed prefix is cached, because the state appended below changes over time.
		if(_myInfo == null)
		{
			StringBuffer buff = new StringBuffer(200);
			buff.append("Pair: ");
			buff.append(this.hashCode());
			buff.append(" mediaSession: ");
			buff.append(_session);
			buff.append(" State: ");
			_myInfo = buff.toString();
		}
		return _myInfo.toString() + _state;
	}
	
	/***
	 * Comparing by local candidate and remote candidate.
	 * No need to compare priority or state.
	 */
	@Override
	public boolean equals(Object o) 
	{
		// Matches only when both candidates are the very same objects; priority and state are
		// ignored, and addValidPair's duplicate test uses this.
		if((o != null) && (o instanceof Pair))
		{
			Pair p = (Pair)o;
			if(this.getLocalCandidate() == p.getLocalCandidate() && 
			   this.getRemoteCandidate() == p.getRemoteCandidate())
			{
				return true;
			}	
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return 49;
	}
	
	//  GETTERS / SETTERS
	public long getPriority() {
		return _pairPriority;
	}
	
	public long getPairFoundation()
	{
		return _pairFoundation;
	}
	
	public LocalCandidate getLocalCandidate()
	{
		return _localCandidate;
	}
	

	public Candidate getRemoteCandidate() {
		return _remoteCandidate;
	}
	
	public void setState(PairState state)
	{
		_state = state;
		if(_logger.isLoggable(Level.FINE))
		{
			_logger.fine("Set new state for: " + this);
		}
	}
	
	public PairState getState()
	{
		return _state;
	}


	public IceConnection getIceConnection()
	{
		// Needs both candidates set, so it must not run after cleanPair; the listeners are
		// registered once, when the connection is created.
		if(_iceConnection == null) // No connection yet - create it
		{	
			// Relayed Connection case
			if (_localCandidate.getCandidateType() == CandidateType.relay)     
			{
				// A relay local candidate sends through its TURN connection to the remote address;
				// any other type sends directly through the local candidate's server connection.
				_iceConnection = new IceRelayedConnection(_remoteCandidate.getAddress(), (((LocalRelayedCandidate)_localCandidate).getTurnConnection()));
 			}
			else
			{
				_iceConnection = new IceDirectConnection(_remoteCandidate.getAddress(), _localCandidate.getServerConnection());
			}
			setListenersOnConnection(_iceConnection);
		}
		return _iceConnection;
	}
	
	public void setListenersOnConnection(IceConnection iceConnection)
	{
		// Each caller assigns _iceConnection first, so getIceConnection here returns that
		// connection and does not create one.
		getIceConnection().setConnectivityCheckServerListener(this);
		getIceConnection().setConnectivityCheckClientListener(this);
		getIceConnection().setDataListener(this);
	}
	

	/**********************************************************************************************/
	//  Connection wrappers
	/***********************************************************************************************/

	public void sendConnectivityCheck()
	{
		// An inactive connection fails the pair at once and reports the failed foundation to the
		// engine, without sending anything.
		if (getIceConnection().isConnectionActive() == false)
		{
			if (_logger.isLoggable(Level.INFO))
			{
				_logger.info("Failed to send Connectivity Check. Connection is not active = " + getIceConnection() + this);
			}
			_state = PairState.failed;
			_iceEngine.unfreezeFoundation(this.getPairFoundation(), PairState.failed);
			return;
		}
		
		_state = PairState.in_progress;
		if (_logger.isLoggable(Level.FINE))
		{
			StringBuffer buff = new StringBuffer();
			buff.append("Sending Connectivity Check ");
			buff.append(" NOMINATED ");
			buff.append(isValid());
			buff.append(" Connection: ");
			buff.append(this.getIceConnection());
			buff.append(this);
			_logger.fine(buff.toString());
		}
		// isValid() is passed as the useCandidate flag, so only checks from a valid pair carry
		// nomination; the role and shared tie-breaker come from the session and the class.
		getIceConnection().sendConnectivityCheck(_session.getIceSession().getLocalAuthenticationInfo(),
				_session.getIceSession().getRemotePassword(), _priorityForConnectivityCheck, isValid(), _session.isControlling(), s_tieBreaker);
	}

	public void onData(ByteBuffer data)
	{
		if(_reused)
		{
			if (_logger.isLoggable(Level.FINE))
			{
				_logger.fine("This pair was reused." + this.hashCode());
			}
			return;
		}
		if (_logger.isLoggable(Level.FINE))
		{
			_logger.fine("Data received on " + this.toString());
		}
		// Data is handed to the session keyed by the local candidate's component ID.
		_session.dataReceived(this.getComponentId(), data);
	}
	

	/**********************************************************************************************/
	//  IceConnectivityCheckServerListener
	/***********************************************************************************************/
	public void onConnectivityCheckRequest(IceConnection iceConnection, 
			int priority, boolean useCandidate, boolean isControlling, boolean isControlled, long tieBreaker, String userName)
	{
		if(_reused)
		{
			if (_logger.isLoggable(Level.FINE))
			{
				_logger.fine("This pair was reused." + this.hashCode());
			}
			return;
		}
		if (_logger.isLoggable(Level.FINE))
		{
			_logger.fine("Connectivity Check Received on connection = " + iceConnection + " useCandidate = " + useCandidate);
		}
		// The engine decides what the check means; the lite engine only logs it.
		_iceEngine.onConnectivityCheck(this, priority, useCandidate, isControlling, isControlled, tieBreaker);
	}

	public void onConnectivityCheckRoleConflict(IceConnection iceConnection)
	{
		if(_reused)
		{
			if (_logger.isLoggable(Level.FINE))
			{
				_logger.fine("This pair was reused." + this.hashCode());
			}
			return;
		}		
		// A conflict on a nominated pair is reported as a failed nomination; otherwise the engine
		// handles the conflict, which the lite engine answers by throwing.
		if (_isNominated)
		{
			_iceEngine.failedNominatePair(this);
		}
		else
		{
			_iceEngine.onConnectivityCheckRoleConflict(this);
		}
	}
	
	/**********************************************************************************************/
	//  IceConnectivityCheckClientListener
	/***********************************************************************************************/
	public void onConnectivityCheckSucceded(IceConnection iceConnection, InetSocketAddress mappedAddress, boolean useCandidate)
	{
		if(_reused)
		{
			if (_logger.isLoggable(Level.FINE))
			{
				_logger.fine("This pair was reused." + this.hashCode());
			}
			return;
		}
		if (_logger.isLoggable(Level.FINE))
		{
			_logger.fine("Received success connectivity check. Connection = " + iceConnection + " Mapped Address = " + mappedAddress + this);
		}
		// Only a valid pair on a controlling engine treats a success as a nomination result; every
		// other success goes to the engine, which in lite mode throws.
		if (this.isValid() && (_iceEngine.isControlling()))
		{
			// A canceled check stays pending: its late success, sent before the pair was valid, is
			// no nomination (and must not take the queued nominating check off the triggered queue).
			if (!useCandidate)
			{
				return;
			}
			if (_logger.isLoggable(Level.FINE))
			{
			  _logger.fine("Success response on NOMINATED request for " + this.toString());
			}
			_iceEngine.newNominatedValidPair(this);
		}
		else
		{
			_iceEngine.onConnectivityCheckSucceded(this, mappedAddress);
		}
	}

	public synchronized void onConnectivityCheckFailed(IceConnection iceConnection, short errorCode)
	{
		if(_reused)
		{
			if (_logger.isLoggable(Level.FINE))
			{
				_logger.fine("This pair was reused." + this.hashCode());
			}
			return;
		}
		if (_logger.isLoggable(Level.FINE))
		{
				_logger.fine("Failed Connectivity Check. Error = " + errorCode + " Pair = " + this.toString());
		}
		// With the lite engine this throws IllegalStateException back to the connection that
		// reported the failure.
		_iceEngine.onConnectivityCheckFailed(this);
	}

	public int getComponentId()
	{
		// Reads the local candidate, so it needs a filled pair, not one emptied by cleanPair.
		return _localCandidate.getComponentId();
	}
	
	public void sendConnectivityCheckResponse()
	{
		if (_logger.isLoggable(Level.FINE))
		{
			_logger.fine("sendConnectivityCheckResponse on connection = " + _iceConnection);
		}
		// Uses _iceConnection directly rather than getIceConnection, so the connection must
		// already exist, as it does once a request has arrived on it.
		_iceConnection.sendConnectivityCheckResponse();
	}
	
	public void cancelConnectivtyCheck()
	{
		if (_logger.isLoggable(Level.FINE))
		{
			_logger.fine("cancelConnectivtyCheck on connection = " + _iceConnection);
		}
		// Like the response above, this needs an existing connection and will not create one.
		_iceConnection.cancelConnectivtyCheck();
	}
	
	public void setNominatedWhenResponseArrive(boolean nominatedWhenResponseArrive)
	{
		_nominateWhenResponseArrive = nominatedWhenResponseArrive;
	}

	public boolean isNominateWhenResponseArrive()
	{
		return _nominateWhenResponseArrive;
	}
	
	public int getPriorityForConnectivityCheck()
	{
		return _priorityForConnectivityCheck;
	}
}
