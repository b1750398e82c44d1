package com.ibm.collaboration.realtime.presence;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.Service;

/**
 * The PresenceService allows you to remain up to date when status or group membership
 * of a certain contact or a certain group changes.
 * <P>
 * The generally preferred method of getting group and set membership changes and status updates
 * is by employing the API provided in
 * {@link com.ibm.collaboration.realtime.meeting.MeetingSession
 * MeetingSession}. However, sometimes information from contacts which are not
 * logged in into the meeting server is desired -in this case, this interface provides the way to go.
 * <P>
 * You have to distinguish between two different ways of updates:
 * <ul>
 * <li>a <b>set membership update</b> notification includes
 *    a snapshot of the actual members of a set.
 *    The aggregation to a set can be made i.e. for your contact list buddies or
 *    for a public contact list.</li>
 * <li>Otherwise, a <b>group member</b> update notification includes
 *    changes in membership of a single group only when a contact modifies his personal
 *    contact list.</li>
 *  </ul>
 * <P>
 * For the group code example we assume that a contact is on the user's contact list (group id <code>123</code>)
 * and another contact is on a public contact list (group id <code>public:246</code>). 
 * The example shows not only how to use groups and sets, 
 * but also illustrates the difference between groups and sets. 
 * 
 * <pre>
 * The contact is online with an alias on two devices and enters a document to the public list
 * </pre>
 * 
 * The following notifications are sent to group listeners subscribed to group 123:
 * <pre>
 * 1 notification for the contact's alias
 * <i>PresentityKey(s),
 * PresenceServicePresentityEvent e{
 *   String presenceXMLDocument</i>: 
 * &lt;!DOCTYPE pdd SYSTEM "pdd.dtd">
 * &lt;pdd xmlns="urn:ietf:params:xml:ns:pdd" xmlns:dm="urn:ietf:params:xml:ns:pdd-ex-devicemobility">
 * &lt;tuple id="tFxPhRKNKGYRUZDEBGWPBCCCALB@foo.com" xmlns="urn:ietf:params:xml:ns:pidf">
 *   &lt;status>
 *     &lt;basic>online&lt;/basic>
 *     &lt;ibmStatus>online&lt;/ibmStatus>
 *   &lt;/status>
 *   &lt;contact priority="1.00">email:contact&lt;/contact>
 *   &lt;dm:device>
 *     &lt;dm:id>tablet&lt;/dm:id>
 *     &lt;dm:mediums>
 *       &lt;dm:chat/>
 *       &lt;dm:sms>
 *       &lt;dm:setCallTo enabled="false"/>
 *     &lt;/dm:mediums>
 *   &lt;/dm:device>
 * &lt;/tuple>
 * &lt;tuple id="DOEMVJKBEDLAWTNZJZKVYMBDZOI@foo2.com" xmlns="urn:ietf:params:xml:ns:pidf">
 *  &lt;status>
 *    &lt;basic>online&lt;/basic>
 *    &lt;ibmStatus>online&lt;/ibmStatus>
 *   &lt;/status>
 *   &lt;contact priority="1.00">email:alias&lt;/contact>
 *   &lt;dm:device>
 *     &lt;dm:id>tablet&lt;/dm:id>
 *     &lt;dm:alias>Alias&lt;/dm:alias>
 *     &lt;dm:mediums>
 *       &lt;dm:chat/>
 *       &lt;dm:sms>
 *       &lt;dm:setCallTo enabled="true" callId="sd2w221"/>
 *     &lt;/dm:mediums>
 *   &lt;/dm:device>
 *   &lt;tone id="359" xmlns="urn:ietf:params:xml:ns:pidf-ext-person">
 *   &lt;note>In a meeting&lt;/note>
 *  &lt;/tone>
 * &lt;/tuple>
 * &lt;/pdd>
 * }
 * 
 * 2 the contact is also visible on a public contact list
 * <i>PresentityKey(s),
 * PresenceServicePresentityEvent e{
 *   String presenceXMLDocument</i>:
 * &nbsp;&lt;!DOCTYPE pdd SYSTEM "pdd.dtd">
 * &lt;pdd xmlns="urn:ietf:params:xml:ns:pdd"
 *  xmlns:dm="urn:ietf:params:xml:ns:pdd-ex-devicemobility">
 * &nbsp;&lt;tuple id="tFxPhRKNKGYRUZDEBGWPBCCCALB@foo.com" xmlns="urn:ietf:params:xml:ns:pidf">
 *   &nbsp;&lt;status>
 *     &nbsp;&lt;basic>online&lt;/basic>
 *     &nbsp;&lt;ibmStatus>online&lt;/ibmStatus>
 *  &nbsp;&lt;/status>
 *   &nbsp;&lt;contact priority="1.00">email:contact&lt;/contact>
 *   &nbsp;&lt;dm:device>
 *     &nbsp;&lt;dm:id>t123&lt;/dm:id>
 *     &nbsp;&lt;dm:alias>Contact&lt;/dm:alias>
 *     &nbsp;&lt;dm:mediums>
 *       &nbsp;&lt;dm:chat />
 *       &nbsp;&lt;dm:applicationShare />
 *       &nbsp;&lt;dm:sms>
 *         &nbsp;&lt;dm:setCallTo enabled="true" callId="s345" />
 *       &nbsp;&lt;/dm:sms>
 *     &nbsp;&lt;/dm:mediums>
 *   &nbsp;&lt;/dm:device>
 *   &nbsp;&lt;tone id="359" xmlns="urn:ietf:params:xml:ns:pidf-ext-person">
 *   &nbsp;&lt;note>Free for Chat&lt;/note>
 *  &nbsp;&lt;/tone>
 * &nbsp;&lt;/tuple>
 * &nbsp;&lt;tuple id="DOEMVJKBEDLAWTNZJZKVYMBDZOI@foo2.com" xmlns="urn:ietf:params:xml:ns:pidf">
 *   &nbsp;&lt;status>
 *     &nbsp;&lt;basic>online&lt;/basic>
 *     &nbsp;&lt;ibmStatus>online&lt;/ibmStatus>
 *   &nbsp;&lt;/status>
 *   &nbsp;&lt;contact priority="1.00">email:alias&lt;/contact>
 *   &nbsp;&lt;dm:device>
 *     &nbsp;&lt;dm:id>tablet&lt;/dm:id>
 *     &nbsp;&lt;dm:alias>Alias&lt;/dm:alias>
 *     &nbsp;&lt;dm:mediums>
 *       &nbsp;&lt;dm:chat />
 *       &nbsp;&lt;dm:sms>
 *         &nbsp;&lt;dm:setCallTo enabled="true" callId="sd2w221" />
 *       &nbsp;&lt;/dm:sms>
 *     &nbsp;&lt;/dm:mediums>
 *   &nbsp;&lt;/dm:device>
 *   &nbsp;&lt;tone id="359" xmlns="urn:ietf:params:xml:ns:pidf-ext-person">
 *     &nbsp;&lt;note>In a meeting&lt;/note>
 *   &nbsp;&lt;/tone>
 * &nbsp;&lt;/tuple>
 * &lt;/pdd>
 * }
 *  </pre>
 *
 * The following notifications are sent to group listeners subscribed for group public:246:
 * <pre>
 * 1 the contact's alias has a status change
 * <i>PresentityKey(s),
 * PresenceServicePresentityEvent e{
 *   String presenceXMLDocument</i>:
 * &lt;!DOCTYPE pdd SYSTEM "pdd.dtd">
 * &lt;pdd xmlns="urn:ietf:params:xml:ns:pdd" xmlns:dm="urn:ietf:params:xml:ns:pdd-ex-devicemobility">
 * &lt;tuple id="DOEMVJKBEDLAWTNZJZKVYMBDZOI@foo2.com" xmlns="urn:ietf:params:xml:ns:pidf">
 * &nbsp;&lt;status>
 * &nbsp;&lt;basic>online&lt;/basic>
 * &nbsp;&lt;ibmStatus>online&lt;/ibmStatus>
 * &nbsp;&lt;/status>
 * &nbsp;&lt;contact priority="1.00">email:alias&lt;/contact>
 * &nbsp;&lt;dm:device>
 *   &nbsp;&lt;dm:id>tablet&lt;/dm:id>
 *   &nbsp;&lt;dm:alias>Alias&lt;/dm:alias>
 *   &nbsp;&lt;dm:mediums>
 *     &nbsp;&lt;dm:chat/>
 *     &nbsp;&lt;dm:sms>
 *     &nbsp;&lt;dm:setCallTo enabled="true" callId="sd2w221"/>
 *   &nbsp;&lt;/dm:mediums>
 * &nbsp;&lt;/dm:device>
 * &nbsp;&lt;tone id="359" xmlns="urn:ietf:params:xml:ns:pidf-ext-person">
 *   &nbsp;&lt;note>In a meeting (test test&lt;/note>
 *  &nbsp;&lt;/tone>
 * &lt;/tuple>
 * &lt;/pdd>
 * }
 *</pre>
 */
public interface PresenceService extends Service
{
  /**
   * Convenience method to subscribe to status changes of one contact.
   * <P>
   * <B>Usage:</B>
   * <ol>
   *   <li>Acquire service instance by using
   *       {@link com.ibm.collaboration.realtime.Realtime#getService(java.lang.String) getService()}
   *       and pass the service name as parameter which can be obtained by
   *       {@link com.ibm.collaboration.realtime.presence.PresenceService#SERVICE_NAME SERVICE_NAME}.</li>
   *   <li>Put a listener on the returned <code>PresenceService</code> instance for the desired
   *       <code>key</code> by using either
   *       {@link #putPresentityListener(PresentityKey, PresenceServicePresentityListener) putPresentityListener()}.</li>
   *   <li>Start listening by using
   *       {@link #subscribe(PresentityKey) subscribe()}.</li>
   *   <li>Clients must be sure to keep a reference to the <code>PresenceServicePresentityListener</code>, because otherwise will be garbage collected the PresenceService will keep a weak reference only.</li>
   *   <li>Within the listener popup notification will be called.</li>
   *   <li>Stop listening by using
   *       {@link #removePresentityListener(PresentityKey) removePresentityListener()}
   *       or even {@link #unsubscribe(PresentityKey) unsubscribe()}.</li>
   * </ol>
   *
   * @param key key of the contact of interest.
   * @see #putPresentityListener(PresentityKey, PresenceServicePresentityListener)
   */
  public void subscribe(PresentityKey key);

/**
   * Convenience method to register a listener for status changes of one contact.
   * <P>
   * <B>Usage:</B>
   * <ol>
   *   <li>Acquire service instance by using
   *       {@link com.ibm.collaboration.realtime.Realtime#getService(java.lang.String) getService()}
   *       and pass the service name as parameter which can be obtained by
   *       {@link com.ibm.collaboration.realtime.presence.PresenceService#SERVICE_NAME SERVICE_NAME}.</li>
   *   <li>Put a listener on the returned <code>PresenceService</code> instance for the desired
   *       <code>key</code> by using either
   *       {@link #putPresentityListener(PresentityKey, PresenceServicePresentityListener) putPresentityListener()}.</li>
   *   <li>Start listening by using
   *       {@link #subscribe(PresentityKey) subscribe()}.</li>
   *   <li>Clients must be sure to keep a reference to the <code>PresenceServicePresentityListener</code>, because otherwise will be garbage collected the PresenceService will keep a weak reference only.</li>
   *   <li>Clients must be sure to call the <code>subscribe()</code> method, because otherwise the putPresentityListener request will be postponed and never be sent out if the first subscribe request happens later on.</li>
   *   <li>Within the listener popup notification will be called.</li>
   *   <li>Stop listening by using
   *       {@link #removePresentityListener(PresentityKey) removePresentityListener()}
   *       or even {@link #unsubscribe(PresentityKey) unsubscribe()}.</li>
   * </ol>
   *
   * @param key key of the contact of interest.
   * @param listener The listener to register.
   * @see #subscribe(PresentityKey)
   */
   public void putPresentityListener(PresentityKey key, PresenceServicePresentityListener listener);


 /**
   * The method to subscribe to group status changes of a contact list.
  *
   * <P><B>Usage:</B>
   * <ol>
   *   <li>Acquire service instance by using
   *       {@link com.ibm.collaboration.realtime.Realtime#getService(java.lang.String) getService()}
   *       and pass the service name as parameter which can be obtained by
   *       {@link com.ibm.collaboration.realtime.presence.PresenceService#SERVICE_NAME SERVICE_NAME}.</li>
   *   <li>Put a listener on the returned <code>PresenceService</code> instance for the desired
   *       <code>key</code> by using either
   *       {@link #putGroupListener(PresentityKey, PresenceServiceGroupListener) putGroupListener()}.</li>
   *   <li>Start listening by using
   *       {@link #subscribeOnGroup(PresentityKey) subscribeOnGroup()}.</li>
   *   <li>Clients must be sure to keep a reference to the <code>PresenceServiceGroupListener</code>, because otherwise will be garbage collected the PresenceService will keep a weak reference only.</li>
   *   <li>Within the listener popup notification will be called.</li>
   *   <li>Stop listening by using
   *       {@link #unsubscribeGroup(PresentityKey) unsubscribeGroup()} or
   *       {@link #removeGroupListener(PresentityKey) removeGroupListener()}.</li>
   * </ol>
   *
   * <P> Be aware that the content changed method is called for every member of this group.
   *
   * @param groupid    The id of the group of interest (which is a contact list).
   * @see PresenceServicePresentityEvent
   * @see #putGroupListener(PresentityKey, PresenceServiceGroupListener)
   */
  public void subscribeOnGroup(PresentityKey groupid);

  /**
   * The method to register a listener for group status changes of a contact list.
   *
   * <P><B>Usage:</B>
   * <ol>
   *   <li>Acquire service instance by using
   *       {@link com.ibm.collaboration.realtime.Realtime#getService(java.lang.String) getService()}
   *       and pass the service name as parameter which can be obtained by
   *       {@link com.ibm.collaboration.realtime.presence.PresenceService#SERVICE_NAME SERVICE_NAME}.</li>
   *   <li>Put a listener on the returned <code>PresenceService</code> instance for the desired
   *       <code>key</code> by using either
   *       {@link #putGroupListener(PresentityKey, PresenceServiceGroupListener) putGroupListener()}.</li>
   *   <li>Start listening by using
   *       {@link #subscribeOnGroup(PresentityKey) subscribeOnGroup()}.</li>
   *   <li>Clients must be sure to keep a reference to the <code>PresenceServiceGroupListener</code>, because otherwise will be garbage collected the PresenceService will keep a weak reference only.</li>
   *   <li>Clients must be sure to call the <code>subscribeOnGroup()</code> method, because otherwise the putGroupListener request will be postponed and never be sent out if the first subscribeOnGroup request happens later on.</li>
   *   <li>Within the listener popup notification will be called.</li>
   *   <li>Stop listening by using
   *       {@link #unsubscribeGroup(PresentityKey) unsubscribeGroup()} or
   *       {@link #removeGroupListener(PresentityKey) removeGroupListener()}.</li>
   * </ol>
   *
   * @param groupid      The id of the group of interest (which is a contact list).
   * @param listener the presence service group listener.
   * @see PresenceServicePresentityEvent
   * @see #subscribeOnGroup(PresentityKey)
   */
  public void putGroupListener(PresentityKey groupid, PresenceServiceGroupListener listener);


  /**
   * The method to stop receiving of status changes of a contact i.e. in the context of this chat session.
  *
   * @param key key of the contact.
   * @see #putPresentityListener(PresentityKey, PresenceServicePresentityListener)
   * @see #subscribe(PresentityKey)
   *
   */
  public void unsubscribe(PresentityKey key);

  /**
   *  Stop receiving status changes from the key.
   * @param key     The key of the contact.
   * @see #putPresentityListener(PresentityKey, PresenceServicePresentityListener)
   * @see #subscribe(PresentityKey)
   */
   public void removePresentityListener(PresentityKey key);

  /**
   * The method to stop group status change notifications from a contact list.
   *
   * @param groupid
   * @see #putGroupListener(PresentityKey, PresenceServiceGroupListener)
   * @see #subscribeOnGroup(PresentityKey)
   */
  public void unsubscribeGroup(PresentityKey groupid);

   /**
   * Stop receiving group status change notifications from a contact list.
   *
   * @param key The group identifier.
   * @see #putGroupListener(PresentityKey, PresenceServiceGroupListener)
   * @see #subscribeOnGroup(PresentityKey)
   */
   public void removeGroupListener(PresentityKey key);

   /**
    * The method to receive notifications of set membership changes and the presence status of each set member.
    * <P><B>Usage:</B>
    * <ol>
    *   <li>Acquire service instance by using
    *       {@link com.ibm.collaboration.realtime.Realtime#getService(java.lang.String) getService()}
    *       and pass the service name as parameter which can be obtained by
    *       {@link com.ibm.collaboration.realtime.presence.PresenceService#SERVICE_NAME SERVICE_NAME}.</li>
    *   <li>Put a listener on the returned <code>PresenceService</code> instance for the desired
    *       <code>key</code> by using either
    *       {@link #putSetListener(String, PresenceServiceSetListener) putSetListener()}.</li>
    *   <li>Start listening per app setId by using
    *       {@link #subscribeSet(String, PresentityKey[], PresentityKey[]) subscribeSet()}.</li>
    *   <li>Clients must be sure to keep a reference to the <code>PresenceServiceSetListener</code>, because otherwise will be garbage collected the PresenceService will keep a weak reference only.</li>
    *   <li>Within the listener popup notification will be called.</li>
    *   <li>Stop listening by using
    *       {@link #unsubscribeSet(String) unsubscribeSet()}
    *       or {@link #removeSetListener(String) removeSetListener()}.</li>
    * </ol>
   * @param setId
   * @see #putSetListener(String, PresenceServiceSetListener)
   */
   public void subscribeSet(String setId, PresentityKey [] usercreateourList,PresentityKey [] uservisible);

  /**
   * The method to register notifications of set membership changes and the presence status of each set member.
   * <P><B>Usage:</B>
   * <ol>
   *   <li>Acquire service instance by using
   *       {@link com.ibm.collaboration.realtime.Realtime#getService(java.lang.String) getService()}
   *       and pass the service name as parameter which can be obtained by
   *       {@link com.ibm.collaboration.realtime.presence.PresenceService#SERVICE_NAME SERVICE_NAME}.</li>
   *   <li>Put a listener on the returned <code>PresenceService</code> instance for the desired
   *       <code>key</code> by using either
   *       {@link #putSetListener(String, PresenceServiceSetListener) putSetListener()}.</li>
   *   <li>Start listening per app setId by using
   *       {@link #subscribeSet(String, PresentityKey[], PresentityKey[]) subscribeSet()}.</li>
   *   <li>Clients must be sure to keep a reference to the <code>PresenceServiceSetListener</code>, because otherwise will be garbage collected the PresenceService will keep a weak reference only.</li>
   *   <li>Clients must be sure to call the <code>subscribeSet
   *       ()</code> method, because otherwise the putSetListener request will be postponed and never be sent out if the first subscribeSet
   *       request happens later on.</li>
   *   <li>Within the listener popup notification will be called.</li>
   *   <li>Stop listening by using
   *       {@link #unsubscribeSet(String) unsubscribeSet()}
   *       or {@link #removeSetListener(String) removeSetListener()}.</li>
   * </ol>
   * @param setId
   * @param sl
   * @see #subscribeSet(String, PresentityKey[],PresentityKey[])
   */
   public void putSetListener(String setId, PresenceServiceSetListener sl);

  /**
   * The method to stop to receive notifications of set membership changes and the presence status of each set member.
   * @param setId
   * @see #subscribeSet(String, PresentityKey[], PresentityKey[])
   */
   public void unsubscribeSet(String setId);

   /**
    *  Stop receiving set member callback for the setId.
    * @param setId
    * @see #putSetListener(String, PresenceServiceSetListener)
    */
   public void removeSetListener(String setId);

  /**
   * Removes the specified keys or all keys from the set specified by <code>setId</code>.
   * <p>
   * Removes the presentities with the specified <code>PresentityKey</code>s
   * from your public contact list. Any PresentityKey, containing
   * a real identity instead of "public" and/or
   * an empty resource part results in removing all presentities that match the
   * identity part of this key.
   * <br>
   * If the specified array object is <code>null</code> or contains no objects,
   * then all presentities contained in your public contact list are
   * removed and you will no longer be a member of any public list.
   * This method fails if you enumerate a PresentityKey, containing a real identity
   * instead of "public", but you are not a member of any public list to remove that user from.
   * <code>setListener.removeFromSetFailed</code> is called with an error event object containing
   * the sent request.
   * <br>
   * In both cases, <code>setListener.removedFromSet</code> is called as soon as the presentities
   * were removed with an event object containing the <code>setId</code> this.
   * @exception IllegalArgumentException    If the array object has the wrong format (only "public"
   *                                        or real identities with empty resource part, but non-empty group part).
   */
  public void removeFromSet(String setId, PresentityKey [] users, PresentityKey [] users2);
}
