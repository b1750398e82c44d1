/*
 * Declares the Sametime-specific callbacks a presence listener gets on top of
 * PresenceServicePresentityListener. These cover a watched user's status changes, location updates
 * and removals, group clearing, and capability and attribute changes. The capability and attribute
 * changes are addressed by PresentityKey together with a capability-type string.
 */
package com.ibm.collaboration.realtime.internal.sametime;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.presence.PresenceServicePresentityListener;
import com.lotus.sametime.awareness.STWatchedUser;
import com.lotus.sametime.location.Location;

import java.util.Hashtable;

public interface STPresenceServiceListener extends PresenceServicePresentityListener {
	
	public abstract void userStatusChanged(STWatchedUser theUser);

        public abstract void locationChanged(Location location);

        public abstract void locationRemoved(Location location);

        public abstract void groupCleared(STWatchedUser member);
	  
	  /**
	   * The value is a raw Hashtable, so its key and value types are not checked.
	   * STPersonGroupDocument passes it on unchanged to the person document.
	   */
	  public abstract void contactsCapabilityChanged(String attributeName, Hashtable attributeValue, PresentityKey presentity, String capabilityType);
	  
	  public abstract void userCapabilityChanged(String capability, String product_id, PresentityKey presentity, String capabilityType);
	  
	  public abstract void userCapabilityRemoved(String capability, PresentityKey presentity, String capabilityType);
	  
	  public abstract void userAttributeChanged(int attr_code, String attr_val, PresentityKey presentity, String capabilityType);
	  
	  public abstract void userAttributeRemoved(int attr_code, PresentityKey presentity, String capabilityType);
}
