/*
 * Runs the full-ICE connectivity checks for one media session. setRemoteCandidates pairs local
 * with remote candidates, sorts the pairs by priority and groups them by foundation.
 * startIceChecking then fills the check list and registers the engine with the work scheduler,
 * whose executeWork calls send one check at a time. Triggered checks are served before ordinary
 * ones. Check results arrive through the on* callbacks, which build the valid list, unfreeze
 * same-foundation pairs, settle role conflicts by tie-breaker and, once the list is done, nominate
 * one foundation (controlling side) or wait for nominations (controlled side). Public entry points
 * are synchronized, and the private helpers rely on the caller already holding that lock.
 */
package com.ibm.ice.pairs;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.api.ICandidate;
import com.ibm.ice.api.IceSupportMode;
import com.ibm.ice.candidates.Candidate;
import com.ibm.ice.candidates.CandidatesCreator;
import com.ibm.ice.candidates.LocalCandidate;
import com.ibm.ice.candidates.LocalPeerReflexiveCandidate;
import com.ibm.ice.candidates.PriorityCalculator;
import com.ibm.ice.connections.IceConnection;
import com.ibm.ice.impl.MediaSessionImpl;
import com.ibm.ice.impl.PoolsMgr;
import com.ibm.utils.Configuration;
import com.ibm.utils.TransportType;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectivityCheckEngineFull extends ConnectivityCheckEngine{
	
	private static Logger _logger = Logger.getLogger(ConnectivityCheckEngineFull.class.getName());
	
	/**
	 * Connectivity checks that arrive before any pair exists are buffered here; createPairs
	 * replays them once pairs have been built.
	 */
	private List<WaitingConnectivityCheck> _waitngStrayConnectivityChecks = new Vector<WaitingConnectivityCheck>();
	/**
	 * Filled by startIceChecking from the foundation groups; pairs stay in it after being checked,
	 * so selection scans it by state each time.
	 */
	private List<Pair> _checkList = new Vector<Pair>();
	/**
	 * Pairs that must be checked before anything in _checkList; executeWork removes one entry per
	 * call, always the highest-priority one.
	 */
	private List<TriggeredPair> _triggeredCheckList = new Vector<TriggeredPair>();
	/**
	 * Maps a pair foundation to its group of pairs. An entry is removed the first time the
	 * foundation is unfrozen, so each group is unfrozen at most once.
	 */
	private Hashtable<Long, FoundationPairs> _foundationTable = new Hashtable<Long, FoundationPairs>();
	/**
	 * Guards roleConflict so the local role is flipped at most once for this session.
	 */
	private Boolean _roleChanged = false;
	/**
	 * Set once completeConnectivityCheckProcess decides the check list is finished; later
	 * completions are then ignored.
	 */
	private boolean _checkListDone = false;
	
	
	public ConnectivityCheckEngineFull(MediaSessionImpl session){
		super(session);
	}
	
	/**
	 * Must run before startIceChecking, because startIceChecking reads _foundationTable, which is
	 * built here. Without remote ICE support no pairs are made and the session is concluded as
	 * non-ICE.
	 */
	public void prepareIceChecking(){
		if(_logger.isLoggable(Level.INFO)){
			_logger.info("prepareIceChecking " + _mediaSession);
		}
		
		if(_mediaSession.getRemoteIceSupportType() == IceSupportMode.NoIce){
			concludeNonIceMS();
		} else {			
			createPairs();
			constructPairsPerFoundation();
			// Each pair's connection is fetched here, before any check is sent; the returned value
			// is not used.
			for(Pair pair : _allPairsList) {
				pair.getIceConnection();
			}
			_state = CheckListState.Frozen;
		}		
	}
	
	@Override
	public synchronized void startIceChecking() {		
		if(_logger.isLoggable(Level.INFO)){
			_logger.info("startIceChecking for = " + _mediaSession);
		}

		// Only the first pair of each foundation group is made waiting. Groups are built from the
		// sorted _allPairsList, so that first pair is the group's highest-priority one. Example:
		// foundations A(p=90, 70) and B(p=80) give waiting pairs 90 and 80, and 70 stays frozen.
		// State turns Running only if at least one group exists.
		for(FoundationPairs foundationPairs : _foundationTable.values()) {
			boolean first = true;
			for(Pair pair : foundationPairs.getPairsList()) {
				if(first) {
					_state = CheckListState.Running;
					pair.setState(Pair.PairState.waiting);
					first = false;
				} 
				_checkList.add(pair);
			}
		}

		printCheckList();

		_mediaSession.getIceSession().getWorkScheduler().addCheckList(this);
	}

	/**
	 * Called by the work scheduler on each timer tick once the engine is registered; each tick
	 * sends at most one check.
	 */
	public synchronized void executeWork() {
		if(_state != CheckListState.Running){
			// The MediaSession was stopped during Check List creation
			if(_logger.isLoggable(Level.INFO)){
				_logger.info("Received TA timer on not Running MS. MediaSession = " + _mediaSession + " " + _state);
			}
			return;
		}
		
		if(_logger.isLoggable(Level.FINEST)){
			_logger.finest("Received TA timer. MediaSession = " + _mediaSession);
		}
		

		// Triggered checks take precedence, so a pair re-queued by an incoming request or a role
		// conflict is checked before normal check-list progress.
		TriggeredPair ccpair = getPairFromTriggeredQueue();
		if(ccpair == null){
			ccpair = getPairFromCheckList();
		}
		if(ccpair != null){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("Running connectivity check on " + ccpair);
			}
			ccpair.sendConnectivityCheck();
		} else{
			if(_logger.isLoggable(Level.FINEST)){
				_logger.finest("No Pair found to execute.");
			}
		}
	}

	/**
	 * Picks the highest-priority waiting pair and falls back to the highest-priority frozen pair
	 * only when none is waiting. Ties keep the pair found first because the comparison is strict.
	 * The pair is not removed from _checkList; later ticks skip it only if its state has moved on
	 * from waiting and frozen.
	 */
	private TriggeredPair getPairFromCheckList() {
		TriggeredPair ccpair = null;

		for(Pair pair : _checkList){
			if(pair.getState() == Pair.PairState.waiting){
				if(ccpair == null){
					ccpair = pair;
				}else{
					if(ccpair.getPriority() < pair.getPriority()){
						ccpair = pair;
					}
				}
			}
		}
		if(ccpair != null){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("Found Waiting pair in check list " + ccpair);
			}

		}else{				
			for(Pair pair : _checkList){				
				if(pair.getState() == Pair.PairState.frozen){
					if(ccpair == null){
						ccpair = pair;
					}else{
						if(ccpair.getPriority() < pair.getPriority()){
							ccpair = pair;
						}
					}
				}
			}											
			if(ccpair != null && _logger.isLoggable(Level.FINE)){
				_logger.fine("Found Frozen pair in check list " + ccpair);
			}
		}
		
		return ccpair;
	}
	


	/**
	 * Unlike the check-list lookup, the chosen pair is removed from the queue here, so each queued
	 * entry is sent once.
	 */
	private TriggeredPair getPairFromTriggeredQueue() {
		//The need to retrieve the pair with highest priority	
		TriggeredPair ccpair = null;

		for(TriggeredPair pair : _triggeredCheckList){
			if(ccpair == null){
				ccpair = pair;
			}else{
				if(ccpair.getPriority() < pair.getPriority()){
					ccpair = pair;
				}
			}	
		}
		if(ccpair != null){
			_triggeredCheckList.remove(ccpair);
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("Found pair in triggered queue" + ccpair);
			}
		}

		return ccpair;
	}

	

	/**
	 * Duplicate detection relies on the list's contains, that is Pair equality. An already queued
	 * pair keeps its current state rather than being reset to waiting.
	 */
	public synchronized void addToTriggerQueue(TriggeredPair pair) {

		if(_triggeredCheckList.contains(pair)){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("The current pair is already in triggerQueue" + pair);
			}
		}else{
			pair.setState(Pair.PairState.waiting);	
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("Add to Triggered queue: " + pair);
			}
			_triggeredCheckList.add(pair);
		}
		
		

	}

	/**
	 * Relies on _allPairsList already being sorted by createPairs, so each group holds its pairs
	 * in descending priority order.
	 */
	private void constructPairsPerFoundation() {

		if(_logger.isLoggable(Level.FINE)){
			_logger.fine(" constructPairsPerFoundation started");
		}

		for(Pair p : _allPairsList){
			FoundationPairs foundationPairs = _foundationTable.get(p.getPairFoundation());
			if(foundationPairs == null){
				foundationPairs = new FoundationPairs();
				_foundationTable.put(p.getPairFoundation(),foundationPairs);
			}

			foundationPairs.addPair(p);
		}
		printPairsPerFoundation();

	}

	/**
	 * Creates a pair for each local candidate that can be paired with a remote candidate.
	 * Pairs are taken from the pool.
	 */
	@Override
	public synchronized void createPairs() {
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine("create Pairs. MediaSession = " + _mediaSession);
		}
		// When the media session has no waiting-connections list, the engine's own stray list is
		// used directly; otherwise the stray checks are appended to the session's list. Either way
		// the list is cleared at the end.
		List<LocalCandidate>  localCandidates = _mediaSession.getLocalCandidateList();
		List<WaitingConnectivityCheck> waitingConnections = _mediaSession.getWaitingConnections();

		if(waitingConnections == null){
			waitingConnections = _waitngStrayConnectivityChecks;
		}else{
			waitingConnections.addAll(_waitngStrayConnectivityChecks);
		}

		if(_logger.isLoggable(Level.FINE)){
			StringBuffer buff = new StringBuffer();
			
			buff.append("\nwaitingConnections = \n");
			buff.append(waitingConnections);
			buff.append("\nlocalCandidates = \n");
			buff.append(localCandidates);
			buff.append("\nremoteCandidate = \n");
			buff.append(_remoteCandidatesList);
			
			_logger.fine(buff.toString());
		}

		// TODO optimize to pairs on same component id!!!!
		
		for(ICandidate remoteCandidate : _remoteCandidatesList){
			for(LocalCandidate localCandidate : localCandidates){
				// For each pairable combination, an existing connection whose local and remote
				// addresses match the two candidates is reused. Such a connection carried a check
				// before pairing, so the new pair also goes straight to the triggered queue.
				if(localCandidate.canBePaired((Candidate)remoteCandidate)){
					
					IceConnection connectionToUse = null;
					Iterator<WaitingConnectivityCheck> iter;
					if(waitingConnections != null && waitingConnections.size() != 0){
						iter = waitingConnections.iterator();
						while(iter.hasNext()){
							WaitingConnectivityCheck waitingConnection = iter.next();
							InetSocketAddress conLocal = waitingConnection.getIceConnection().getLocalAddress();
							InetSocketAddress conRemote = waitingConnection.getIceConnection().getRemoteAddress();
							if(localCandidate.getAddress().equals(conLocal) && 
									remoteCandidate.getAddress().equals(conRemote)){
	
								iter.remove();
								connectionToUse = waitingConnection.getIceConnection();
								waitingConnections.remove(waitingConnection);
								break;
							}
						}
					}

					// The pair is queued as triggered before addPair runs, so it stays queued even
					// if addPair keeps an existing higher-priority equal pair instead.
					Pair cPair = PoolsMgr.getInstance().getNewPair();
					cPair.init(_mediaSession, localCandidate, (Candidate)remoteCandidate,  
							_mediaSession.isControlling(), this, connectionToUse );
					if(connectionToUse != null){
						addToTriggerQueue(cPair);
					}
					addPair(cPair);
				}
			}
		}

		// Add blocked connectivity checks --> to the stray
		if(waitingConnections != null){
			// Connections left over matched no new pair and are handled as stray checks, which may
			// create peer-reflexive remote candidates.
			for(WaitingConnectivityCheck stray : waitingConnections){
				checkStrayConnecivityCheck(stray.getIceConnection(), stray.getPriority(), stray.getUseCandidate(), stray.getIsControlling(), stray.getIsControlled(), stray.getTieBreaker());
			}
			waitingConnections.clear();
		}
		// Descending priority order. constructPairsPerFoundation depends on this order to make
		// each group's first pair its best one.
		Collections.sort(_allPairsList, new PairCompare());
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine("Pairs After Sort");
		}
		printPairs(_allPairsList, "All Pairs");


	}

	
	/**
	 * Equality is decided by Pair equals. Among equal pairs only the higher-priority one is kept,
	 * and it is appended at the end, so list order is restored only by a later sort. With equal
	 * priorities the existing pair wins.
	 */
	private void addPair(Pair pair){
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine("Adding Pair to the _allPairsList");
		}
		int index = _allPairsList.indexOf(pair);
		if(index != -1){
			Pair p = _allPairsList.get(index);
			if(pair.getPriority() > p.getPriority()){
				if(_logger.isLoggable(Level.FINE)){
					_logger.fine("New pair replacing existing pair with lower priority: " + p);
				}
				_allPairsList.remove(index);
				_allPairsList.add(pair);
			}else{
				if(_logger.isLoggable(Level.FINE)){
					_logger.fine("Ignoring new pair because it is lower priority than: " + p);
				}
			}
		}else{
			_allPairsList.add(pair);
		}
	}

	
	/**
	 * Candidates are appended to any earlier ones, and every call runs prepareIceChecking again
	 * over the whole accumulated list.
	 */
	@Override
	synchronized public void setRemoteCandidates(List<ICandidate> remoteCandidates) {
		if(_remoteCandidatesList == null){
			_remoteCandidatesList = new Vector<ICandidate>(remoteCandidates.size());
		}
		_remoteCandidatesList.addAll(remoteCandidates);		
		// so I now have all the remote candidates -> start o work			
		prepareIceChecking();
	}

	
	
	@Override
	public void setReceivedSelectedCandidates(List<ICandidate> remoteSelectedCandidates) {
		
	}

	private void roleConflict() {
		
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine("MediaSession = " + _mediaSession + " Role conflict. Current isControlled = " + _mediaSession.isControlling());
			
		}
		if(_roleChanged == false){
			_roleChanged = true;
			if(_mediaSession.isControlling()){
				_mediaSession.setIsControlling(false);
			}else{
				_mediaSession.setIsControlling(true);
			}
			// Recalculate all pairs!!
			
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("Recalculating priority for all Pairs");
			}

			for(Pair pair : _allPairsList){
				pair.calculatePairPriority();
			}

		}else{
			// Once role changed it will stay there.. 
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("Role was already changed. Do Nothing");
			}
		}
	}



	
	

	@Override
	public synchronized void unfreezeFoundation(long pairFoundation, Pair.PairState state) {
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine("unfreezeSameFoundation for MediaSession = " + _mediaSession + " foundation = " + pairFoundation + " state = " + state);
		}
		// Removing the group makes a second unfreeze of the same foundation fall through to the
		// else branch.
		FoundationPairs foundationPairs = _foundationTable.remove(pairFoundation);
		if(foundationPairs != null){
			for(Pair pair : foundationPairs.getPairsList()){

				if(pair.getState() == Pair.PairState.frozen){
					if(_state == CheckListState.Frozen){
						if(_logger.isLoggable(Level.FINE)){
							_logger.fine("The checkList for mediaSession = " + _mediaSession + " become Running..");
						}
						_state = CheckListState.Running;
						_mediaSession.getIceSession().getWorkScheduler().addCheckList(this);
					}	
					pair.setState(state);
				}
			}
		}else{
			// No group means the foundation was already unfrozen or has no pairs. A check list
			// that never started is started now; startIceChecking then uses only the groups still
			// left in the table.
			if(_state == CheckListState.Frozen) {
				startIceChecking();
			} else {

				if(_logger.isLoggable(Level.FINE)){
					_logger.fine("There are no frozen Pairs for foundation = " + pairFoundation);
				}
			}
		}

	}

	/**
	 * Used when the address in a success response differs from the local candidate's address. If
	 * that address already belongs to one of the session's candidates, a new pair is built from it
	 * with a freshly computed priority and foundation, using prflx as the candidate type for the
	 * check priority. Otherwise a peer-reflexive local candidate is created and the new pair
	 * copies the original pair's priority, foundation and check priority. Both variants reuse the
	 * original pair's connection and remote candidate.
	 */
	private Pair createValidPair(Pair pair, InetSocketAddress mappedAddress) {

		if(_logger.isLoggable(Level.FINE)){
			_logger.fine("Looking for local candidate fit for mappedAddress = " + mappedAddress + " MediaSession = " + _mediaSession );
		}
		Pair validPair = null;
		for(LocalCandidate localCandidate: _mediaSession.getAllCandidates()){
			if(localCandidate.getAddress().equals(mappedAddress)){
				long pairPriority = Pair.calculatePairPriority(localCandidate,pair.getRemoteCandidate() , _mediaSession.isControlling());
				long pairFoundation = Pair.calculatePairFoundation(localCandidate, pair.getRemoteCandidate());
				int priorityForConnectivityCheck = PriorityCalculator.getInstance().calculatePriority(CandidateType.prflx, 
						localCandidate.getObtainedAddress(), _mediaSession.getNetorkInterfaces(),	localCandidate.getComponentId());
				validPair = PoolsMgr.getInstance().getNewPair();
				validPair.init(_mediaSession, pair.getComponentId(), pairPriority,pairFoundation,pair.getIceConnection(), this,
						priorityForConnectivityCheck, localCandidate, pair.getRemoteCandidate());
				break;
			}
		}
		if(validPair == null){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("Peer Reflexive candidate learned.");
			}
			CandidatesCreator candidatesCreator = _mediaSession.getCandidatesCreator();
			LocalPeerReflexiveCandidate localCandidate = candidatesCreator.createPeerReflexiveCandidate(pair, mappedAddress);
			validPair = PoolsMgr.getInstance().getNewPair();
			validPair.init(_mediaSession, pair.getComponentId(), pair.getPriority(),pair.getPairFoundation(),
					pair.getIceConnection(), this, pair.getPriorityForConnectivityCheck(),
					localCandidate, pair.getRemoteCandidate());

		}
		addPair(validPair);

		return validPair;
	}



	/**
	 * Decides whether the check list is finished. With checkAllPairs every pair must leave
	 * waiting, in-progress and frozen. Otherwise having a valid pair for every component is
	 * enough, unless no foundation covers all components yet and unchecked pairs remain. Without
	 * full component coverage the list must be exhausted. pairResponsed is not read.
	 */
	private void completeConnectivityCheckProcess(Pair pairResponsed) {
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine("completeConnectivityCheckProcess. MediaSession = " + _mediaSession);
		}
		if(_state != CheckListState.Running || _checkListDone == true){// we are still in creating pairs...
			if(_state == CheckListState.Completed){
				if(_logger.isLoggable(Level.FINE)){
					_logger.fine("MediaSession is Nominated.");
				}
			} else {
				if(_logger.isLoggable(Level.FINE)){
					_logger.fine("Check list done. State = " + _state.toString());
				}				
				
			}
			return;
		}
		// 1) check if all pairs in the checkList in Succeeded/failed state -> if not return 

		if(Configuration.getInstance().checkAllPairs()){
			if(havePairsInCheckList()){
				return;
			}
		}else{
			// Example with 2 agreed components: valid pairs on foundations A and B, one each, give
			// no foundation to nominate, so the method waits while checks remain and proceeds once
			// the list is exhausted.
			if(_validComponentPairs == _mediaSession.getAgreedComponentsNum()){
				if(getFoundationToNominate() == -1 && havePairsInCheckList()) {
					if(_logger.isLoggable(Level.FINE)){
						_logger.fine("We don't have valid pairs with the same foundation yet" + _mediaSession.toString());
					}
					return;
				}else{
					if(_logger.isLoggable(Level.INFO))
						_logger.info("We have valid pair for each component. Stop Connectivity Check for mediaSession = " + _mediaSession.toString());				
				}
			}else{
				if(havePairsInCheckList()){
					return;
				}
			}
		}
		// 2) If controlled return, else (i.e. controlling start Nomination..)
		_checkListDone = true;
		if(_mediaSession.isControlling()){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("This is Controlling agent. Start nomination.");
			}
			startNomination();	

		}else{
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("This is the controlled agent. Waiting for nominated pairs");
			}
			printPairs(_allPairsList, "All pairs");
			printPairs(_validList , "Valid pairs");
		}
	}


	private boolean havePairsInCheckList() {
		for(Pair pair : _checkList){
			if(pair.getState() == Pair.PairState.waiting 
					||  pair.getState() == Pair.PairState.in_progress || pair.getState() == Pair.PairState.frozen){
				if(_logger.isLoggable(Level.FINE)){
					_logger.fine("CheckList not done yet.");
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Nominates only when every agreed component has a valid pair and one foundation covers them
	 * all. It does so by re-queuing that foundation's valid pairs as triggered checks. In any
	 * other case the check list is marked Failed and the media session is reported not ready.
	 */
	private void startNomination() {
		if(_state == CheckListState.Closed){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("MS already Closed = " );
			}
			return;
		}
		if(_logger.isLoggable(Level.INFO)){
			_logger.info("Start Nomination for MediaSession = " + _mediaSession);
		}
		printPairs(_allPairsList, "All Pairs");
		boolean nominationStarted = false;
		// We get the valid pairs list for all components Ids.. However we should have for the same foundation.
		if(_validComponentPairs == _mediaSession.getAgreedComponentsNum()){
			// Sorting first makes getFoundationToNominate prefer the foundation of the
			// highest-priority valid pair.
			Collections.sort(_validList, new PairCompare());

			long foundationToNominate = getFoundationToNominate();
			if(foundationToNominate != -1){
				nominationStarted = true;
				Set<Integer> selectedComponents = new HashSet<Integer>();
				printPairs(_validList, "Valid Pairs");
				for(Pair pToNominate : _validList){
					if(pToNominate.getPairFoundation() == foundationToNominate){
						selectedComponents.add(pToNominate.getComponentId());
						addToTriggerQueue(pToNominate);
					}
				}
			}

		} 
			
		if(!nominationStarted){
			if(_logger.isLoggable(Level.WARNING)){
				_logger.warning("Can't nominate - not enaugh valid pairs found");
				printPairs(_validList, "Valid Pairs");
			}
			_state = CheckListState.Failed;
			_mediaSession.callMediaSessioReady(false);
		}
	}

	/**
	 * Returns the first foundation that appears on as many valid pairs as there are agreed
	 * components, or -1. Example with 2 components and valid foundations [A, B, A]: i=0 matches at
	 * j=2, the count reaches 2, and A is returned. With one component, the first valid pair's
	 * foundation is returned directly.
	 */
	private long getFoundationToNominate() {
		if(_mediaSession.getAgreedComponentsNum() == 1 && _validList.size() > 0){
			return _validList.get(0).getPairFoundation();
		}
		// I can take the first for the list for that foundation!!
		for(int i = 0 ; i < _validList.size(); i++){
			int foundPairs = 1;
			Pair vPair = _validList.get(i);
			for(int j = i + 1; j < _validList.size(); j++){					
				Pair tPair = _validList.get(j);
				if(vPair.getPairFoundation() == tPair.getPairFoundation()){
					foundPairs++;
					if(foundPairs == _mediaSession.getAgreedComponentsNum()){
						return vPair.getPairFoundation();
					}
				}					
			}
		}
		return -1;
	}

	/**
	 * Called on the controlled side when a succeeded pair is nominated. It drops every triggered
	 * entry for that component, removes waiting and frozen check-list pairs of the component, and
	 * cancels and removes in-progress ones of lower priority. In-progress pairs with equal or
	 * higher priority, as well as succeeded and failed pairs, stay in the list.
	 */
	private void nominatedComponentReceived(Pair nominatedPair) {
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine("NominatedComponentReceived for ComponentId = " + nominatedPair.getComponentId() + " NominatedPair" + nominatedPair);
		}
		//remove all pairs with same componentId from the triggered queue... 


		Iterator<TriggeredPair> iter = _triggeredCheckList.iterator();
		while(iter.hasNext()){
			TriggeredPair triggeredPair = iter.next();
			if( triggeredPair.getComponentId() == nominatedPair.getComponentId()){
				if(_logger.isLoggable(Level.FINE)){
					_logger.fine("Removing pair from the triggeredCheckList = " + triggeredPair);
				}
				iter.remove();
			}
		}

		// check all pairs with same componentId:
		//		1) if frozen/waiting remove...
		// 		2) if in progress with lower priority cancel..
		Iterator<Pair> iter1 = _checkList.iterator();

		while(iter1.hasNext()){
			Pair checkListPair = iter1.next();
			if(checkListPair.getComponentId() == nominatedPair.getComponentId()){
				if(checkListPair.getState() == Pair.PairState.waiting ||
						checkListPair.getState() == Pair.PairState.frozen){
					if(_logger.isLoggable(Level.FINE)){
						_logger.fine("Removing pair from the checkList = " + checkListPair);
					}
					iter1.remove();
				}else{
					if(checkListPair.getState() == Pair.PairState.in_progress){
						// cancel its running!!
						if(checkListPair.getPriority() < nominatedPair.getPriority()){
							if(_logger.isLoggable(Level.FINE)){
								_logger.fine("Canceling ConnectivityCheck for pair = " + checkListPair);
							}
							checkListPair.cancelConnectivtyCheck();
							iter1.remove();
						}
					}
				}
			}
		}
	}

	@Override
	public synchronized void onStrayConnectivityCheck(IceConnection iceConnection, int priority, boolean useCandidate, boolean isControlling, boolean isControlled, long tieBreaker) {

		if(_state == CheckListState.Closed){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("MediaSession was already closed = " + _mediaSession);
			}
			return;
		}
		
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine("Received a Stray connectivity check from: " + iceConnection + " MediaSession = " + _mediaSession);
		}
		if(isRoleConflict(iceConnection, isControlling, isControlled, tieBreaker)){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("Role Conflict detected. Error sent = " + iceConnection );
			}
			return;
		}
		iceConnection.sendConnectivityCheckResponse();

		// An empty pair list means remote candidates have not been processed yet. The buffered
		// entry is replayed by createPairs.
		if(_allPairsList == null || _allPairsList.size() == 0){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("Adding waiting Stray Connecivity Check on connection = " + iceConnection);
			}
			_waitngStrayConnectivityChecks.add(new WaitingConnectivityCheck(iceConnection, priority, useCandidate, isControlling, isControlled, tieBreaker));
			return;
		}
		checkStrayConnecivityCheck(iceConnection, priority, useCandidate, isControlling,
				isControlled, tieBreaker);
	}

	/**
	 * Component id stays -1 when no local candidate has the connection's local address. In that
	 * case no existing pair matches the component and the lookups below use -1.
	 */
	private void checkStrayConnecivityCheck(IceConnection iceConnection, int priority,
			boolean useCandidate, boolean isControlling, boolean isControlled,
			long tieBreaker) {
		// find the local component with the local address
		int componentId = -1;
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine("Local Candidates : \n" + _mediaSession.getLocalCandidateList());
		}
		for(LocalCandidate lcandidate : _mediaSession.getLocalCandidateList()){
			if(lcandidate.getAddress().equals(iceConnection.getLocalAddress())){
				componentId = lcandidate.getComponentId();
				break;
			}
		}
		// first check if we have pair in the check list for the current connection
		
		
		for(Pair pair : _allPairsList){
			if(pair.getComponentId() == componentId &&												
					pair.getLocalCandidate().getAddress().equals(iceConnection.getLocalAddress()) &&
					pair.getRemoteCandidate().getAddress().equals(iceConnection.getRemoteAddress())){
				if(_logger.isLoggable(Level.FINE)){
					_logger.fine("Found Pair for ice Connection. Pair = " + pair + " connection = " + iceConnection);
				}
				
				pair.setListenersOnConnection(iceConnection);
				addToTriggerQueue(pair);
				
				return;
			}
		}
		
		// get the remote candidate:
		Candidate remoteCandidate = getRemoteCandidate(componentId, iceConnection);
		
		if(remoteCandidate == null){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("Create new Peer Reflexive from Connection" + iceConnection);
			}
			
			// An unknown remote address becomes a new peer-reflexive remote candidate, using the
			// priority carried in the request, and is registered with the media session.
			remoteCandidate = PoolsMgr.getInstance().getNewRemoteCandidate();	
			remoteCandidate.init(iceConnection.getRemoteAddress(), TransportType.UDP, componentId ,priority, 9999,CandidateType.prflx );
			_mediaSession.addRemoteCandidate(remoteCandidate);
		}// else remoteCandidate = get it from the list!!
		// once I have the remote Candidate -> I need to find the local matching candidate
		
		
		
		LocalCandidate localCandidate = getlocalPairedCandidate(componentId, iceConnection, remoteCandidate);
		if(localCandidate != null){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("Create new pair for localCandidate" + localCandidate + " remoteCandidate = " + remoteCandidate);
			}
			// This pair goes only into the triggered queue; it is not added to _allPairsList or to
			// the check list here.
			Pair cPair = PoolsMgr.getInstance().getNewPair();
			cPair.init(_mediaSession, localCandidate,remoteCandidate,
					_mediaSession.isControlling(), this, iceConnection );
			addToTriggerQueue(cPair);
		}else{
			if(_logger.isLoggable(Level.SEVERE)){
				_logger.severe("Error !!! This should not happen !!!! ");
			}
		}
	}

	/**
	 * Returns the first local candidate on the connection's local address that can be paired with
	 * the remote candidate, or null. componentId is used only for logging.
	 */
	private LocalCandidate getlocalPairedCandidate(int componentId, IceConnection iceConnection, Candidate remoteCandidate){
		if(_logger.isLoggable(Level.FINE)){
			StringBuffer buff = new StringBuffer();
			buff.append("GetlocalPairedCandidate  MediaSession = ");
			buff.append(_mediaSession);
			buff.append(" for componentId = ");
			buff.append(componentId);
			buff.append(" RemoteCanidate = ");
			buff.append(remoteCandidate);
			buff.append(" IceConnection = ");
			buff.append(iceConnection);
			_logger.fine(buff.toString());
		}
		
		for(LocalCandidate localCandidate : _mediaSession.getLocalCandidateList()){
			if(localCandidate.getAddress().equals(iceConnection.getLocalAddress())){
				if(localCandidate.canBePaired(remoteCandidate)){
					return localCandidate;
				}
			}
		}

		return null;
	}

	/**
	 * First remote candidate matching both the component id and the connection's remote address,
	 * or null when the address is unknown.
	 */
	private Candidate getRemoteCandidate(int componentId,
			IceConnection iceConnection) {
		Candidate rc = null;
		for(ICandidate rCandidate : _remoteCandidatesList){
			if(rCandidate.getComponentId() == componentId){
				if(rCandidate.getAddress().equals(iceConnection.getRemoteAddress())){
					rc = (Candidate)rCandidate;
					break;
				}
			}

		}
		return rc;
	}

	/**
	 * Tie-breaker rule for a request that claims the same role as ours. When controlling, an error
	 * is sent if the local tie-breaker is greater than or equal to the remote one. When
	 * controlled, an error is sent if it is smaller. Example: controlling with local 10 against
	 * remote 7 sends an error and keeps the role; against remote 12 it sends nothing, and the
	 * caller switches roles instead.
	 */
	public boolean sendServerRoleConflictError(IceConnection iceConnection, long remoteTieBreaker) {
		boolean sendRoleConflictResponse = false;
		if(_mediaSession.isControlling()){
			if(Pair.s_tieBreaker >= remoteTieBreaker){
				// send ICE ERROR (Role Conflict) in the response
				sendRoleConflictResponse = true;
			}
		} else {
			if(Pair.s_tieBreaker < remoteTieBreaker){
				// send ICE ERROR (Role Conflict) in the response
				sendRoleConflictResponse = true;
			}

		}
		if(sendRoleConflictResponse){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("MediaSession " + _mediaSession +" sendServerRoleConflictError = send Error response on connection = "+ iceConnection);
			}
			iceConnection.sendConnectivityCheckRoleConflictResponse();
		}

		return sendRoleConflictResponse;
	}

	/**
	 * A conflict exists only when both sides claim the same role. Returns true when an error
	 * response was sent and the request must be dropped. Otherwise the local role is flipped and
	 * false lets the request be processed.
	 */
	private boolean isRoleConflict(IceConnection iceConnection, boolean isControlling,
			boolean isControlled, long tieBreaker) {

		if(_mediaSession.isControlling() && isControlling || !_mediaSession.isControlling() && isControlled  ){

			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("roleConflict detected :  MediaSession = " + _mediaSession + "_session.isControlling() = " + _mediaSession.isControlling() + " remote isControlled = " + isControlled + " remote isControlling = " + isControlling);
			}
			if(sendServerRoleConflictError(iceConnection, tieBreaker)){
				return true;
			}
			roleConflict();
		}

		return false;
	}

	@Override
	public synchronized void onConnectivityCheck(Pair pair, int priority, boolean useCandidate, boolean isControlling, boolean isControlled, long tieBreaker) {
		if(_state == CheckListState.Closed){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("MediaSession was already closed = " + _mediaSession);
			}
			return;
		}
		if(_state == CheckListState.Completed){
			// do I need to do here something else?? most probably not..							
		}
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine("Connectivity Check Received for Pair = " + pair);
		}

		if(isRoleConflict(pair.getIceConnection(), isControlling, isControlled, tieBreaker)){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("Role Conflict detected. Error sent = " + pair );
			}
			return;
		}

		pair.sendConnectivityCheckResponse();

		// Change the state of the pair to waiting.

		if(pair.getState() == Pair.PairState.succeeded){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("This pair is already succeeded. Pair = " + pair);
			}
		}else{
			if(pair.getState() == Pair.PairState.in_progress){
				pair.cancelConnectivtyCheck();				
			}

			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("addToTriggeredCheckList connection = " + pair);
			}
			// addToTriggerQueue sets the pair to waiting, so the succeeded test below is true only
			// for pairs that had already succeeded before this request.
			addToTriggerQueue(pair);
		}

		if(! _mediaSession.isControlling() && useCandidate){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("Controlled  && useCandidate == true");
			}

			if(pair.getState() == Pair.PairState.succeeded){
				if(_logger.isLoggable(Level.FINE)){
					_logger.fine("Nominate the pair" + pair);
				}
				nominatedComponentReceived(pair);
				newNominatedValidPair(pair);
			}else{
				if(_logger.isLoggable(Level.FINE)){
					_logger.fine("This pair is waiting state. Will be nominated when success response received. Pair = " + pair);
				}
				pair.setNominatedWhenResponseArrive(true);
			}



		}



	}

	@Override
	public synchronized void onConnectivityCheckSucceded(Pair pair, InetSocketAddress mappedAddress) {
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine("Received success connectivity check. on Pair = " + pair );
		}

		if(_state == CheckListState.Closed){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("MediaSession was already closed = " );
			}
			return;
		}
		
		if(pair.getState() == Pair.PairState.succeeded){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("Pair already in succeeded state. Ignoring.");
			}
			return;
		}
		
		if(_triggeredCheckList.remove(pair)){
		        if(_logger.isLoggable(Level.FINE)){
		        	_logger.fine("Pair was in trigger queue. Removed.");
				}
		}

		Pair validPair = pair;
		// The pair is valid as is only when the mapped address equals its local candidate's
		// address; otherwise a different pair built by createValidPair becomes the valid one.
		if(mappedAddress.equals(pair.getLocalCandidate().getAddress())){
			// need to mark pair as valid
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("This is valid Pair.");
			}
			validPair.setIsValid(true);
		}else{// mappedAddress is not the local candidate -> Peer reflexive
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("The mapped Address is different them LocalCandidate Address.");
			}
			validPair = createValidPair(pair, mappedAddress);
		}
		validPair.setState(Pair.PairState.succeeded);

		addValidPair(validPair);



		// Unfreezing uses the original pair's foundation, even when the valid pair was built
		// separately.
		unfreezeFoundation(pair.getPairFoundation(), Pair.PairState.waiting);
		// nominateWhenResponseArrive is set when a request with useCandidate arrived before the pair succeeded
		if(!_mediaSession.isControlling() && pair.isNominateWhenResponseArrive()){
			newNominatedValidPair(validPair);
		}

		completeConnectivityCheckProcess(pair);
	}

	@Override
	public void addValidPair(Pair pair) {
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine("Adding Valid Pair to the list. MS = " + _mediaSession.toString());
		}
		boolean foundSameComponentId = false;
		for(Pair vPair : _validList){
			if(vPair.getComponentId() == pair.getComponentId()){
				foundSameComponentId = true;
				break;
			}
		}
		if(!foundSameComponentId){
			_validComponentPairs++;
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("Number of validComponentPairs = " + _validComponentPairs);
			}

		}
		if(_validList.indexOf(pair) != -1){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("Pair already in Valid Pair listMS = " + _mediaSession.toString());
			}
		}else{
			_validList.add(pair);
		}
		// check if we have one selected pair for each component 
		// if so enable (i.e. start the session to run) all other sessions with the same foundation..
		if(_validComponentPairs == _mediaSession.getAgreedComponentsNum()){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("Now there is a valid pair for each component - start the ConnectivityChecks for other MediaSessions if any. MS = " + _mediaSession.toString());
			}
			_mediaSession.unfreezeFoundationInOtherMediaSessions(pair.getPairFoundation());
		}
	}	

	@Override
	public synchronized void onConnectivityCheckRoleConflict(Pair pair) {
		if(_state == CheckListState.Closed){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("MediaSession was already closed = " + _mediaSession);
			}
			return;
		}
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine("onConnectivityCheckRoleConflict Pair = " + pair);
		}

		roleConflict();

		addToTriggerQueue(pair);
	}

	@Override
	public synchronized void onConnectivityCheckFailed(Pair pair) {
		if(_state == CheckListState.Closed){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine("MediaSession was already closed = " + _mediaSession);
			}
			return;
		}
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine("Failed Connectivity Check. Pair = " + pair );
		}

		pair.setState(Pair.PairState.failed);

		// unfreeze with same foundation to failed state!!!
		unfreezeFoundation(pair.getPairFoundation(), Pair.PairState.failed);


		completeConnectivityCheckProcess(pair);
	}






	private void printPairsPerFoundation() {
		if(_logger.isLoggable(Level.FINE)){
			for(Long foundation : _foundationTable.keySet()){
				FoundationPairs foundationPairs = _foundationTable.get(foundation);
				if(foundationPairs != null){
					_logger.fine("Foundation = " + foundation + "\n Pairs = " + foundationPairs.toString());
				}
			}
		}
	}

	public void printCheckList() {
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine("CheckList :");
			for(Pair p : _checkList){
				_logger.fine("Pair = " + p);
			}
		}

	}

	/**
	 * Orders pairs by descending priority. Comparing the values directly instead of subtracting
	 * them avoids overflow when the values are large.
	 */
	static class PairCompare implements Comparator<TriggeredPair>{
		public int compare(TriggeredPair o1, TriggeredPair o2) {
			if(o2.getPriority() > o1.getPriority()){
				return 1;
			}else if(o2.getPriority() == o1.getPriority()){
				return 0;
			}else{
				return -1;
			}

		}
	}


	
}
