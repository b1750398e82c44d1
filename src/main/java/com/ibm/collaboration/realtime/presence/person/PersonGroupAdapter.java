package com.ibm.collaboration.realtime.presence.person;

/**
 * Empty implementation of the interface PersonGroupListener. This class is handy when
 * a developer needs only to handle a small subset of these events and doesn't want to have to
 * have empty bodies for the rest of them. It extends PersonAdapter.
 */
public class PersonGroupAdapter extends PersonAdapter implements PersonGroupListener {

    /**
     * Triggered when a group snapshot is received.
     * 
     * @param event the event that contains all the information.
     * 
     * @see PersonGroupEvent
     */
    public void groupSnapshotReceived(PersonGroupEvent event){ 
    }
}
