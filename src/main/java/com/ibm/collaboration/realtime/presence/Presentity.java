package com.ibm.collaboration.realtime.presence;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.internal.presence.DocumentRegistry;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * This class is the superclass for all classes that implement presentity-related
 * functionality.
 * <p>
 * Common functionality for all Presentity subclasses is the ability
 * to subscribe to the associated
 * {@link com.ibm.collaboration.realtime.presence.PresentityDocument
 * PresentityDocument}'s state changes by
 * {@link com.ibm.collaboration.realtime.presence.PresenceServicePresentityListener
 * PresenceServicePresentityListener}s.
 * <p>
 * All Presentity subclasses must provide an accompanying presence document they
 * are subscribed to, indicated by the mandatory method <code>createDocument()</code>,
 * which the returned document must be instantiated with.
 * If the Presentity objects share the same document, the createDocument() method
 * of the Presentity object created first will be called.
 * <p>
 * The same applies for the associated mandatory DocumentListener-implementing
 * method <code>getDocumentListener()</code>.
 * <p>
 * This DocumentListener-implementing object should now handle the received document
 * information and notify 0-* subscribed PresentityListener-implementing objects of changes, by
 * use of the internal method <code>subscribed()</code> for the
 * <code>PresentityListener.subscribed</code> state, <code>subscribeFailed</code>
 * for the <code>PresentityListener.subscribeFailed(s)</code> state.
 * <p>
 * <b>Usage:</b>
 * <pre>
 * After construction of a Presentity object, subscribe and unsubscribe has to be done manually to avoid creating and subscribing too much documents. 
*    p.subscribe();
*    p.addPresentityListener(this);
*    
*    p.removePresentityListener(this);
 *   p.unsubscribe();
 *   </pre>
 * @see PresentityDocument
 * @see PresentityListener 
 */
public abstract class Presentity
  implements Subscribable
{
  protected PresentityKey _key;
  protected RtcSession _session;
  
  /**
   * Set by subscribed() and subscribe(). Cleared by unsubscribe() and subscribeFailed().
   */
  private boolean _isSubscribed = false;

  /**
   * Set by subscribe() once the document is acquired. Cleared by unsubscribe().
   */
  private boolean _isDocumentSubscribed = false;

  protected PresentityDocument _document;
  protected Vector _presentityListeners;  
  private boolean _isSubscribable = true;

  /**
   * the logger associated with this class.
   */
  private static final Logger _logger = Logger.getLogger(Presentity.class.getName());  

  protected Presentity (
    PresentityKey key,
    RtcSession session
  )
  {
    _key = key;
    _session = session;

    // Replaced copy-on-write, never mutated in place, so snapshots taken for notification stay
    // stable.
    _presentityListeners = new Vector(1); // optimized for one listener
  }
  
  /**
   * The copy shares the original's key and document but gets no session and no listener list. It
   * is unsubscribable, so subscribe and unsubscribe on it throw UnsubscribableException.
   */
  protected Presentity(Presentity pe)
  {
    _key      = pe._key;
    _document = pe._document;
    
    _isSubscribable = false;
  }
  
  public void markAsUnsubscribable()
  {
    _isSubscribable = false;
  }


  protected void setPresentityDocument(PresentityDocument document)
  {
    _document = document;
  }
  
  protected boolean isSubscribable()
  {
    return _isSubscribable;
  }

  public PresentityKey getKey()
  {
    return _key;
  }
  public RtcSession getSession()
  {
    return _session;
  }
  protected abstract PresentityDocument createDocument();
  protected abstract DocumentSubscribeListener getDocumentListener();


  
  
  public void subscribe()
  {
    _logger.entering(getClass().getName(), "subscribe");
    if (!_isSubscribable)
      throw new UnsubscribableException();

    // A repeated subscribe is a no-op while subscribed.
    if (_isSubscribed)
      return;

    // Must run first, because it assigns _document, which the next line uses.
    startListeningOnDocument();
    _isDocumentSubscribed = true;
    // False means the document was already listening on the service, so the state is confirmed
    // locally. True means the first service registration is pending, and _isSubscribed stays false
    // until subscribed() is called.
    if (!_document.subscribe(this))
    {
      _isSubscribed = true;
      // Listeners learn of the subscription before the replayed content reaches them.
      subscribed();

      //
      // The document is already listening on the service, so fire a fake
      // event to hand the current content to the consumer.
      //
      produceFakeEvent();
    }
  }
  
  public void unsubscribe()
  {
    _logger.entering(getClass().getName(), "unsubscribe");
    if (_isSubscribable == false)
      throw new UnsubscribableException();

    if (_isDocumentSubscribed == false)
      return;

    // The flags are cleared before the document calls, so a repeated unsubscribe returns early.
    _isDocumentSubscribed = false;
    _isSubscribed = false;
    // Must come before stopListeningOnDocument, which sets _document to null.
    _document.unsubscribe(this);
    stopListeningOnDocument();
  }

  /**
   * Returns <code>true</code> if this instance is subscribed, <code>false</code>
   * otherwise.
   *
   * @return <code>true</code> or <code>false</code>
   * */
  public boolean isSubscribed()
  {
    return _isSubscribed;
  }

  /**
   * Do some work necessary if this Presentity is acting as a SetMember.
   * In this case subscribing only holds an PresenceService object, but
   * the underlying document is already existing.
   */
  protected void subscribedAsSetMember()
  {
    _logger.entering(Presentity.class.getName(), "subscribedAsSetMember");
    // Unlike subscribe(), this adds this object only as a service listener. It neither subscribes
    // the key on the service nor sets _isSubscribed.
    startListeningOnDocument();
    if (!_document.startListeningOnService(this))
    {
      //
      // The document is already listening on the service, so fire a fake
      // event to hand the current content to the consumer.
      //
      produceFakeEvent();
    }

  }
  
  /**
   * Undo the work done in {@link #subscribedAsSetMember()} when this
   * Presentity stops acting as a SetMember.
   */
  protected void unsubscribedAsSetMember()
  {
    _logger.entering(Presentity.class.getName(), "unsubscribedAsSetMember");
    // Runs before stopListeningOnDocument, which sets _document to null.
    _document.stopListeningOnService(this);
    stopListeningOnDocument();
  }
  
  protected abstract void produceFakeEvent();
  
  
  /**
   * This method initiates the processing of the associated document.
   * If the document already exists in the registry, it is reused,
   * otherwise a new one is created and registered.
   */
  protected void startListeningOnDocument()
  {
    _logger.entering(Presentity.class.getName(), "startListeningOnDocument");
    // Documents are shared per session and key. The first presentity creates one, and later ones
    // reuse it.
    final DocumentRegistry documentRegistry = DocumentRegistry.getDocumentRegistry();
    _document = documentRegistry.getDocument(getSession(), _key);

    if (_document == null)
    {
      // createDocument is called only when no document is registered for this session and key.
      _document = createDocument();
      documentRegistry.setDocument(getSession(), _key, _document);
    }
    
    // stopListeningOnDocument calls getDocumentListener again. It must return an equal object, or
    // the listener is not removed.
    _document.addDocumentListener(getDocumentListener());
  }
  
  protected void stopListeningOnDocument()
  {
    // Requires a prior startListeningOnDocument, since _document is dereferenced here.
    _document.removeDocumentListener(getDocumentListener());
    DocumentRegistry.getDocumentRegistry().removeDocument(getSession(), _document.getKey());
    _document = null;
  }

  /**
   * Adds the specified presentity listener to receive
   * presentity events from this object.
   *
   * @param l the presentity listener.
   */
  protected final synchronized void addPresentityListener(PresentityListener l)
  {
    // Copy-on-write keeps snapshots being iterated in subscribed() and subscribeFailed()
    // unchanged. Adding a listener twice makes it notified twice.
    Vector vector = (Vector) _presentityListeners.clone();
    vector.addElement(l);
    _presentityListeners = vector;
  }
  
  /**
   * Removes the specified presentity listener so that it no longer
   * receives presentity events from this object.
   *
   * @param l the presentity listener.
   */
  protected final synchronized void removePresentityListener(PresentityListener l)
  {
    Vector vector = (Vector) _presentityListeners.clone();
    // removeElement drops only the first occurrence of a listener added more than once.
    vector.removeElement(l);
    _presentityListeners = vector;
  }

  /**
   * Method allowing the subclass implementation to fire a <code>subscribed</code>
   * event.
   */
  protected void subscribed()
  {
    _logger.entering(Presentity.class.getName(), "notifySubscribed");
    // Set before notifying, so listeners that query isSubscribed see true.
    _isSubscribed = true;
    
    // Listeners added or removed during dispatch take effect only from the next event.
    Vector listeners = (Vector) _presentityListeners.clone();
    Enumeration enum1 = listeners.elements ( );
    SubscribeEvent event = new SubscribeEvent(this);

    while (enum1.hasMoreElements ( ) == true)
    {
      (( PresentityListener )enum1.nextElement ( )).subscribed(event);
    }
  }
  
  /**
   * Method allowing the subclass implementation to fire a <code>subscribeFailed(s)</code>
   * event.
   */
  protected void subscribeFailed()
  {
    _logger.entering(Presentity.class.getName(), "subscribeFailed");
    // Cleared before notifying, so listeners see the failed state.
    _isSubscribed = false;

    Vector listeners = (Vector) _presentityListeners.clone();
    Enumeration enum1 = listeners.elements ( );
    SubscribeEvent event = new SubscribeEvent(this);

    while (enum1.hasMoreElements ( ) == true)
    {
      (( PresentityListener )enum1.nextElement ( )).subscribeFailed(event);
    }
  }
}
