/*
 * Holds one process-wide set of object pools for pairs, media sessions, ICE sessions and remote
 * candidates, each sized from a system property with a default of 1000. Callers get the single
 * instance through getInstance, take objects with the getNew methods and hand them back with the
 * matching return methods. For pairs, media sessions and ICE sessions, the return method first
 * resets the object through its own clean method and then puts it back into the pool.
 */
package com.ibm.ice.impl;

import com.ibm.ice.api.IceSession;
import com.ibm.ice.candidates.RemoteCandidate;
import com.ibm.ice.pairs.Pair;

import java.util.logging.Level;
import java.util.logging.Logger;

//This is responsibility of the pool to clean up all objects inside it. clean() methods.
public class PoolsMgr {

	private static Logger _logger = Logger.getLogger(PoolsMgr.class.getName());
	
	
	
	private ObjectPool<Pair> _pairsPool;
	private String PAIRS_POOL_SIZE = "ibm.ice.pairs.pool.size";
	private int _pairsPoolSize = 1000;
	

	private ObjectPool<MediaSessionImpl> _msPool;
	private String MS_POOL_SIZE = "ibm.ice.ms.pool.size";
	private int _msPoolSize = 1000;
	
	
	private ObjectPool<IceSessionImpl> _isPool;
	private String IS_POOL_SIZE = "ibm.ice.is.pool.size";
	private int _isPoolSize = 1000;

	
	private ObjectPool<RemoteCandidate> _rCandidatesPool;
	private String CANDIDATE_POOL_SIZE = "ibm.ice.candidate.pool.size";
	private int _candidatePoolSize = 1000;
	
	private final static Object _syncObj = new Object();
	private volatile static PoolsMgr _instance = null;

	private PoolsMgr() {
		
		// Integer.getInteger reads the named system property and keeps the field's current default
		// when the property is absent or not an integer; for example,
		// -Dibm.ice.pairs.pool.size=500 gives 500 here.
		_pairsPoolSize = Integer.getInteger(PAIRS_POOL_SIZE, _pairsPoolSize);
		_msPoolSize = Integer.getInteger(MS_POOL_SIZE, _msPoolSize);
		_isPoolSize = Integer.getInteger(IS_POOL_SIZE, _isPoolSize);
		_candidatePoolSize = Integer.getInteger(CANDIDATE_POOL_SIZE, _candidatePoolSize);
		
		
		if (_logger.isLoggable(Level.INFO)) {
			StringBuffer buff = new StringBuffer();
			buff.append("PoolMgr. Initial pool preferences:\n");
			buff.append(PAIRS_POOL_SIZE);
			buff.append(_pairsPoolSize);
			buff.append("\n");
			
			buff.append(MS_POOL_SIZE);
			buff.append(_msPoolSize);
			buff.append("\n");
			
			buff.append(IS_POOL_SIZE);
			buff.append(_isPoolSize);
			buff.append("\n");
			
			buff.append(CANDIDATE_POOL_SIZE);
			buff.append(_candidatePoolSize);
			
			_logger.info(buff.toString());
		}
		
		
		// The pools are built only after all sizes are resolved, so each one receives the
		// configured size rather than the field default.
		_pairsPool = new ObjectPool<Pair>(_pairsPoolSize, Pair.class);
		_msPool = new ObjectPool<MediaSessionImpl>(_msPoolSize, MediaSessionImpl.class);
		_isPool = new ObjectPool<IceSessionImpl>(_isPoolSize, IceSessionImpl.class);
		_rCandidatesPool = new ObjectPool<RemoteCandidate>(_candidatePoolSize, RemoteCandidate.class);
		
		
	}

	public static PoolsMgr getInstance() {

		// The unsynchronized first check skips locking once the instance exists, and the second
		// check inside the lock stops two racing threads from both constructing one. The volatile
		// field makes other threads see a fully built object.
		if (_instance == null) {
			// thread safe
			synchronized (_syncObj) {
				// double check
				if (_instance == null) {
					// instance of this singleton class
					_instance = new PoolsMgr();
				}
			}
		}
		return _instance;
	}
	
	
	public Pair getNewPair(){
		
		return _pairsPool.getObject();		
	}
	
	
	public void returnPair(Pair pair){
		
		// The pair is reset before it re-enters the pool, so the next getNewPair caller does not
		// start from the previous user's state.
		pair.cleanPair();
		_pairsPool.returnObject(pair);
	}
	
	
	
	public MediaSessionImpl getNewMediaSession(){
		
		return _msPool.getObject();		
	}
	
	public void returnMediaSession(MediaSessionImpl mediaSession){
		
		mediaSession.cleanMediaSession();
		_msPool.returnObject(mediaSession);
	}
	
	/**
	 * The pooled IceSessionImpl is handed out typed as the IceSession interface. returnIceSession
	 * takes the implementation type, so a caller must hold that type to give the object back.
	 */
	public IceSession getNewIceSession(){
		
		return _isPool.getObject();		
	}
	
	public void returnIceSession(IceSessionImpl iceSession){
		
		iceSession.cleanIceSession();
		_isPool.returnObject(iceSession);
	}
	
	
	public RemoteCandidate getNewRemoteCandidate(){
		
		return _rCandidatesPool.getObject();		
	}
	
	public void returnRemoteCandidate(RemoteCandidate candidate){
		
		_rCandidatesPool.returnObject(candidate);
	}

}
