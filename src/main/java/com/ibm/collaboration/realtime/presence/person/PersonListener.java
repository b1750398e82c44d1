package com.ibm.collaboration.realtime.presence.person;

import com.ibm.collaboration.realtime.presence.PresentityListener;

/**
 * Implementers must provide every callback, even one that only handles contactChanged, because
 * this interface has no default methods. During the initial snapshot contactChanged summarises
 * many small changes. Clients that need detail handle the specific callbacks instead. Each
 * callback receives its own event type, so one method cannot serve several events.
 */
public interface PersonListener extends PresentityListener
{
    /**
     * This method is called when the person becomes online.
     */
    void turnedOnline(PersonEvent pe);

    /**
     * This method is called when the person becomes offline.
     */
    void turnedOffline(PersonEvent pe) ;

    /**
     * This method is called when a contact is added to the person's awareness list.
     */
    void contactAdded(ContactEvent ce);

    /**
     * This method is called when a contact is removed from the person's awareness list.
     */
    void contactRemoved(ContactRemovedEvent cre);

    /**
     * This method is called when this person's status changes
     */
    void statusChanged(ContactStatusEvent cse);

    /**
     * This method is called when a contact's location changes
     */
    void locationChanged(ContactLocationEvent cle);

    /**
     * This method is called when a contact's location is removed.
     */
    void locationRemoved(ContactLocationEvent cle);

    /**
     * This method is called when anything related to the Person changes. This is a convenient
     * method to wrap all changes changes which occur during the initial snapshot so we
     * don't continue receive so many microscopic changes. This callback is appropriate for
     * simple clients. Advanced clients should use appropriate specific callbacks
     */
   void contactChanged(ContactChangedEvent ccge);

    /**
     * This method is called when a capability is changed.
     */
    void capabilityChanged(ContactCapabilityEvent cce);

    /**
     * This method is called when a capability is removed.
     */
    void capabilityRemoved(ContactCapabilityEvent cce);

    /**
     * This method is called when a contact's attribute is added
     */
    void attributeChanged(PersonAttributeEvent pae);

    /**
     * This method is called when a contact's attribute is removed
     */
    void attributeRemoved(PersonAttributeEvent pae);

}
