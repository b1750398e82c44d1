/*
 * Callbacks a group document sends to its listeners, each naming the member as a Person.
 * Contact-level events carry the contact id and the changed value, except contactRemoved, which
 * carries the whole PersonContact. groupSnapshotReceived gets one member array that is shared by
 * all listeners.
 */
package com.ibm.collaboration.realtime.internal.presence.group;

import com.ibm.collaboration.realtime.Location;
import com.ibm.collaboration.realtime.presence.DocumentSubscribeListener;
import com.ibm.collaboration.realtime.presence.person.Person;
import com.ibm.collaboration.realtime.presence.person.PersonContact;

public interface PersonGroupDocumentListener extends DocumentSubscribeListener {

    void turnedOnline(Person p);
    void turnedOffline(Person p);
    void groupSnapshotReceived(Person[] members);

    void contactAdded     (Person p, String contact);
    void contactRemoved   (Person p, PersonContact contact);
    void statusChanged    (Person p, String contact, String status, String statusDescription);
    void locationChanged  (Person p, String contact, Location loc);
    void locationRemoved  (Person p, String contact, Location loc);
    void capabilityChanged(Person p, String contact, String capabilityType, String capability);
    void capabilityRemoved(Person p, String contact, String capabilityType);
    void contactChanged   (Person p, String contact);
    void attributeChanged(Person p, int attrId, String value);
    void attributeRemoved(Person p, int attrId);
}
