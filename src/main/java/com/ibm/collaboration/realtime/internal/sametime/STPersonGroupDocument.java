/*
 * Keeps one STPersonDocument for each watched group member whose status type is non-zero, in the
 * inherited _activePersons map keyed by PresentityKey, and turns Sametime watched-user callbacks
 * into group presence events. A snapshot rebuilds the map from scratch and publishes one snapshot
 * event. Later status batches go user by user through userStatusChanged, which either creates a
 * document and announces the person online or passes the change to the existing document.
 * Capability and attribute callbacks go to the matching person document and are dropped when there
 * is none. The group registers itself as listener on each document it creates.
 */
package com.ibm.collaboration.realtime.internal.sametime;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.internal.presence.group.PersonGroupDocument;
import com.ibm.collaboration.realtime.presence.PresenceServicePresentityEvent;
import com.ibm.collaboration.realtime.presence.person.Person;
import com.lotus.sametime.awareness.STWatchedUser;
import com.lotus.sametime.location.Location;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for implementing real time presence notifications
 * for each member of a person group.
 */
public class STPersonGroupDocument extends PersonGroupDocument implements STPersonGroupServiceListener {

  private static final Logger _logger = Logger.getLogger(STPersonGroupDocument.class.getName());

  public STPersonGroupDocument()
  {
    super();
  }
  
  /**
   * Both event-array overloads fail with AssertionError, which is an Error and so escapes callers
   * that only catch Exception.
   */
  public synchronized void groupSnapshotReceived(PresenceServicePresentityEvent[] events) {
    // this should never be invoked.
    throw new AssertionError("Unreachable code");
  }

  public synchronized void groupMembersStatusChanged(PresenceServicePresentityEvent[] events) {
      // this should never be invoked.
      throw new AssertionError("Unreachable code");
  }
  
  /**
   * Possible responses to an incoming user status changed notification. 
   * These will be: 
   *   1) The status is offline and there isn't already a document created.
   *          No document is created, and no event is sent.
   *   2) The status is not offline, but there isn't already a document created.
   *          A new document is created and registered, and an online event is sent.
   *   3) There is a document created.
   *          The existing document is used and its user status changed method is called.
   */
  public void userStatusChanged(STWatchedUser user) {
	  _logger.entering(STPersonGroupDocument.class.getName(), "userStatusChanged");
	  // The lookup depends on the same watched user always yielding an equal PresentityKey;
	  // otherwise a second document would be created for the same person.
	  PresentityKey userKey = STRtcSession.createPresentityKey(user);
	  STPersonDocument doc = (STPersonDocument)_activePersons.get(userKey);
	  if (doc == null) {		  
		  	if (_logger.isLoggable(Level.FINEST))
				  _logger.logp(Level.FINEST, STPersonGroupDocument.class.getName(), "userStatusChanged", "no person document for " + userKey.getId() + " status: " + user.getStatus().getStatusType());
		  	// With no document, a status type of zero is ignored: nothing is stored and no event
		  	// is sent. Any non-zero type creates the document.
		  	if (user.getStatus().getStatusType() != 0) {
		  		//Create new person document
		  		doc = new STPersonDocument(user, _key, _session);
		  		// The document is stored before the listener is added and the online event is
		  		// sent, so a later call for the same key takes the existing-document branch
		  		// instead of creating a duplicate.
		  		_activePersons.put(userKey, doc);
		  		doc.addDocumentListener(this);
		  		//Publish online event for the new person
		  		sendOnlineEvent(new Person(userKey, _session, doc));
		  	}
	  } else {
		  	_logger.logp(Level.FINEST, STPersonGroupDocument.class.getName(), "userStatusChanged", 
                            "use existing person document for " + userKey.getId() + "  from the active persons list");
	  		// Once a document exists, every status, including zero, is handed to it. This method
	  		// never removes an entry from the map.
	  		doc.userStatusChanged(user);
	  }
  }
  
  public void groupCleared(STWatchedUser member) {
	// we don't use this event from STWatchedUserGroup
  }
  
  /**
   * The four capability and attribute callbacks below follow the same pattern. They look up the
   * document by the given presentity and forward the call unchanged, so an event for a user who
   * never reached a non-zero status is dropped after an optional FINEST log.
   */
  public void userCapabilityChanged(String capability, String product_id, PresentityKey presentity, String capabilityType) {
	  STPersonDocument doc = (STPersonDocument)_activePersons.get(presentity);
	  if (doc == null) {
		  if (_logger.isLoggable(Level.FINEST))
			  _logger.logp(Level.FINEST, STPersonGroupDocument.class.getName(), "userCapabilityChanged", "no person document for " + presentity.getId() + " in group:" + capabilityType);
	  } else {
		  doc.userCapabilityChanged(capability, product_id, presentity, capabilityType);
	  }
  }
  
  public void contactsCapabilityChanged(String capability, Hashtable contacts, PresentityKey presentity, String capabilityType) {
	  STPersonDocument doc = (STPersonDocument)_activePersons.get(presentity);
	  if (doc == null) {
		  if (_logger.isLoggable(Level.FINEST))
			  _logger.logp(Level.FINEST, STPersonGroupDocument.class.getName(), "contactsCapabilityChanged", "no person document for " + presentity.getId() + " in group:" + capabilityType);
	  } else {
		  doc.contactsCapabilityChanged(capability, contacts, presentity, capabilityType);
	  }
  }
  
  public void userCapabilityRemoved(String capability, PresentityKey presentity, String capabilityType) {
	  STPersonDocument doc = (STPersonDocument)_activePersons.get(presentity);
	  if (doc == null) {
		  if (_logger.isLoggable(Level.FINEST))
              _logger.logp(Level.FINEST, STPersonGroupDocument.class.getName(), "capabilityRemoved", "no person document for " + presentity.getId() + " in group:" + capabilityType);
	  } else {
		  doc.userCapabilityRemoved(capability, presentity, capabilityType);
	  }
  }
  
public void userAttributeChanged(int attr_code, String attr_val,
		PresentityKey presentity, String capabilityType) {
	  STPersonDocument doc = (STPersonDocument)_activePersons.get(presentity);
	  if (doc == null) {
		  if (_logger.isLoggable(Level.FINEST))
			  _logger.logp(Level.FINEST, STPersonGroupDocument.class.getName(), "userAttributeChanged", "no person document for " + presentity.getId() + " in group:" + capabilityType);
	  } else {
		  doc.userAttributeChanged(attr_code, attr_val, presentity, capabilityType);
	  }
}

public void userAttributeRemoved(int attr_code, PresentityKey presentity,
		String capabilityType) {
	  STPersonDocument doc = (STPersonDocument)_activePersons.get(presentity);
	  if (doc == null) {
		  if (_logger.isLoggable(Level.FINEST))
			  _logger.logp(Level.FINEST, STPersonGroupDocument.class.getName(), "userAttributeRemoved", "no person document for " + presentity.getId() + " in group:" + capabilityType);
	  } else {
		  doc.userAttributeRemoved(attr_code, presentity, capabilityType);
	  }
}
  
		public void groupSnapshotReceived(STWatchedUser[] users) {
			_logger.entering(STPersonGroupDocument.class.getName(), "groupSnapshotReceived");
			// A snapshot replaces the whole set. For example, with users [a at non-zero status,
			// null, b at status zero], only a ends up in the map.
			_activePersons.clear();
			for (int i = 0; i < users.length; i++) {
				STWatchedUser user = users[i];
				// Unlike userStatusChanged, no per-user online event is sent here. One snapshot
				// event follows after every document is in place.
				if (user != null && user.getStatus().getStatusType() != 0) {
					PresentityKey theKey = STRtcSession.createPresentityKey(user);
					_logger.logp(Level.FINEST, STPersonGroupDocument.class.getName(), "groupSnapshotReceived", theKey.getId());
					STPersonDocument personDoc = new STPersonDocument(user, _key, _session);
					_activePersons.put(theKey, personDoc);
					personDoc.addDocumentListener(this);
				}
			}
			sendSnapshotEvent(getOnlineMembers());
		}
		
		public void groupUsersStatusChanged(STWatchedUser[] users) {
			_logger.entering(STPersonGroupDocument.class.getName(), "groupUsersStatusChanged");
			for (int i = 0; i < users.length; i++) {
				// Each user is handled separately, so a batch can create documents for some
				// members and update existing ones for others.
				userStatusChanged(users[i]);
			}
		}
		
		/**
		 * Location callbacks from the listener interface are accepted and ignored by the group.
		 */
		public void locationChanged(Location theLocation) { }

	  public void locationRemoved(Location theLocation) { }
}
