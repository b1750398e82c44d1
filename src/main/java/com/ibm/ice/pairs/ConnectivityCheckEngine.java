/*
 * Abstract base that drives one media session's ICE connectivity checks. Subclasses build and
 * check pairs through the abstract hooks, and report each nomination through
 * newNominatedValidPair. That method counts components with a nominated pair and calls
 * concludeIceProcess once every agreed component has one. concludeIceProcess also runs when the
 * timer fires and at the end of the non-ICE path. On the first conclusion it marks the engine
 * Completed, hands the nominated valid pairs to the media session and signals that the session is
 * ready. close moves to Closed, which makes later conclusions and failure reports do nothing, and
 * releaseUnselectedPairs returns unused pairs to PoolsMgr.
 */
package com.ibm.ice.pairs;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.api.ICandidate;
import com.ibm.ice.api.PropertyKey;
import com.ibm.ice.candidates.Candidate;
import com.ibm.ice.candidates.LocalCandidate;
import com.ibm.ice.connections.IceConnection;
import com.ibm.ice.impl.IceWorkTask;
import com.ibm.ice.impl.MediaSessionImpl;
import com.ibm.ice.impl.PoolsMgr;
import com.ibm.stun.utils.StunTimerTask;
import com.ibm.stun.utils.TraceFormatter;
import com.ibm.utils.Configuration;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ConnectivityCheckEngine extends StunTimerTask implements IceWorkTask {
		
	// remote Candidates that were sent during call establishment
	protected List<ICandidate> _remoteCandidatesList = new Vector<ICandidate>();
	// List of all Pairs constructed
	protected List<Pair> _allPairsList = new Vector<Pair>();
		
	/**
	 * This list is scanned by newNominatedValidPair to see whether a component already has a
	 * nominated pair, and by concludeIceProcess to pick the pairs to use.
	 */
	protected List<Pair> _validList = new Vector<Pair>();
	
	protected int _validComponentPairs = 0;
	
	/**
	 * This counts distinct components, not pairs. checkIfSessionNominated compares it with the
	 * agreed component count; for example, with 2 agreed components, reaching 2 concludes the
	 * process.
	 */
	protected int _nominatedComponentsNumber = 0;
	
	// components that already have a nominated pair without relay candidates
	protected List<Integer> _nomintedHighPrioritizedList = null;
	
	private int _waitBeforeConclude = -1;
	
	protected MediaSessionImpl _mediaSession = null;
	
	/**
	 * The state starts as Not_Initialized, and the code here moves it to Failed, Completed or
	 * Closed. Only Closed and Completed stop concludeIceProcess.
	 */
	CheckListState _state = CheckListState.Not_Initialized;
	
	private final static Logger _logger = Logger.getLogger(ConnectivityCheckEngine.class.getName());	
		
	private boolean _timerStarted = false;
	
	public ConnectivityCheckEngine(MediaSessionImpl session) {
		
		_mediaSession = session;
		// The agreed component count is used only as the initial capacity. The list holds
		// component ids, not pairs.
		_nomintedHighPrioritizedList = new Vector<Integer>(_mediaSession.getAgreedComponentsNum());
		
		// The value is read from the ice.waitBeforeConcludeIce configuration key, falling back to
		// the PropertyKey default, and the log labels it as milliseconds.
		_waitBeforeConclude = Configuration.getInstance().getIntProperty("ice.waitBeforeConcludeIce", PropertyKey.s_waitBeforeConcludeDefault);
	
		if(_logger.isLoggable(Level.INFO)){
			_logger.info("Wait before conclude about selected pairs <msec> = " + _waitBeforeConclude);
		}
	}
	
	
	public CheckListState getState(){
		
		return _state;
	}
	

	/**
	 * These are the hooks each subclass supplies for building, checking and validating pairs.
	 * addImmediateVadidPair calls addValidPair and unfreezeFoundation.
	 */
	public abstract void setRemoteCandidates(List<ICandidate> remoteCandidates);
	
	public abstract void addValidPair(Pair validPair);

	public abstract void startIceChecking();
	
	public abstract void createPairs();
	
	public abstract void setReceivedSelectedCandidates(List<ICandidate> receivedCandidates);
	
	public abstract void onConnectivityCheckFailed(Pair failedPair);
	
	public abstract void onConnectivityCheckSucceded(Pair connectedPair, InetSocketAddress mappedAddress);
	
	public abstract void unfreezeFoundation(long foundationLong, Pair.PairState state);
	
	// triggered check for pair is received.
	public abstract void onConnectivityCheck(Pair pairForReply, int componentId,
			boolean isNominated, boolean isControlling, boolean isControlled,
			long priority);

	public abstract void onConnectivityCheckRoleConflict(Pair pairForReply);
	
	public abstract void onStrayConnectivityCheck(IceConnection connection, int componentId, boolean isNominated, boolean isControlling, boolean isControlled, long priority);
	
	
	boolean isControlling(){
		
		return _mediaSession.isControlling();
	}
	
	/**
	 * A Closed engine ignores the failure. Otherwise the state becomes Failed and the session is
	 * told it is not ready. Failed does not block a later concludeIceProcess, which skips only
	 * Closed and Completed.
	 */
	public synchronized void failedNominatePair(Pair nominatedPair){
		
		if (_state == CheckListState.Closed) {
			if (_logger.isLoggable(Level.FINE)) {
				_logger.fine("MS already Closed = ");
				// printPairs writes only at INFO, so under this FINE check it may produce nothing.
				printPairs(_validList, "Validate paris");
			}
			return;
		} 
		
		if (_logger.isLoggable(Level.INFO)) {
			_logger.info("Network inconsistency - Failed to nominate Pair  = " + nominatedPair);
		}
		
		_state = CheckListState.Failed;
		_mediaSession.callMediaSessioReady(false);
	}
	
	
	/**
	 * For example, with 2 agreed components: a first nomination for component 1 makes the count 1,
	 * a second one for component 1 leaves it at 1, and one for component 2 makes it 2, which
	 * concludes the process.
	 */
	public synchronized void newNominatedValidPair(Pair nominatedPair) {
		
		if (_logger.isLoggable(Level.FINE)){
			_logger.fine("Nominating pair = " + nominatedPair);
		}
		// making sure that this component didn't nominate anything yet.
		boolean newNominatedComponent = true;
		
		for (Pair validPair : _validList) {
		
			if(validPair.isNominated()){
					
				if(validPair.getComponentId() == nominatedPair.getComponentId()){
						
					newNominatedComponent = false;
					break;
				}
			}
		}
		
		
		// The flag is set only after the scan. If it were set first, a pair already in _validList
		// would match itself and its component would never be counted.
		nominatedPair.setIsNominated(true);
		
		
		if(newNominatedComponent){
			// Nominated Pair for different component.
			_nominatedComponentsNumber++;
		}
		
		// A component is recorded only when its nominated pair has no relay candidate on either
		// side. A relay pair leaves the component absent, so a later non-relay nomination can
		// still add it.
		if(!_nomintedHighPrioritizedList.contains(nominatedPair.getComponentId())){
			// no high prioritized nominated using this pair for this component
			if(_logger.isLoggable(Level.INFO)){
				_logger.info("Found new nominated pair for component = " + nominatedPair.getComponentId());
			}
			
			if(nominatedPair.getLocalCandidate().getCandidateType() != CandidateType.relay && 
					nominatedPair.getRemoteCandidate().getCandidateType() != CandidateType.relay){
			
				if(_logger.isLoggable(Level.INFO)){
					_logger.info("Adding new high prioritized pair for component = " + nominatedPair.getComponentId());
				}
				
				_nomintedHighPrioritizedList.add(nominatedPair.getComponentId());
			} 
		}
		
		
		
		checkIfSessionNominated();		
	}

	/**
	 * This is called from the synchronized newNominatedValidPair, and the synchronized
	 * concludeIceProcess re-enters the same monitor.
	 */
	private void checkIfSessionNominated() {
		
		
		if (_logger.isLoggable(Level.FINE)) {
			_logger.fine("checkIfSessionNominated. MediaSession = " + _mediaSession);
		}

		
		if(_state == CheckListState.Completed){
			if (_logger.isLoggable(Level.FINE)) {
				_logger.fine("MediaSession already completed.");
				
			}
			return;
		} 
		
		
		// The count rises only for a component's first nomination, so equality means every agreed
		// component has at least one nominated pair.
		if (_nominatedComponentsNumber == _mediaSession.getAgreedComponentsNum()) {
			
			if (_logger.isLoggable(Level.FINE)) {
				_logger.fine("ICE process completed. Nominated Pair was found for every component. MediaSession = " + _mediaSession);
			}			
			
			concludeIceProcess();
		} else {
			if (_logger.isLoggable(Level.FINE)) {
				_logger.fine("Continue nomination.");
			}
		}
		
		
	}

	/**
	 * When the timer fires, the process concludes with whatever is nominated so far, even if some
	 * components have no nominated pair.
	 */
	public void timer() {

		concludeIceProcess();
	}

	/**
	 * This builds a pair that skips connectivity checks: it is taken from the pool, given -1 and
	 * null placeholders for the check-related init arguments, marked nominated and succeeded, and
	 * recorded in both pair lists. remoteCandidate must be a Candidate instance, or the cast
	 * throws ClassCastException.
	 */
	protected Pair addImmediateVadidPair(LocalCandidate lCandidate, ICandidate remoteCandidate) {

		Pair validPair = null;

		if (_logger.isLoggable(Level.FINE)) {
			StringBuffer buff = new StringBuffer();
			buff.append("MediaSession");
			buff.append(_mediaSession);
			buff.append("creating immediate valid Pair: \nLocal:\n");
			buff.append(lCandidate);
			buff.append("\nRemote:\n");
			buff.append(remoteCandidate);

			_logger.fine(buff.toString());
		}

		// creating valid pair without running connectivity checks
		validPair = PoolsMgr.getInstance().getNewPair();
		
		validPair.init(_mediaSession, lCandidate.getComponentId(), -1L, -1L, null, this, -1, lCandidate,
				(Candidate) remoteCandidate);
		
		// The pair's connection gets this side's authentication info and the remote password from
		// the ICE session, just as checked pairs would.
		validPair.getIceConnection().setUserNameAndPassword(_mediaSession.getIceSession().getLocalAuthenticationInfo(), _mediaSession.getIceSession().getRemotePassword());

		validPair.setIsNominated(true);
		validPair.setState(Pair.PairState.succeeded);
		// Add to all pairs
		_allPairsList.add(validPair);
		
		// Add to valid pairs
		addValidPair(validPair);
		
		// set all element with that foundation to be in waiting
		unfreezeFoundation(validPair.getPairFoundation(), Pair.PairState.waiting);
	
		return validPair;
	}
	
	
	/**
	 * Each remote candidate is paired with the session's default local candidate for the same
	 * component and nominated at once. The first candidate that cannot be paired stops the loop,
	 * but the process is concluded anyway. For example, if component 1 pairs and component 2 does
	 * not, the count stays at 1, and the final concludeIceProcess still completes using component
	 * 1 only.
	 */
	protected void concludeNonIceMS() {

		
		if(_logger.isLoggable(Level.INFO)){
			_logger.info("concludeNonIceMS. Remote candidate doesn't support ICE " + _mediaSession);
		}
		
		LocalCandidate myDefaultCandidate = null;
		for (ICandidate remoteCandidate : _remoteCandidatesList) {

			myDefaultCandidate = (LocalCandidate) _mediaSession.getDefaultCandidateList().get(
					remoteCandidate.getComponentId());

			if (myDefaultCandidate.canBePaired((Candidate) remoteCandidate)) {

				Pair cPair = addImmediateVadidPair(myDefaultCandidate, remoteCandidate);
				
				newNominatedValidPair(cPair);
			
				
				continue;
			
			} else {

				if (_logger.isLoggable(Level.FINE)) {

					StringBuffer buff = new StringBuffer();
					buff.append("MediaSession");
					buff.append(_mediaSession.toString());
					buff.append("Failed to create pair from candidates: \nLocal\n:");
					buff.append(myDefaultCandidate);
					buff.append("\nRemote\n:");
					buff.append(remoteCandidate);
					
					_logger.fine(buff.toString());
				}
				break;
			}
		}
		
		// If every component was nominated, newNominatedValidPair has already concluded the
		// process and this call returns at the Completed check.
		concludeIceProcess();
	}

	/**
	 * The state is set to Completed before the pairs are handed over and the ready callback runs.
	 * Any conclusion reached while this runs, or afterwards from the timer, the nomination path or
	 * the non-ICE path, therefore returns early, so the ready signal is sent once.
	 */
	private synchronized void concludeIceProcess() {
		
		if(_logger.isLoggable(Level.INFO)){
			_logger.info("Concluding Ice Process for MS = " + _mediaSession.toString());
			printPairs(_validList, "Valid pairs");
		}
		
		if(_state == CheckListState.Closed){
			if (_logger.isLoggable(Level.FINE)) {

				_logger.fine("MS already closed = ");

			}
			return;
		} else if(_state == CheckListState.Completed) {
			if (_logger.isLoggable(Level.FINE)) {

				_logger.fine("MS already Completed = ");

			}
			
			return;
		}
		
		_state = CheckListState.Completed;	
		

		// Only nominated valid pairs are handed to the session. Valid pairs that are not nominated
		// are only logged.
		for (Pair pair : _validList) {

			if (pair.isNominated()) {
				
				_mediaSession.addPairToUse(pair);
				
				if (_logger.isLoggable(Level.FINE)) {
					_logger.fine("Adding Nominated = " + pair);
				}
			} else {
				if (_logger.isLoggable(Level.FINE)) {
					_logger.fine("Not nominated = " + pair);
				}
			}
		}

		_mediaSession.callMediaSessioReady(true);
	}


	// returns every pair that was not selected to the pool
	public void releaseUnselectedPairs(HashMap<Integer, Pair> selectedPairs) {

		// containsValue scans the map values using equals. Every pair in _allPairsList that is not
		// a selected value, including pairs that never became valid, goes back through PoolsMgr,
		// which cleans it before pooling it.
		for (Pair p : _allPairsList) {

			if (!selectedPairs.containsValue(p)) {
				
				if(_logger.isLoggable(Level.INFO)){
					_logger.info("Releasing pair = " + p);
				}
				
				PoolsMgr.getInstance().returnPair(p);
			}
		}
	}
	
	

	/**
	 * The Closed state makes later concludeIceProcess and failedNominatePair calls return early.
	 * The timer task is cancelled only when _timerStarted is set.
	 */
	public synchronized void close() {	
		
		_state = CheckListState.Closed;
			
		if(_timerStarted){
			cancel();
		}
	}
	
	
	/**
	 * The method does nothing below INFO. It lays out one fixed-width row per pair using
	 * TraceFormatter.padSpace, and ends each row with the pair's hashCode so that separate
	 * instances with equal fields can be told apart.
	 */
	public void printPairs(List<Pair> pairsToPrint, String prefix){
		
		if(_logger.isLoggable(Level.INFO)){
			
			if(pairsToPrint != null){
				StringBuffer buff = new StringBuffer();

				buff.append("\n ");
				buff.append(prefix);
				buff.append(":\n");
			
				buff.append(TraceFormatter.padSpace("Comp", 6));
				buff.append(TraceFormatter.padSpace("Local", 50));
				buff.append(TraceFormatter.padSpace("Type", 10));
				buff.append(TraceFormatter.padSpace("Remote", 50));
				buff.append(TraceFormatter.padSpace("Type", 10));
				buff.append(TraceFormatter.padSpace("State", 15));
				buff.append(TraceFormatter.padSpace("Priority", 20));
				buff.append(TraceFormatter.padSpace("Foundation", 20));
				buff.append(TraceFormatter.padSpace("Nominated", 20));
				buff.append(TraceFormatter.padSpace("Pair", 20));

				for(Pair p: pairsToPrint){
									
					buff.append("\n");
					buff.append(TraceFormatter.padSpace(String.valueOf(p.getLocalCandidate().getComponentId()), 6));
					buff.append(TraceFormatter.padSpace(p.getLocalCandidate().getAddress().toString(), 50));
					buff.append(TraceFormatter.padSpace(p.getLocalCandidate().getCandidateType().toString(), 10));
					buff.append(TraceFormatter.padSpace(p.getRemoteCandidate().getAddress().toString(), 50));
					buff.append(TraceFormatter.padSpace(p.getRemoteCandidate().getCandidateType().toString(), 10));
					buff.append(TraceFormatter.padSpace(p.getState().toString(), 15));
					buff.append(TraceFormatter.padSpace(String.valueOf(p.getPriority()), 20));
					buff.append(TraceFormatter.padSpace(String.valueOf(p.getPairFoundation()), 20));
					buff.append(TraceFormatter.padSpace(String.valueOf(p.isNominated()), 20));
					buff.append(p.hashCode());
					
									
				}

				_logger.info(buff.toString());
			} else {
				_logger.info("No pairs to print. Prefix = " + prefix);
			}
		}
	}
}
