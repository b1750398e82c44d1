package com.ibm.collaboration.realtime.presence;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;

import java.util.Iterator;
import java.util.Vector;

/**
 * This class is the superclass for all document classes that process
 * the core subscription functionality received by a
 * {@link com.ibm.collaboration.realtime.presence.Presentity
 * Presentity}.
 * <P>
 * PresentityDocument instances may be subscribed to
 * by multiple Presentity objects.
 * The Presentity classes must decide upon creation or subscription which one
 * of them is going to create the document -
 * the first one wins and supplies its document to all following
 * Presentity objects to be initialized with.
 * <P> 
 * The PresentityDocument implements the {@link com.ibm.collaboration.realtime.presence.PresenceServicePresentityListener PresenceServicePresentityListener} interface, which notifies registered PresenceServicePresentityListener objects by the methods
 * {@link com.ibm.collaboration.realtime.presence.PresenceServicePresentityListener#contentChanged(PresenceServicePresentityEvent e)
 * contentChanged}.
 * <P>
 * The methods {@link #subscribed(PresenceServiceSubscribeEvent)} and
 * {@link #subscribeFailed(PresenceServiceSubscribeEvent)} notify each
 * document listener either of the <code>subscribed</code> or the <code>subscribeFailed</code>
 * event.
 * <P>
 * All subscription and listener registration requests concerning
 * one presentity document are synchronized methods.
 * @see com.ibm.collaboration.realtime.presence.Presentity
 */
public abstract class PresentityDocument
  implements PresenceServicePresentityListener
{
  protected PresentityKey _key;
  protected RtcSession _session;

  /**
   * The communication link to the PresenceService.
   */
  protected PresenceService _service;
  /**
   * The set of Presentity objects that are subscribed to the document.
   */
  protected Vector /*Presentity*/ _subscribedPresentities;
  /**
   * The set of Presentity objects that are registered to the PresenceService.
   */
  protected Vector _serviceListeners;
  /**
   * The set of DocumentListener objects that are listening to the document existing events.
   */
  protected Vector _docListeners;

  /**
   * Creates a new {@link PresentityDocument}.
   *
   * @param key the address of the document this object holds.
   * @param session the RtcSession to be used for network communication.
   */
  protected PresentityDocument(PresentityKey key, RtcSession session)
  {
    // Initial capacity 1, sized for the common case of a single subscriber.
    _subscribedPresentities  = new Vector/*(Presentity)*/(1);
    _serviceListeners = new Vector(1);
    _docListeners = new Vector(1);

    init(key, session);
  }
  
  /**
   * Leaves key, session and service null, so init must run before any subscription call.
   */
  protected PresentityDocument()
  {
    _subscribedPresentities  = new Vector/*(Presentity)*/(1);
    _serviceListeners = new Vector(1);
    _docListeners = new Vector(1);
  }
  
	/**
	 * Method for delayed initialization of PresentityDocument subclasses
	 * that are unable to instantiate everything from their constructor
	 * (such as Swing-based GUI).
   *
   * @param key the address of the document this object holds.
   * @param session the RtcSession to be used for network communication.
	 */
	public void init(PresentityKey key, RtcSession session)
	{
    _key = key;
    _session = session;
    // Throws ClassCastException if the session's presence service is not a PresenceService.
    _service = (PresenceService) session.getPresenceService();
	}

  /**
   * Subscribes the document key on the presence service.
   */
  protected void subscribeOnService()
  {
    _service.subscribe(_key);
  }

  /**
   * Module event attempt to remove the entity from the presence service.
   */
  protected void unsubscribeFromService()
  {
    _service.unsubscribe(_key);
  }
  
  /**
   * Called by a {@link Presentity Presentity} to indicate
   * its willingness to handle internal event notification.
   * <p>
   * If the {@link Presentity Presentity} is already subscribed,
   * this method does nothing.
   *
   * @param presentity the {@link Presentity Presentity} subscribing.
   * @return <code>true</code> if the document started listening on the service,
   *         <code>false</code> otherwise.
   */
  public synchronized boolean subscribe(Presentity presentity)
  {
    // A presentity already subscribed is neither added again nor reported as having started
    // listening.
    if (_subscribedPresentities.contains(presentity))
      return false;

    Vector vector = (Vector) _subscribedPresentities.clone();
    vector.addElement(presentity);
    _subscribedPresentities = vector;

    // Registers the service listener before subscribing the key, so the listener is in place when
    // the service begins sending events.
    boolean startedListening = startListeningOnService(presentity);
    
    // Only the first subscribed presentity triggers the service subscription. Later ones share it.
    if (_subscribedPresentities.size ( ) == 1)
    {
      subscribeOnService();
    }
    return startedListening;
  }
  /**
   * Handling to support a set of Presentity objects (SetMembers).
   * Upon the first subscription new and reference other existing
   * SetMember objects will be subscribed at this object.
   */
  public synchronized boolean startListeningOnService(Presentity presentity)
  {
    // There is no duplicate check here. A presentity added twice must be removed twice before the
    // service listener is dropped.
    Vector vector = (Vector) _serviceListeners.clone();
    vector.addElement(presentity);
    _serviceListeners = vector;

    // True tells the caller to wait for service events. False tells it the document is already
    // receiving them, so it should replay the current content itself.
    if (_serviceListeners.size ( ) == 1)
    {
      addListenerToService();
      // the processing of the associated document must be initiated.
      return true;
    }
    else
    {
      return false;
    }
  }

  protected void addListenerToService()
  {
    _service.putPresentityListener(_key, this);
  }

  protected void removeListenerToService()
  {
    _service.removePresentityListener(_key);
  }

  /**
   * Called by a {@link Presentity Presentity} to indicate
   * its unwillingness to handle internal event notification any more.
   * <p>
   * When the last {@link Presentity Presentity} is removed,
   * the document is unsubscribed from the presence service.
   *
   * @param presentity the {@link Presentity Presentity} unsubscribing.
   */
  public synchronized void unsubscribe(Presentity presentity)
  {
    // Removing an absent presentity leaves the vector unchanged. The size check below still runs
    // on the result.
    Vector vector = (Vector) _subscribedPresentities.clone();
    vector.removeElement(presentity);
    _subscribedPresentities = vector;

    // The service listener is removed before the key is unsubscribed, the reverse of subscribe().
    stopListeningOnService(presentity);

    // Also true when the vector was already empty, in which case the service unsubscribe is issued
    // again.
    if (_subscribedPresentities.size() == 0)
    {
      unsubscribeFromService();
    }
  }
  /**
   * Handling to support a set of Presentity objects (SetMembers).
   * Upon the last unsubscription the reference to SetMember objects
   * will be removed from the presence service receivers.
   */
  public synchronized void stopListeningOnService(Presentity presentity)
  {
    Vector vector = (Vector) _serviceListeners.clone();
    vector.removeElement(presentity);
    _serviceListeners = vector;


    if (_serviceListeners.size() == 0)
    {
      // Only the last remaining service listener's removal unregisters the document from the
      // service.
      removeListenerToService();
    }
  }
  
  public PresentityKey getKey()
  {
    return _key;
  }

  /**
   * Adds the specified document listener to document subscription events from this object.
   *
   * @param l the document listener.
   */
  public synchronized void addDocumentListener(DocumentSubscribeListener l)
  {
    Vector vector = (Vector) _docListeners.clone();
    vector.addElement(l);
    _docListeners = vector;
  }
  
  /**
   * Removes the specified document listener from receiving
   * either subscription events from this object.
   *
   * @param l the document listener.
   */
  public synchronized void removeDocumentListener(DocumentSubscribeListener l)
  {
    Vector vector = (Vector) _docListeners.clone();
    vector.removeElement(l);
    _docListeners = vector;
  }

  public void subscribed(PresenceServiceSubscribeEvent e)
  {
    // Iterates a clone so listeners can register or deregister during dispatch. The event itself
    // is not forwarded.
    Iterator iter = ((Vector)_docListeners.clone()).iterator();
    while (iter.hasNext()) {
      ((DocumentSubscribeListener)iter.next()).subscribed();
    }
  }  

  public void subscribeFailed(PresenceServiceSubscribeEvent e)
  {
    Iterator iter = ((Vector)_docListeners.clone()).iterator();
    while (iter.hasNext()) {
      ((DocumentSubscribeListener)iter.next()).subscribeFailed();
    }
  }

  public void release()
  {
    // Clears the three vectors in place and makes no service calls. Snapshots cloned earlier are
    // unaffected.
    _subscribedPresentities.clear();
    _serviceListeners.clear();
    _docListeners.clear();
  }
}
