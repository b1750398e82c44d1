package com.ibm.collaboration.realtime.presence;

import com.ibm.collaboration.realtime.PresentityKey;

import java.util.EventObject;

/**
 * A presence event containing presence information of contacts.
 * @see PresenceService
 * @see PresenceServiceGroupListener
 * @see PresenceServicePresentityListener
 * @ibm-spi 
 */
public class PresenceServicePresentityEvent
  extends EventObject
{
	/**
	 * EventObject is Serializable. This value pins the serialized form, so update it when the
	 * fields change incompatibly.
	 */
	private static final long serialVersionUID = 1L;

  /**
   * Depending on the listener, this holds either the single entity's key or the group key.
   */
  protected PresentityKey _key = null;
  protected String _displayName;

	protected String _presenceXMLDocument;

  /**
   * Creates a new PresenceServicePresentityEvent
   * @param source              The object on which the Event initially occurred.
   * @param key                 The entity or the group key for the listener.
   * @param displayName         The name of the entity or the group key for the listener.
   * @param presenceXMLDocument A pidf (as specified in RFC 3863) presentity document.
   * @see PresenceService        
   */
	public PresenceServicePresentityEvent (
		Object source,
    PresentityKey key,
    String        displayName,
		String presenceXMLDocument)
	{
		// EventObject rejects a null source with IllegalArgumentException, so source must be
		// non-null.
		super(source);
    _key        = key;
    _displayName = displayName;
		// Kept as the raw XML string. No parsing or validation happens here.
		_presenceXMLDocument = presenceXMLDocument;
	}

	/** Gets the presence information of a contact.
   *  @return  A pidf (as specified in RFC 3863) presentity document.
   *  @see PresenceService
   */
	public String getPresenceXMLDocument()
	{
		return _presenceXMLDocument;
	}

  /** Gets the name of the entity or the group key for the listener.
   * @return    The name of the entity or the group key for the listener.
   */
  public String getDisplayName()
  {
    return _displayName;
  }

  /**
   * Gets the entity or the group key for the listener.
   * @return The entity or the group key for the listener. .
   */
  public PresentityKey getKey()
  {
    return _key;
  }

}
