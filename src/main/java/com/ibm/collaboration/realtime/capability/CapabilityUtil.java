/*
 * Keeps one process-wide list of capabilities and mirrors each change onto the user's own
 * presence. Registering replaces any entry with the same id and community and then sets the value;
 * unregistering removes the entry and then clears the value. The list is guarded by its own
 * monitor, and publishing runs after that lock is released. Only communities signed in at the time
 * of the call are updated.
 */
package com.ibm.collaboration.realtime.capability;

import com.ibm.collaboration.realtime.CapabilitiesList;
import com.ibm.collaboration.realtime.NullValueException;
import com.ibm.collaboration.realtime.Self;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The capabilities the plug-ins register. Each is published to the own presence of every signed-in
 * community, or of the one community it was registered for.
 */
public class CapabilityUtil {

	/**
	 * An entry with a null community id applies to every community.
	 */
	private static final List<Capability> capabilities = new ArrayList<Capability>();

	public static void registerCapability(String id, String value, String pluginId) {
		registerCapability(id, value, pluginId, null);
	}

	public static void registerCapability(String id, String value, String pluginId, String communityId) {
		synchronized (capabilities) {
			remove(id, communityId);
			capabilities.add(new Capability(id, value, pluginId, communityId));
		}
		publish(id, value, communityId);
	}

	public static void unregisterCapability(String id, String communityId) {
		synchronized (capabilities) {
			remove(id, communityId);
		}
		publish(id, null, communityId);
	}

	public static List<Capability> getCapabilities() {
		synchronized (capabilities) {
			// Returns a new list, so callers can iterate without holding the lock and without
			// seeing later changes.
			return new ArrayList<Capability>(capabilities);
		}
	}

	private static void remove(String id, String communityId) {
		for (Iterator<Capability> i = capabilities.iterator(); i.hasNext();) {
			Capability capability = i.next();
			if (capability.getId().equals(id)
					&& (communityId == null ? capability.getCommunityId() == null : communityId.equals(capability.getCommunityId()))) {
				i.remove();
			}
		}
	}

	/** Sets (or, with a null value, removes) the capability on the own presence of the communities. */
	private static void publish(String id, String value, String communityId) {
		for (Object o : CommunityUtil.getAllCommunities()) {
			CommunityInternal community = (CommunityInternal) o;
			if (community.isLoggedIn() && (communityId == null || communityId.equals(community.getId()))) {
				Self self = community.getRtcSession().getSelf();
				// Builds a new list from the current capabilities, changes only this id and sets
				// the whole list back, so other capabilities stay on the presence.
				CapabilitiesList list = new CapabilitiesList(self.getCapabilities());
				if (value == null) {
					list.remove(id);
				} else {
					try {
						list.put(id, value);
					} catch (NullValueException e) {
						// a value is always given here
					}
				}
				self.setCapabilities(list);
			}
		}
	}
}
