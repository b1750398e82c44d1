/*
 * Callbacks a PersonDocument sends about its own changes. Each one carries the person's
 * PresentityKey, so one listener can serve many documents, as PersonGroupDocument does by looking
 * each key up in its table. Contact events pass the whole PersonContact; attribute events pass a
 * numeric id and a value.
 */
package com.ibm.collaboration.realtime.internal.presence.person;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.presence.DocumentSubscribeListener;
import com.ibm.collaboration.realtime.presence.person.PersonContact;

public interface PersonDocumentListener extends DocumentSubscribeListener
{

    /*===============[ PUBLIC INSTANCE METHODS ]===================================================*/
    
    void turnedOnline(PresentityKey key);
    void turnedOffline(PresentityKey key);
    void contactAdded(PresentityKey k, PersonContact contact);
    void contactRemoved(PresentityKey k, PersonContact contact);
    void statusChanged(PresentityKey k, PersonContact contact);
    void locationChanged(PresentityKey k, PersonContact contact);
    void locationRemoved(PresentityKey k, PersonContact contact);
    void capabilityChanged(PresentityKey k, PersonContact contact, String cap, String val);
    void capabilityRemoved(PresentityKey k, PersonContact contact, String cap);
    void contactChanged(PresentityKey key, PersonContact contact);
    void attributeChanged(PresentityKey key, int attrId, String value);
    void attributeRemoved(PresentityKey key, int attrId);

}
