/*
 * Watches the logged-in user's Sametime server for a fixed set of attribute keys and passes each
 * attribute event on to registered STServerListener objects. The constructor looks up the
 * awareness service, sets the key filter, creates a watch list and listens on it. subscribe adds
 * the current server to that list once the community service reports a login, and unsubscribe
 * removes it. The add and remove methods replace the listener Vector with a modified copy, so each
 * notification loop iterates a snapshot. release detaches from the watch list and drops the
 * references.
 */
package com.ibm.collaboration.realtime.internal.sametime;

import com.lotus.sametime.awareness.AttributeEvent;
import com.lotus.sametime.awareness.AttributeListener;
import com.lotus.sametime.awareness.AwarenessService;
import com.lotus.sametime.awareness.WatchList;
import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STServer;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerWatcher implements AttributeListener {

	protected WatchList m_watchList;
	protected CommunityService _commService;
	protected STServer _stServer;
	protected Vector _serverAttributesListeners = new Vector(); // Vector of STServerListener
	protected boolean _isSubscribed;
	
	private static final Logger _logger = Logger.getLogger(ServerWatcher.class.getName());

	/**
	 * When the awareness component is missing, the constructor returns early and leaves
	 * m_watchList and _commService null; subscribe then does nothing because _commService is null.
	 */
	public ServerWatcher(STSession session) {
		AwarenessService srvAwareness = null;
		srvAwareness = (AwarenessService) session.getCompApi("com.lotus.sametime.awareness.AwarenessComp");
		if (srvAwareness == null) {
			_logger.logp(Level.SEVERE, ServerWatcher.class.getName(),"ServerWatcher","Awareness Service is null, return");
			return;
		}
		// The same sixteen keys that STServerDocument.attrChanged recognises and names.
		int[] attributeFilter = {9001, 9002,
					9003, 9009,
				   9010, 9013,
				   9014, 9019,
				   9024, 9025,
				   9018, 9028,
				   9029, 9060,
				   9061, 12000};
				   
		srvAwareness.addToAttrFilter(attributeFilter);
		// The listener is attached here, before subscribe adds any item to the list.
		m_watchList = srvAwareness.createWatchList();
		m_watchList.addAttrListener(this);
		_commService = (CommunityService) session.getCompApi("com.lotus.sametime.community.STBase");
	}
	
	/**
	 * Copy-on-write: the clone gets the new element and then replaces the field, so a notification
	 * loop already running keeps its old snapshot. Adding the same listener twice keeps both
	 * entries, and it is then notified twice per event.
	 */
	public synchronized void addServerAttributesListener(STServerListener aListener) {
		_logger.entering(ServerWatcher.class.getName(),"addServerAttributesListener");
		Vector vClone = (Vector) _serverAttributesListeners.clone();
		vClone.addElement(aListener);
		_serverAttributesListeners = vClone;
	}
	
	/**
	 * removeElement drops only the first matching entry, and a listener that is not present leaves
	 * the list as it was.
	 */
	public synchronized void removeServerAttributesListener(STServerListener aListener) {
		_logger.entering(ServerWatcher.class.getName(),"removeServerAttributesListener");
		Vector vClone = (Vector) _serverAttributesListeners.clone();
		vClone.removeElement(aListener);
		_serverAttributesListeners = vClone;
	}

	/**
     * Called when attribute of the server was added.
     */
    public void attrChanged(AttributeEvent e) {
    	// The loop runs over its own copy, so a listener that removes itself while being notified
    	// does not disturb the iteration.
    	Vector vClone = (Vector) _serverAttributesListeners.clone();
    	for (Enumeration EnumServerListeners = vClone.elements(); EnumServerListeners.hasMoreElements();) {
    		// notify all interested parties
    		((STServerListener)EnumServerListeners.nextElement()).attrChanged(e);
    	}
    }

    /**
     * Called when attribute of the server was removed.
     */
    public void attrRemoved(AttributeEvent e) {
    	_logger.entering(ServerWatcher.class.getName(),"attrRemoved");
    	Vector vClone = (Vector) _serverAttributesListeners.clone();
    	for (Enumeration EnumServerListeners = vClone.elements(); EnumServerListeners.hasMoreElements();) {
    		// notify all interested parties
    		((STServerListener)EnumServerListeners.nextElement()).attrRemoved(e);
    	}
    }

    public void attrContentQueried(AttributeEvent e) {}
    public void queryAttrContentFailed(AttributeEvent e) {}
    
    /**
     * Acts only when a community service exists and reports a login; otherwise nothing is watched
     * and _isSubscribed keeps its current value.
     */
    public void subscribe() {
		if ((_commService == null) || (_commService != null && !_commService.isLoggedIn())) {
			// TODO log an error here
		}
		else {
			// The server comes from the current login and is kept in _stServer, so unsubscribe
			// removes that same item.
			_stServer = _commService.getLogin().getServer();
			m_watchList.addItem(_stServer);
			_isSubscribed = true;
		}
    }
    
    public void unsubscribe() {
    	if (_stServer != null) {
    		m_watchList.removeItem(_stServer);
    	}
		// The flag is cleared even when no server was ever added.
		_isSubscribed = false;
    }
    
    public boolean isSubscribed() {
		return _isSubscribed;
	}
    
    /**
     * Detaches this listener and resets the watch list before dropping it; the listener Vector
     * itself is left unchanged.
     */
    public void release() {
		_commService = null;
		if (m_watchList != null) {
			m_watchList.removeAttrListener(this);
			m_watchList.reset();
			m_watchList = null;
		}
	}

}
