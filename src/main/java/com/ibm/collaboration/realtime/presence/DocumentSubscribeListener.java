package com.ibm.collaboration.realtime.presence;

/**
 * This interface defines the
 * subscription-related methods every subclass of
 * {@link com.ibm.collaboration.realtime.presence.PresentityDocument
 * PresentityDocument} must implement.
 * <P>
 * It serves as an internal
 * communication link between the
 * {@link com.ibm.collaboration.realtime.presence.PresentityDocument
 * PresentityDocument}
 * and its subscribed
 * {@link com.ibm.collaboration.realtime.presence.Presentity
 * Presentity} subclass instances.
 * <P>
 * @see com.ibm.collaboration.realtime.presence.PresentityDocument
 * @see com.ibm.collaboration.realtime.presence.Presentity
 */
public interface DocumentSubscribeListener
{
  /**
   * This method must be called by the
   * {@link com.ibm.collaboration.realtime.presence.PresentityDocument
   * PresentityDocument}
   * method whenever it changes to the <code>subscribed</code> state.
   * <P>This method indicates that the document has just changed
   * into the <code>subscribed</code> state.
   * The notification is used to propagate this change to subscribed
   * {@link com.ibm.collaboration.realtime.presence.Presentity
   * Presentity} subclasses.
   */
  public void subscribed();

  /**
   * This method must be called by the
   * {@link com.ibm.collaboration.realtime.presence.PresentityDocument
   * PresentityDocument}
   * whenever it changes to a state where it can't recover automatically from
   * its unsubscribed state.
   * <P>This method indicates that its subscription failed
   * and there is no way to get subscribed again without manual intervention.
   * The notification is used to propagate this change to subscribed
   * {@link com.ibm.collaboration.realtime.presence.Presentity
   * Presentity} subclasses.
   */  
  public void subscribeFailed();
}
