package com.ibm.collaboration.realtime.internal;

import com.ibm.collaboration.realtime.CapabilitiesList;
import com.ibm.collaboration.realtime.Location;
import com.ibm.collaboration.realtime.NullValueException;
import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.Self;
import com.ibm.collaboration.realtime.SelfCapabilityEvent;
import com.ibm.collaboration.realtime.SelfListener;
import com.ibm.collaboration.realtime.SelfLocationEvent;
import com.ibm.collaboration.realtime.SelfStatusEvent;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for the local user's own presence; subclasses feed server changes in through the protected
 * my* and *Failed methods, which fan them out to SelfListeners.
 */
public abstract class SelfImpl implements Self {

  private static final Logger _logger = Logger
      .getLogger(SelfImpl.class.getName());

  protected String _displayName;

  protected String _contactId;

  protected PresentityKey _key;

  /**
   * Copy-on-write: add and remove replace the whole Vector under the lock, so a notification loop
   * keeps walking the snapshot it started with even if listeners change mid-round.
   */
  protected Vector _selfListeners = new Vector();

  /**
   * Status and description start as empty strings, not null, until a subclass sets them.
   */
  protected String _status = "";

  protected String _statusDescription = "";

  protected RtcSession _rtcSession = null;

  protected CapabilitiesList _capabilities = new CapabilitiesList();

  protected Location _location = null;

  /**
   * The display name starts as "" while the contact id stays null until a subclass fills it in,
   * matching the getter docs below.
   */
  public SelfImpl(RtcSession session) {
    _displayName = "";
    _rtcSession = session;
  }

  protected void myStatusChanged(SelfStatusEvent e) {
    // Iterates over a clone, so a listener that adds or removes listeners inside its callback
    // affects only later events.
    Enumeration en = ((Vector) _selfListeners.clone()).elements();
    while (en.hasMoreElements()) {
      SelfListener listener = (SelfListener) en.nextElement();
      listener.myStatusChanged(e);
    }
  }

  protected void myLocationChanged(SelfLocationEvent e) {
    Enumeration en = ((Vector) _selfListeners.clone()).elements();
    while (en.hasMoreElements()) {
      SelfListener listener = (SelfListener) en.nextElement();
      listener.myLocationChanged(e);
    }
  }

  protected void myLocationRemoved(int cause) {
    // Removal and failure events carry only the cause code; this object is passed as both source
    // and subject.
    SelfLocationEvent e = new SelfLocationEvent(this, this, cause);
    Enumeration en = ((Vector) _selfListeners.clone()).elements();
    while (en.hasMoreElements()) {
      SelfListener listener = (SelfListener) en.nextElement();
      listener.myLocationRemoved(e);
    }
  }

  protected void myLocationRemoveFailed(int cause) {
    SelfLocationEvent e = new SelfLocationEvent(this, this, cause);
    Enumeration en = ((Vector) _selfListeners.clone()).elements();
    while (en.hasMoreElements()) {
      SelfListener listener = (SelfListener) en.nextElement();
      listener.myLocationRemoveFailed(e);
    }
  }

  protected void setLocationFailed(int cause) {
    SelfLocationEvent e = new SelfLocationEvent(this, this, cause);
    Enumeration en = ((Vector) _selfListeners.clone()).elements();
    while (en.hasMoreElements()) {
      SelfListener listener = (SelfListener) en.nextElement();
      listener.setLocationFailed(e);
    }
  }

  /**
   * Adds a SelfListener to this object.
   * 
   * @param l
   *          the listener to add
   */
  public synchronized void addSelfListener(SelfListener l) {
    // Listeners are held by equality, so adding the same one twice means it is called twice per
    // event.
    Vector listeners = (Vector) _selfListeners.clone();
    listeners.addElement(l);
    _selfListeners = listeners;
  }

  /**
   * Removes a SelfListener from this object.
   * 
   * @param l
   *          the listener to remove
   */
  public synchronized void removeSelfListener(SelfListener l) {
    Vector listeners = (Vector) _selfListeners.clone();
    // removeElement drops only the first equal entry; a listener added twice needs two removals.
    listeners.removeElement(l);
    _selfListeners = listeners;
  }

  /**
   * Returns the user's friend name. If this is not yet available, it will
   * return an empty string.
   * 
   * @return The user's friend name.
   */
  public String getDisplayName() {
    return _displayName;
  }

  /**
   * Returns the user name. If this is not yet available, it will return null.
   * 
   * @return The user name.
   */
  public String getContactId() {
    return _contactId;
  }

  /**
   * Returns the current user status.
   * 
   * @return The current user status as a string
   * @see com.ibm.collaboration.realtime.Self#getStatus()
   */
  public String getStatus() {
    return _status;
  }

  /**
   * Sets the current user status.
   * 
   * @param status
   *          string with the user status.
   */
  protected void setStatus(String status) {
    _status = status;
  }

  /**
   * Returns the current user status description.
   * 
   * @return The current user status description as a string
   * @see com.ibm.collaboration.realtime.Self#getStatusDescription()
   */
  public String getStatusDescription() {
    return _statusDescription;
  }

  /**
   * Sets the current user status description.
   * 
   * @param sdesc
   *          string with the user status description.
   */
  protected void setStatusDescription(String sdesc) {
    _statusDescription = sdesc;
  }

  /**
   * Returns the current user location.
   * 
   * @return The Location
   * @see com.ibm.collaboration.realtime.Self#getLocation()
   */
  public Location getLocation() {
    return _location;
  }

  /**
   * Returns the RTC session that this Self relates to.
   * 
   * @return The RtcSession
   */
  public RtcSession getSession() {
    return _rtcSession;
  }

  /**
   * The value is stored first so that listeners calling getCapabilities during the callback
   * already see it.
   */
  protected void myCapabilityChanged(String name, String value) {
    try {
      _capabilities.put(name, value);
    } catch (NullValueException ex) {
      _logger.logp(Level.SEVERE, SelfImpl.class.getName(),
          "myCapabilityChanged", "", ex);
    }
    SelfCapabilityEvent e = new SelfCapabilityEvent(this, this, name, value);
    Enumeration en = ((Vector) _selfListeners.clone()).elements();
    while (en.hasMoreElements()) {
      SelfListener listener = (SelfListener) en.nextElement();
      listener.myCapabilityChanged(e);
    }
  }

  protected void setCapabilityFailed(String name, String value, int cause) {
    SelfCapabilityEvent e = new SelfCapabilityEvent(this, this, name, value,
        cause);
    Enumeration en = ((Vector) _selfListeners.clone()).elements();
    while (en.hasMoreElements()) {
      SelfListener listener = (SelfListener) en.nextElement();
      listener.setCapabilityFailed(e);
    }
  }

  protected void removeCapabilityFailed(String name, int cause) {
    // There is no value for a removal, so the event carries an empty string in its place.
    SelfCapabilityEvent e = new SelfCapabilityEvent(this, this, name, "", cause);
    Enumeration en = ((Vector) _selfListeners.clone()).elements();
    while (en.hasMoreElements()) {
      SelfListener listener = (SelfListener) en.nextElement();
      listener.removeCapabilityFailed(e);
    }
  }

  /**
   * Returns the current user capabilities.
   * 
   * @return The CapabilitiesList object containing key, value pairs of user
   *         capabilities
   * @see com.ibm.collaboration.realtime.Self#getCapabilities()
   */
  public CapabilitiesList getCapabilities() {
    // Callers always get a fresh copy, so changing it does not touch the stored capabilities; a
    // null list gives an empty one.
    CapabilitiesList capabilities = null;
    if (_capabilities == null) {
      capabilities = new CapabilitiesList();
    } else {
      capabilities = new CapabilitiesList(_capabilities);
    }
    return capabilities;
  }

  protected void myCapabilityRemoved(String name) {
    // Removed before notifying, for the same reason as in myCapabilityChanged.
    _capabilities.remove(name);
    SelfCapabilityEvent e = new SelfCapabilityEvent(this, this, name, "");
    Enumeration en = ((Vector) _selfListeners.clone()).elements();
    while (en.hasMoreElements()) {
      SelfListener listener = (SelfListener) en.nextElement();
      listener.myCapabilityRemoved(e);
    }
  }

  public PresentityKey getKey() {
    return _key;
  }

}
