/*
 * Runs one ICE media session: it picks a full or lite candidate creator and connectivity-check
 * engine from the local ICE mode, gathers local candidates, passes remote candidates to the
 * engine, and keeps one selected pair per component for sending data. The role (controlling or
 * controlled) is set at init and may change once the remote ICE mode is known. The created and
 * ready notifications may arrive in either order: a ready result that comes first is stored and
 * replayed after created. Once ready, the session schedules itself on StunTimer, and its timer
 * callback releases the connections nothing uses. cleanMediaSession resets every field so the
 * object can be initialised again.
 */
package com.ibm.ice.impl;

import com.ibm.ice.api.ICandidate;
import com.ibm.ice.api.IceSupportMode;
import com.ibm.ice.api.MediaSession;
import com.ibm.ice.api.MediaSessionListener;
import com.ibm.ice.candidates.Candidate;
import com.ibm.ice.candidates.CandidatesCreator;
import com.ibm.ice.candidates.CandidatesCreatorFull;
import com.ibm.ice.candidates.InterfacesHolder;
import com.ibm.ice.candidates.LocalCandidate;
import com.ibm.ice.connections.IceConnection;
import com.ibm.ice.pairs.CheckListState;
import com.ibm.ice.pairs.ConnectivityCheckEngine;
import com.ibm.ice.pairs.ConnectivityCheckEngineFull;
import com.ibm.ice.pairs.ConnectivityCheckEngineLite;
import com.ibm.ice.pairs.Pair;
import com.ibm.ice.pairs.WaitingConnectivityCheck;
import com.ibm.stun.utils.StunTimer;
import com.ibm.stun.utils.StunTimerTask;
import com.ibm.stun.utils.TraceFormatter;
import com.ibm.utils.Configuration;
import com.ibm.utils.PacketsCounter;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends StunTimerTask so callMediaSessioReady can schedule this object on StunTimer and
 * cleanMediaSession can cancel that schedule.
 */
public class MediaSessionImpl extends StunTimerTask implements MediaSession {
	private static final Logger _logger = Logger.getLogger(MediaSessionImpl.class.getName());

	/**
	 * One pair per component id, filled only by addPairToUse, where the first pair for a component
	 * wins. It is read by sendData, getDatagramSocket, the buffer setters, and the release logic,
	 * which skips the selected local candidate.
	 */
	private HashMap<Integer, Pair> _selectedPairs = new HashMap<Integer, Pair>();

	private MediaSessionListener _lstr = null;
	/**
	 * Stays null until initAnswerer or setRemoteCandidates sets it.
	 */
	private IceSupportMode _remoteSupportsIce;

	private int[] _componentIds;
	/**
	 * Count of distinct remote component ids, capped at the local component count. It is 0 until
	 * setAgreedComponents runs.
	 */
	private int _agreedComponentsNum = 0;
	private int[] _ports;

	private InterfacesHolder _interfaces = null;
	private CandidatesCreator _candidatesCreator;
	/**
	 * Per component, the local candidate exposed as default. replaceDefault overwrites entries,
	 * and the live map is returned by both getSelectedCandidateList and getDefaultCandidateList.
	 */
	private HashMap<Integer, Candidate> _defaultCandidates = new HashMap<Integer, Candidate>();
	private ConnectivityCheckEngine _iceEngine = null;
	/**
	 * Remote candidates only accumulate here. Nothing removes duplicates, and the engine always
	 * receives the whole list.
	 */
	private List<ICandidate> _remoteCandidates = new Vector<ICandidate>();

	/**
	 * Offerers keep true unless the local mode is not Full. Answerers start false and switch to
	 * true only when local is Full and remote is Lite. setRemoteCandidates also sets true when
	 * both sides are Lite.
	 */
	boolean _isControlling = true;

	IceSessionImpl _iceSession = null;

	private boolean _isFirstMediaSession = false;
	/**
	 * Set after releaseLocalCandidatesConnection, so timer and close release the unselected
	 * connections only once.
	 */
	private boolean _unnecessaryConnectionClosed;
	private boolean _enableLocalIPV6 = false;

	private String _myId = null;
	/**
	 * These three flags order the created and ready notifications: ready is held back until
	 * created has been sent, and the held result is kept in isMediaSessionReady.
	 */
	private boolean _mediaSessionCreatedNotificationSent = false;
	private boolean _mediaSessionReadyToUse = false;
	private boolean isMediaSessionReady = false;
	private String _name;

	// will set to 'true' when default candidates were replaced
	private boolean _defaultChanged = false;


	// Initiator_ctor
	public void init(String mSessionName, MediaSessionListener lstr, int[] componenetIds, int[] ports, IceSessionImpl iceSession, boolean enableLocalIPV6,
			boolean isFirstMediaSession) {
		_name = mSessionName;
		initOfferrer(lstr, componenetIds, ports, iceSession, enableLocalIPV6, isFirstMediaSession);
	}

	// offer
	private void initOfferrer(MediaSessionListener lstr, int[] componenetIds, int[] ports, IceSessionImpl iceSession, boolean enableLocalIPV6, boolean isFirstMediaSession) {
		_iceSession = iceSession;
		_lstr = lstr;
		_componentIds = componenetIds;
		_isFirstMediaSession = isFirstMediaSession;

		// Must run after _iceSession is assigned, because initializeMembers reads the local ICE
		// mode from it.
		initializeMembers();

		_ports = ports;
		_enableLocalIPV6 = enableLocalIPV6;

		if(_logger.isLoggable(Level.INFO)){
			StringBuffer buff = new StringBuffer();
			buff.append(toString());
			buff.append("New MediaSession for components:");
			buff.append(Arrays.toString(componenetIds));
			buff.append(" I'm controlling = ");
			buff.append(_isControlling);
			buff.append(" ports = ");
			buff.append(Arrays.toString(_ports));
			buff.append(" enableIpv6 = ");
			buff.append(_enableLocalIPV6);
			_logger.info(buff.toString());
		}

	}

	/**
	 * Any local mode other than Full takes the else branch, getting the base creator and the lite
	 * engine and forcing the controlled role.
	 */
	private void initializeMembers() {
		_interfaces = new InterfacesHolder();

		if(_iceSession.getLocalIceMode() == IceSupportMode.Full){
			_candidatesCreator = new CandidatesCreatorFull(this);
			_iceEngine = new ConnectivityCheckEngineFull(this);
		}else{
			_candidatesCreator = new CandidatesCreator(this);
			_iceEngine = new ConnectivityCheckEngineLite(this);
			_isControlling = false;
		}
	}

	// Receiver Initiator
	public void init(String mSessionName, MediaSessionListener lstr, int[] componenetIds, int[] ports, List<ICandidate> remoteCandidates, IceSupportMode remoteSupportsIce,
			IceSessionImpl iceSession, boolean enableLocalIPV6, boolean isFirstMediaSession) {

		_name = mSessionName;

		initAnswerer(lstr, componenetIds, ports, remoteCandidates, remoteSupportsIce, iceSession, enableLocalIPV6, isFirstMediaSession);
	}

	// Receiver Initiator
	public void init(MediaSessionListener lstr, int[] componenetIds, int[] ports, InetSocketAddress turnServer, List<ICandidate> remoteCandidates, boolean remoteSupportsIce,
			IceSessionImpl iceSession, boolean enableLocalIPV6, boolean isFirstMediaSession) {

		// This overload always records the remote side as Full, whatever remoteSupportsIce says,
		// and does not assign _name.
		initAnswerer(lstr, componenetIds, ports, remoteCandidates, IceSupportMode.Full, iceSession, enableLocalIPV6, isFirstMediaSession);
	}

	// answer
	private void initAnswerer(MediaSessionListener lstr, int[] componenetIds, int[] ports, List<ICandidate> remoteCandidates, IceSupportMode remoteSupportsIce, IceSessionImpl iceSession, boolean enableLocalIPV6, boolean isFirstMediaSession) {
		_iceSession = iceSession;
		_lstr = lstr;
		_componentIds = componenetIds;
		_isFirstMediaSession = isFirstMediaSession;
		_remoteSupportsIce = remoteSupportsIce;
		// Controlled by default. initializeMembers cannot undo the promotion below, because it
		// only clears the flag in non-Full local mode, while the promotion needs local Full.
		_isControlling = false;

		initializeMembers();

		_ports = ports;

		// The answerer learns remote candidates up front, but the engine receives them only in
		// callMediaSessioCreated, after local gathering.
		_remoteCandidates.addAll(remoteCandidates);
		_enableLocalIPV6 = enableLocalIPV6;

		// Example: local Full and remote Lite gives controlling true; local Full and remote Full
		// stays controlled.
		if(_iceSession.getLocalIceMode() == IceSupportMode.Full && getRemoteIceSupportType() == IceSupportMode.Lite ){
			_isControlling = true;
		}

		if(_logger.isLoggable(Level.INFO)){
			StringBuffer buff = new StringBuffer();
			buff.append(toString());
			buff.append("New MediaSession for components:");
			buff.append(Arrays.toString(componenetIds));
			buff.append(" I'm controlling = ");
			buff.append(_isControlling);
			buff.append(" ports = ");
			buff.append(Arrays.toString(_ports));
			buff.append(" enableIpv6 = ");
			buff.append(_enableLocalIPV6);
			buff.append(" isFirstMediaSession = ");
			buff.append(_isFirstMediaSession);
			_logger.info(buff.toString());
		}
	}

	/**
	 * Starts local gathering. The flag for allocating IPv6 on the TURN server comes from
	 * configuration and defaults to false.
	 */
	void startMS() {
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine("Start candidates gathering for  mediaSession = " + toString());
		}

		boolean allocateOnTurn = Configuration.getInstance().getBoolProperty("ibm.allocateIpv6OnTurnServer", false);
		_candidatesCreator.gatherCandidates(_enableLocalIPV6, allocateOnTurn);
	}

	public void onStrayConnectivityCheck(IceConnection iceConnection, int priority, boolean useCandidate, boolean isControlling, boolean isControlled, long tieBreaker) {
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine(toString() + "IceConnection = " + iceConnection);
		}
		// Passes the check unchanged to the engine. After cleanMediaSession the engine is null, so
		// this needs a session that is still initialised.
		getIceEngine().onStrayConnectivityCheck(iceConnection, priority, useCandidate, isControlling, isControlled, tieBreaker);
	}

	/**
	 * Counts the distinct component ids among remote candidates. Example: remote ids 1, 1, 2 with
	 * local ids [1] give 2 distinct, capped to 1. An empty list gives 0.
	 */
	private void setAgreedComponents() {
		Set<Integer> agreedComponents = new HashSet<Integer>();
		for (ICandidate remoteCandidate : _remoteCandidates) {
			agreedComponents.add(remoteCandidate.getComponentId());
		}
		_agreedComponentsNum = agreedComponents.size();

		if(_componentIds.length != _agreedComponentsNum){
			if(_componentIds.length < _agreedComponentsNum){
				_agreedComponentsNum = _componentIds.length;
			}
		}

		if(_logger.isLoggable(Level.INFO)){
			_logger.info(toString() + "Agreed Components number = " + _agreedComponentsNum);
		}
	}

	public int[] getComponentIds() {
		return _componentIds;
	}

	public int[] getPorts() {
		return _ports;
	}

	public void startIceProcess() {
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine(toString() + " startIceChecking.");
		}
		// Requires an initialised session; the engine reference is null after cleanMediaSession.
		_iceEngine.startIceChecking();
	}

	/**
	 * This is the offerer's path for learning the remote side. The NoIce branch only logs, and the
	 * rest still runs.
	 */
	public void setRemoteCandidates(List<ICandidate> remoteCandidates, IceSupportMode remoteSupportsIce) {
		if(_logger.isLoggable(Level.INFO)){
			_logger.info(toString() + " remoteMode = " + remoteSupportsIce);
		}
		_remoteSupportsIce = remoteSupportsIce;

		if(getRemoteIceSupportType() == IceSupportMode.NoIce){
			if (_logger.isLoggable(Level.INFO)) {
				_logger.info(toString() + "setRemoteCandidates. Remote is not supporting ICE. MediaSession is ready.");
			}
		}

		// When both ends are Lite, this side takes the controlling role, overriding the controlled
		// role that initializeMembers set.
		if(_iceSession.getLocalIceMode() == IceSupportMode.Lite && getRemoteIceSupportType() == IceSupportMode.Lite){
			_isControlling = true;
			if (_logger.isLoggable(Level.INFO)) {
				_logger.info(toString() + "Changing the role. I'm controlling = " + _isControlling);
			}
		}

		_remoteCandidates.addAll(remoteCandidates);

		printRemoteCandidates();

		// The agreed count is refreshed before the engine gets the full accumulated list, so it
		// matches that list.
		setAgreedComponents();

		_iceEngine.setRemoteCandidates(_remoteCandidates);
	}

	public void addRemoteCandidate(ICandidate remoteCandidate) {
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine(toString() + "addRemoteCandidate = " + remoteCandidate);
		}
		// Only appends; the engine sees the candidate the next time the whole list is passed on.
		_remoteCandidates.add(remoteCandidate);
	}

	/**
	 * Synchronized with timer and close, so a pair cannot be added while connections are being
	 * released.
	 */
	public synchronized void addPairToUse(Pair validPair) {

		if(_logger.isLoggable(Level.INFO)){
			_logger.info(toString() + "addPairToUse = " + validPair);
		}

		// The first valid pair per component is kept and its keep-alive started. Later pairs for
		// that component are dropped and only logged, at severe level when controlling.
		Pair existingPair = _selectedPairs.get(validPair.getComponentId());
		if (existingPair == null) {
			_selectedPairs.put(validPair.getComponentId(), validPair);
			validPair.getIceConnection().startKeepAlive();

			// make the pair's local candidate the default one
			Candidate localDefaultCandidate = _defaultCandidates.get(validPair.getComponentId());
			// Identity comparison: the default is replaced only when the pair uses a different
			// candidate object.
			if (localDefaultCandidate != validPair.getLocalCandidate()) {
				replaceDefault(validPair.getLocalCandidate());
			}
		} else {
			if (isControlling()) {
				if(_logger.isLoggable(Level.SEVERE)){
					_logger.severe(toString() + "Should not get here. = " + validPair);
				}
			} else {
				if(_logger.isLoggable(Level.FINE)){
					_logger.fine(toString() + "The pair already exists = " + validPair);
				}
			}
		}
	}

	/**
	 * After cleanMediaSession the creator is null and an immutable empty list is returned.
	 */
	public List<LocalCandidate> getLocalCandidateList() {
		if(_candidatesCreator != null){
			return _candidatesCreator.getLocalCandidateList();
		}
		if(_logger.isLoggable(Level.WARNING)){
			_logger.warning("Media session was closed. check flow. ");
		}

		return Collections.emptyList();
	}

	public Map<Integer, ? extends ICandidate> getSelectedCandidateList() {
		return _defaultCandidates;
	}

	/**
	 * Called when local candidates are ready. Under the lock it feeds any already known remote
	 * candidates to the engine, as in the answerer case. It then notifies the ice session and
	 * records that created was sent.
	 */
	public void callMediaSessioCreated() {
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine(toString() + "Media session Created ");
		}
		printLocalCandidates();
		printDefaultCandidates();

		boolean replayReady;
		synchronized (this) {
			if(_iceSession == null){
				//already closed
				if(_logger.isLoggable(Level.FINE)){
					_logger.fine(toString() + "Media session already Closed ");
				}
				return;
			}
			// Skipped for offerers that have no remote candidates yet; setRemoteCandidates does
			// this work later.
			if(_remoteCandidates.size() > 0){
				printRemoteCandidates();
				setAgreedComponents();
				_iceEngine.setRemoteCandidates(_remoteCandidates);
			}
			_iceSession.mediaSessionCreated(this);
			_mediaSessionCreatedNotificationSent = true;
			// The pending ready flag is read inside the lock, but the replay runs outside it,
			// using the result stored by callMediaSessioReady.
			replayReady = _mediaSessionReadyToUse;
		}

		if(replayReady){
			callMediaSessioReady(isMediaSessionReady);
		}
	}

	/**
	 * If created has not been sent, this only stores the result for callMediaSessioCreated to
	 * replay. Otherwise it schedules cleanup and notifies the ice session and the listener outside
	 * the lock.
	 */
	public void callMediaSessioReady(boolean created) {

		boolean createdSent;
		synchronized (this) {
			if(_iceSession == null){
				//already closed
				if(_logger.isLoggable(Level.FINE)){
					_logger.fine(toString() + "callMediaSessioReady: Media session already Closed ");
				}
				return;
			}
			createdSent = _mediaSessionCreatedNotificationSent;
			if(!createdSent){
				_mediaSessionReadyToUse = true;
				isMediaSessionReady = created;
			}
		}

		if(createdSent){
			if(_logger.isLoggable(Level.FINE)){
				StringBuffer buff = new StringBuffer();
				buff.append(toString());
				buff.append(" callMediaSessioReady. Created = ");
				buff.append(created);
				_logger.fine(buff.toString());
			}

			// 3 * 1000 = 3000 ms after ready, timer releases the connections of unselected pairs
			// and candidates.
			StunTimer.instance().schedule(this, 3 * 1000);

			_iceSession.mediaSessionReady(this, created);
			if (created) {
				printSelectedPairs();
				// _defaultChanged tells the listener whether a default was replaced after the
				// check list completed.
				_lstr.mediaSessionReadyToUse(this, _defaultCandidates, _defaultChanged);
			} else {
				_lstr.mediaSessionNegotiationFailed(this);
			}
		}else{
			if(_logger.isLoggable(Level.FINE)){
				StringBuffer buff = new StringBuffer();
				buff.append(toString());
				buff.append(" Is not created yet. will call READY after it will be cretaed");
				_logger.fine(buff.toString());
			}

		}
	}

	/**
	 * Once the session is cleaned, getLocalCandidateList returns an empty list and the
	 * redundant-list call throws on the null creator. That exception is caught, so the result is
	 * then empty.
	 */
	public List<LocalCandidate> getAllCandidates() {
		List<LocalCandidate> allCandidatesList = new Vector<LocalCandidate>();
		try{
			allCandidatesList.addAll(getLocalCandidateList());
			allCandidatesList.addAll(_candidatesCreator.getRedundantLocalCandidateList());
		}catch (NullPointerException e) {
			// the session may already be closed
		}

		return allCandidatesList;
	}

	/**
	 * Runs the scheduled release at most once: the flag set by releaseLocalCandidatesConnection
	 * makes later calls, and close, skip it.
	 */
	public synchronized void timer() {

		if(!_unnecessaryConnectionClosed){
			if(_logger.isLoggable(Level.INFO)){
				_logger.info(toString() + "Release unused connections.");
			}

			// The engine frees pairs outside the selected map first; the candidate connections are
			// then released, except the selected ones.
			_iceEngine.releaseUnselectedPairs(getSelectedPairs());
			releaseLocalCandidatesConnection();

		}else{
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine(toString() + "Unused Connections already released.");
			}
		}
	}

	/**
	 * Releases the server connection of every primary and redundant local candidate, except a
	 * candidate that is the very object used by its component's selected pair.
	 */
	private void releaseLocalCandidatesConnection() {
		for (LocalCandidate candidate : getAllCandidates()) {
			Pair selectedPair = _selectedPairs.get(candidate.getComponentId());
			if(selectedPair != null){
				if(selectedPair.getLocalCandidate() == candidate){
					if(_logger.isLoggable(Level.FINE)){
						_logger.fine("This candidate is selected to use. Will not be released now: " + candidate);
					}
					continue;
				}
			}

			if(_logger.isLoggable(Level.FINE)){
				_logger.fine(toString() + "Try to Release " + candidate);
			}

			ConnectionsEngine.getInstance().releaseServerConnection(candidate.getServerConnection().getServerAddress());
		}
		// Set even when the candidate list was empty, so the release is not attempted again.
		_unnecessaryConnectionClosed = true;
	}

	public Map<Integer, ? extends ICandidate> getDefaultCandidateList() {
		return _defaultCandidates;
	}

	public void sendData(int componenetId, ByteBuffer data) {
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine(toString() + " compId = " + componenetId + " Data = " + data);
		}

		// With no selected pair for the component, the data is dropped and only a severe log is
		// written.
		Pair p = _selectedPairs.get(componenetId);
		if(p != null){
			p.sendData(data);
		}else{
			if(_logger.isLoggable(Level.SEVERE)){
				_logger.severe(toString() + " ERROR !!! Failed to find active pair for this component");
			}
		}
	}

	public void dataReceived(int componentId, ByteBuffer data) {
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine(toString() + "Received for component ID = " + componentId);
		}

		// Counts the packet before handing it to the listener. The listener is null after
		// cleanMediaSession.
		PacketsCounter.getInstance().addIncomingDataPackets();
		_lstr.dataReceived(this, componentId, data);
	}

	/**
	 * A null candidate is ignored. Otherwise the component's entry is overwritten, but the change
	 * is flagged only when the engine's check list is already Completed, so replacements during
	 * checks are not reported as changes.
	 */
	public void replaceDefault(LocalCandidate cn) {
		if (_logger.isLoggable(Level.FINE)) {
			_logger.fine(toString() + "New default = " + cn);
		}
		if (cn == null) {
			if (_logger.isLoggable(Level.SEVERE)) {
				_logger.severe("local candidate is null.check flow.");
			}
			return;
		}

		// The map is updated even if the engine is already gone; only the change flag depends on
		// the engine.
		_defaultCandidates.put(cn.getComponentId(), cn);

		if (_iceEngine == null) {
			if (_logger.isLoggable(Level.SEVERE)) {
				_logger.severe("ICE engine is null. session was already closed. check flow.");
			}
			return;
		}
		if (_iceEngine.getState() == CheckListState.Completed) {
			_defaultChanged = true;
		}
	}

	public void printDefaultCandidates() {
		if (_logger.isLoggable(Level.FINE)) {
			for(Candidate lc : _defaultCandidates.values()){
				_logger.fine(toString() + "DefaultCandidate = " + lc);
			}
		}
	}

	/**
	 * Logs one row per selected pair, with columns padded to 6, 50 and 50 characters.
	 */
	public void printSelectedPairs() {
		if (_logger.isLoggable(Level.INFO)) {
			StringBuffer buff = new StringBuffer();
			buff.append("\nSelected Pairs for Data exchange for MediaSession ");
			buff.append(toString());
			buff.append("\n");
			buff.append(TraceFormatter.padSpace("Comp", 6));
			buff.append(TraceFormatter.padSpace("Local Address", 50));
			buff.append(TraceFormatter.padSpace("Remote Address", 50));

			for (Integer componentId : _selectedPairs.keySet()) {
				Pair vPair = _selectedPairs.get(componentId);

				buff.append("\n");
				buff.append(TraceFormatter.padSpace(String.valueOf(componentId), 6));

				buff.append(TraceFormatter.padSpace(vPair.getIceConnection().getLocalAddress().toString(), 50));
				buff.append(TraceFormatter.padSpace(vPair.getIceConnection().getRemoteAddress().toString(), 50));
			}
			_logger.info(buff.toString());
		}
	}

	public IceSupportMode getRemoteIceSupportType() {
		return _remoteSupportsIce;
	}

	public IceSupportMode getLocalIceMode() {
		return _iceSession.getLocalIceMode();
	}

	public boolean isControlling() {
		return _isControlling;
	}

	public void setIsControlling(boolean isControlling) {
		_isControlling = isControlling;
	}

	public int getNumberOfComponents() {
		return _componentIds.length;
	}

	public int getAgreedComponentsNum() {
		return _agreedComponentsNum;
	}

	/**
	 * Extra columns are added only at FINE level. A candidate without a related address gets no
	 * padding in that column.
	 */
	public void printRemoteCandidates() {
		if(_logger.isLoggable(Level.INFO)){
			StringBuffer buff = new StringBuffer();
			buff.append("\nRemote Candidates for MediaSession ");
			buff.append(toString());
			buff.append("\n");
			buff.append(TraceFormatter.padSpace("Type", 10));
			buff.append(TraceFormatter.padSpace("Component", 15));
			buff.append(TraceFormatter.padSpace("Address", 50));

			if(_logger.isLoggable(Level.FINE)){
				buff.append(TraceFormatter.padSpace("Foundation",15));
				buff.append(TraceFormatter.padSpace("Priority",15));
				buff.append(TraceFormatter.padSpace("Related Address",50));
			}

			for (ICandidate remoteCandidate : _remoteCandidates) {
				buff.append("\n");
				buff.append(TraceFormatter.padSpace(remoteCandidate.getCandidateType().toString(), 10));
				buff.append(TraceFormatter.padSpace(String.valueOf(remoteCandidate.getComponentId()), 15));
				buff.append(TraceFormatter.padSpace(remoteCandidate.getAddress().toString(), 50));

				if(_logger.isLoggable(Level.FINE)){
					buff.append(TraceFormatter.padSpace(String.valueOf(remoteCandidate.getFoundation()), 15));
					buff.append(TraceFormatter.padSpace(String.valueOf(remoteCandidate.getPriority()), 15));
					if(remoteCandidate.getRelatedAddress() != null){
						buff.append(TraceFormatter.padSpace(remoteCandidate.getRelatedAddress().toString(), 50));
					}
				}
			}
			_logger.info(buff.toString());
		}
	}

	/**
	 * Same table as for remote candidates plus the adapter name; a missing related address is
	 * padded to keep the columns aligned.
	 */
	public void printLocalCandidates() {
		if(_logger.isLoggable(Level.INFO)){
			StringBuffer buff = new StringBuffer(2000);
			buff.append("\nLocal Candidates for MediaSession ");
			buff.append(toString());
			buff.append("\n");
			buff.append(TraceFormatter.padSpace("Type", 10));
			buff.append(TraceFormatter.padSpace("Component", 15));
			buff.append(TraceFormatter.padSpace("Address", 50));

			if(_logger.isLoggable(Level.FINE)){
				buff.append(TraceFormatter.padSpace("Foundation", 15));
				buff.append(TraceFormatter.padSpace("Priority", 15));
				buff.append(TraceFormatter.padSpace("Related Address", 50));
			}
			buff.append("Adapter");

			for (LocalCandidate localCandidate : getLocalCandidateList()) {
				buff.append("\n");
				buff.append(TraceFormatter.padSpace(localCandidate.getCandidateType().toString(), 10));
				buff.append(TraceFormatter.padSpace(String.valueOf(localCandidate.getComponentId()), 15));
				buff.append(TraceFormatter.padSpace(localCandidate.getAddress().toString(), 50));

				if(_logger.isLoggable(Level.FINE)){
					buff.append(TraceFormatter.padSpace(String.valueOf(localCandidate.getFoundation()), 15));
					buff.append(TraceFormatter.padSpace(String.valueOf(localCandidate.getPriority()), 15));

					if (localCandidate.getRelatedAddress() != null) {
						buff.append(TraceFormatter.padSpace(localCandidate.getRelatedAddress().toString(), 50));
					} else {
						buff.append(TraceFormatter.padSpace("", 50));
					}
				}
				buff.append(localCandidate.getAdapterName());
			}
			_logger.info(buff.toString());
		}
	}

	public CandidatesCreator getCandidatesCreator() {
		return _candidatesCreator;
	}

	public ConnectivityCheckEngine getIceEngine() {
		return _iceEngine;
	}

	/**
	 * The id is built once and cached. cleanMediaSession clears it, so a reused object rebuilds it
	 * with its new session and name.
	 */
	public String toString() {
		if (_myId == null) {
			StringBuffer buff = new StringBuffer();
			buff.append("ID=<");
			buff.append(_iceSession == null ? "" : _iceSession);
			buff.append("_");
			buff.append(hashCode());
			buff.append(" ");
			buff.append(_name == null ? "" : _name);
			buff.append("> ");
			_myId = buff.toString();
		}

		return _myId;
	}

	public IceSessionImpl getIceSession() {
		return _iceSession;
	}

	/**
	 * Sets pairs with this foundation to waiting, but only while the engine's check list is
	 * Running; in any other state the call is only logged.
	 */
	public void unfreezeFoundation(long foundation) {
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine(toString() + " unfreezeFoundation");
		}

		if(_iceEngine.getState() == CheckListState.Running){
			_iceEngine.unfreezeFoundation(foundation, Pair.PairState.waiting);
		}else{
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine(toString() + "Escape -  This mediaSession is = " + _iceEngine.getState());
			}
		}
	}

	public void unfreezeFoundationInOtherMediaSessions(long foundation) {
		// Passes this session along with the foundation, so the ice session knows which media
		// session it came from.
		_iceSession.unfreezeFoundation(this, foundation);
	}

	public boolean isFirstMediaSession() {
		return _isFirstMediaSession;
	}

	/**
	 * Requires a selected pair for the component; without one the null pair throws
	 * NullPointerException.
	 */
	public DatagramSocket getDatagramSocket(int componentId) throws SocketException{

		Pair pair = _selectedPairs.get(componentId);
		IceConnection connection = pair.getIceConnection();
		return connection.getDatagramSocket();
	}

	public List<WaitingConnectivityCheck> getWaitingConnections() {
		return _iceSession.getWaitingConnections(this);
	}

	/**
	 * The engine is closed first. Then unselected connections are released unless the timer
	 * already did it. Finally the selected pairs' connections are closed and released by the server
	 * address of their local candidate.
	 */
	public synchronized void close() {
		if(_logger.isLoggable(Level.FINE)){
			_logger.fine("Closing mediaSession = " + toString());
		}

		_iceEngine.close();

		// When the timer has not yet run, unselected candidate connections are released here
		// instead.
		if(!_unnecessaryConnectionClosed){
			if(_logger.isLoggable(Level.FINE)){
				_logger.fine(toString() + "First, close all localCandidates connections = " + toString());
			}
			releaseLocalCandidatesConnection();
		}

		// These are exactly the connections releaseLocalCandidatesConnection skipped, so this
		// completes the release.
		for (Integer componentId : _selectedPairs.keySet()) {
			Pair pair = _selectedPairs.get(componentId);
			pair.getIceConnection().close();
			ConnectionsEngine.getInstance().releaseServerConnection(pair.getLocalCandidate().getServerConnection().getServerAddress());
		}
	}

	/**
	 * Cancels the pending timer and returns every field to its initial value, controlling
	 * included. Because _iceSession becomes null, later created or ready calls return early. It
	 * closes no connections; close does that.
	 */
	void cleanMediaSession() {
		if(_logger.isLoggable(Level.INFO)){
			_logger.info("Cleaning Media Session = " + toString());
		}

		cancel();

		_selectedPairs.clear();
		_lstr = null;
		_remoteSupportsIce = null;
		_componentIds = null;
		_agreedComponentsNum = 0;
		_ports = null;
		_interfaces = null;
		_candidatesCreator = null;
		_defaultCandidates.clear();
		_iceEngine = null;
		_remoteCandidates.clear();
		_isControlling = true;
		_iceSession = null;
		_isFirstMediaSession = false;
		_unnecessaryConnectionClosed = false;
		_enableLocalIPV6 = false;
		_myId = null;
		_mediaSessionCreatedNotificationSent = false;
		_mediaSessionReadyToUse = false;
		isMediaSessionReady = false;
		_name = null;
		_defaultChanged = false;
	}

	public InterfacesHolder getNetorkInterfaces() {
		return _interfaces;
	}

	public HashMap<Integer, Pair> getSelectedPairs() {
		return _selectedPairs;
	}

	public ICandidate getSelectedRemoteCanidate(int componentId) {
		// Returns null when the component has no selected pair yet.
		Pair p = _selectedPairs.get(componentId);
		if(p != null){
			return p.getRemoteCandidate();
		}

		return null;
	}

	/**
	 * Used only in non-Full local mode, and only while the check list is Running; otherwise the
	 * list is ignored.
	 */
	public void setReceivedSelectedCandidates(List<ICandidate> remoteSelectedCandidates) {
		if(_iceSession.getLocalIceMode() == IceSupportMode.Full){
			return;
		}

		if(_iceEngine.getState() == CheckListState.Running){
			_iceEngine.setReceivedSelectedCandidates(remoteSelectedCandidates);
		}
	}

	/**
	 * Affects only the server connections of already selected pairs, so before any pair is
	 * selected it does nothing.
	 */
	public void setSendBufferSize(int size) {
		if(_logger.isLoggable(Level.INFO)){
			_logger.info("Set new Send buffer size for MS = " + toString());
		}

		for (Integer componentId : _selectedPairs.keySet()) {
			Pair pair = _selectedPairs.get(componentId);
			pair.getLocalCandidate().getServerConnection().setSendBufferSize(size);
		}
	}

	/**
	 * Same rule as setSendBufferSize: only the server connections of selected pairs get the new
	 * receive size.
	 */
	public void setReceiveBufferSize(int size) {
		if(_logger.isLoggable(Level.INFO)){
			_logger.info("Set new Recive buffer size for MS = " + toString());
		}

		for (Integer componentId : _selectedPairs.keySet()) {
			Pair pair = _selectedPairs.get(componentId);
			pair.getLocalCandidate().getServerConnection().setReceitveBufferSize(size);
		}
	}
}
