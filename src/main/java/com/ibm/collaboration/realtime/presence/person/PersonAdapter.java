package com.ibm.collaboration.realtime.presence.person;

import com.ibm.collaboration.realtime.presence.SubscribeAdapter;

/**
 * Empty implementation of the interface PersonListener. This class is handy when
 * a developer needs only to handle a small subset of these events and doesn't want to have to
 * have empty bodies for the rest of them.
 */
public class PersonAdapter extends SubscribeAdapter implements PersonListener {

    /**
     * Triggered when this Person goes online.
     * @param event the event that contains necessary information.
     * 
     * @see PersonEvent
     */
    public void turnedOnline(PersonEvent event){
    }

    /**
     * Triggered when this Person goes offline.
     * @param event the event that contains necessary information.
     * 
     * @see PersonEvent
     */
    public void turnedOffline(PersonEvent event){
    }

    /**
     * Triggered when a contact is added.
     * 
     * @param event the event that contains necessary information.
     * 
     * @see ContactEvent
     */
    public void contactAdded(ContactEvent event){
    }

    /**
     * Triggered when a contact of this Person is removed.
     * @param event the event that contains necessary information.
     * 
     * @see ContactRemovedEvent
     */
    public void contactRemoved(ContactRemovedEvent event){
    }

    /**
     * Triggered when a contact information is changed.
     * @param event the event that contains necessary information.
     * 
     * @see ContactChangedEvent
     */
    public void contactChanged(ContactChangedEvent event){

    }

    /**
     * Triggered when the status of a contact of this Person changes.
     * @param event the event that contains necessary information.
     * 
     * @see ContactStatusEvent
     */
    public void statusChanged(ContactStatusEvent event){
    }


    /**
     * Triggered when a contact's location is changed.
     * @param event the event that contains necessary information.
     * 
     * @see ContactLocationEvent
     */
    public void locationChanged(ContactLocationEvent event){
    }

    /**
     * Triggered when a contact's location is removed.
     * @param event the event that contains necessary information.
     * 
     * @see ContactLocationEvent
     */
    public void locationRemoved(ContactLocationEvent event){
    }

    /**
     * Triggered when a contact's capability value is changed.
     * 
     * 
     * @param event the event that contains necessary information.
     * 
     * @see ContactCapabilityEvent
     */
    public void capabilityChanged(ContactCapabilityEvent event){

    }

    /**
     * Triggered when a contact's capability value is removed.
     * 
     * 
     * @param event the event that contains necessary information.
     * @see ContactCapabilityEvent
     */
    public void capabilityRemoved(ContactCapabilityEvent event){

    }
    
    /**
     * Triggered when the private attribute values for a Person is changed
     * @param event the event that contains necessary information.
     * 
     * @see PersonAttributeEvent
     */
    public void attributeChanged(PersonAttributeEvent event){
    }
    
    /**
     * Triggered when the private attribute values for a Person is removed.
     * @param event the event that contains necessary information.
     * 
     * @see PersonAttributeEvent
     */
    public void attributeRemoved(PersonAttributeEvent event){
    }

}
