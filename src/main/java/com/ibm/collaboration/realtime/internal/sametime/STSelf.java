/*
 * Keeps the signed-in user's state in the fields inherited from SelfImpl. STRtcSession calls
 * loggedIn after each sign-in to fill them from the toolkit user and apply the initial status and
 * location, and calls loggedOut when the session ends. Each change method first sends its request
 * to the community, location or capability component, and updates local state and notifies
 * listeners only when that call returns true. For location and capabilities a false return becomes
 * a failure event, while a refused status change is dropped silently. Static helpers convert
 * locations to and from the toolkit's property form.
 */
package com.ibm.collaboration.realtime.internal.sametime;

import com.ibm.collaboration.realtime.CapabilitiesList;
import com.ibm.collaboration.realtime.Location;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.SelfCapabilityEvent;
import com.ibm.collaboration.realtime.SelfLocationEvent;
import com.ibm.collaboration.realtime.SelfStatusEvent;
import com.ibm.collaboration.realtime.SigninInfo;
import com.ibm.collaboration.realtime.internal.SelfImpl;
import com.lotus.sametime.capability.CapabilityService;
import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STExtendedAttribute;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.location.LocationService;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The signed-in user of a Sametime session: sets its status, location and capabilities on the
 * community server and reports each change to the SelfListeners.
 */
public class STSelf extends SelfImpl {

	/** Cause of the failure events: the session is not signed in. */
	private static final int NOT_SIGNED_IN = 1;

	/**
	 * The three components are looked up by name from the same toolkit session that STRtcSession
	 * signs in; the community component is the one STRtcSession listens on.
	 */
	private final CommunityService _community;
	private final LocationService _locationService;
	private final CapabilityService _capabilityService;

	public STSelf(RtcSession session, STSession stSession) {
		super(session);
		_community = (CommunityService) stSession.getCompApi("com.lotus.sametime.community.STBase");
		_locationService = (LocationService) stSession.getCompApi("com.lotus.sametime.location.LocationComp");
		_capabilityService = (CapabilityService) stSession.getCompApi("com.lotus.sametime.capability.CapabilityComp");
	}

	void loggedIn(STUser me, SigninInfo info) {
		// Every field is reset from the toolkit user on each sign-in, so no status, key or
		// capability of an earlier session survives.
		_contactId = me.getId().getId();
		_displayName = me.getName();
		_key = STRtcSession.createPresentityKey(me);
		// Starts as active; an initial status replaces this only if the server accepts it in
		// changeStatus.
		_status = "active";
		_statusDescription = "";
		_capabilities = new CapabilitiesList();
		// A null or empty initial status keeps "active", and the initial description is used only
		// together with a status.
		if (info.getInitialStatus() != null && info.getInitialStatus().length() > 0) {
			changeStatus(info.getInitialStatus(), info.getInitialStatusDescription());
		}
		// The initial location goes through setLocation, so a refused one fires setLocationFailed
		// and leaves the location unchanged.
		if (info.getInitialLocation() != null) {
			setLocation(info.getInitialLocation());
		}
	}

	/**
	 * Only local state changes here and no listener is told; capabilities and the display name
	 * stay until the next loggedIn resets them.
	 */
	void loggedOut() {
		_status = "offline";
		_location = null;
	}

	public void changeStatus(String statusType, String statusDescription) {
		// The server call comes first. The local status and the event follow only when it returns
		// true; a false return changes nothing and raises no event.
		if (_community.setMyStatus(STRtcSession.stringToStatus(statusType, statusDescription))) {
			setStatus(statusType);
			setStatusDescription(statusDescription);
			myStatusChanged(new SelfStatusEvent(this, this, statusType, statusDescription));
		}
	}

	public void setLocation(Location location) {
		// The new location is stored before the call and put back if the call fails, so a failure
		// leaves the Self with its previous location.
		Location old = _location;
		_location = location;
		if (_locationService.setMyLocation(toSTLocation(location))) {
			myLocationChanged(new SelfLocationEvent(this, this));
		} else {
			// Any false return is reported as NOT_SIGNED_IN.
			setLocationFailed(NOT_SIGNED_IN);
			_location = old;
		}
	}

	public void removeLocation() {
		// Local state is cleared only after the service accepts the removal.
		if (_locationService.removeMyLocation()) {
			_location = null;
			myLocationRemoved(0);
		} else {
			myLocationRemoveFailed(NOT_SIGNED_IN);
		}
	}

	/**
	 * Publishes every capability of the list and withdraws those no longer in it. A key without a
	 * toolkit capability id fails with UNKNOWN_CAPABILITY.
	 */
	public void setCapabilities(CapabilitiesList capList) {
		// First pass: withdraw each current capability that is missing from the new list. For
		// example, with {CAMERA, VOIP} now and {VOIP, RICH_TEXT} requested, CAMERA is removed
		// here.
		for (Iterator i = getCapabilities().getKeys().iterator(); i.hasNext();) {
			String name = (String) i.next();
			if (!capList.exists(name)) {
				if (_capabilityService.removeMyCapability(STRtcSession.capabilityKeyToInt(name))) {
					myCapabilityRemoved(name);
				} else {
					removeCapabilityFailed(name, SelfCapabilityEvent.CAPABILITIES_SERVICE_UNAVAILABLE);
				}
			}
		}
		// Second pass: send every capability of the new list, unchanged ones too, so in the
		// example both VOIP and RICH_TEXT are set. Each value is sent as bytes in the platform's
		// default charset.
		for (Iterator i = capList.getKeys().iterator(); i.hasNext();) {
			String name = (String) i.next();
			String value = capList.getCapabilityByKey(name);
			int id = STRtcSession.capabilityKeyToInt(name);
			if (id < 0) {
				setCapabilityFailed(name, value, SelfCapabilityEvent.UNKNOWN_CAPABILITY);
			} else if (_capabilityService.setMyCapability(id, value.getBytes())) {
				myCapabilityChanged(name, value);
			} else {
				setCapabilityFailed(name, value, SelfCapabilityEvent.CAPABILITIES_SERVICE_UNAVAILABLE);
			}
		}
	}

	public static String attributeValueToString(STExtendedAttribute attribute) {
		return attribute.getString();
	}

	/**
	 * Builds the toolkit location from named properties. Null fields are left out by put, callMe
	 * is always written as "true" or "false", and each custom attribute is stored under "custom."
	 * plus its key.
	 */
	static com.lotus.sametime.location.Location toSTLocation(Location l) {
		Properties p = new Properties();
		put(p, "country", l.getCountryName());
		put(p, "state", l.getState());
		put(p, "city", l.getCity());
		put(p, "postalCode", l.getPostalCode());
		put(p, "phone", l.getPhoneNumber());
		put(p, "name", l.getUserDefinedLocationName());
		put(p, "timeZone", l.getTimeZoneId());
		put(p, "actualTimeZone", l.getActualTimeZoneId());
		put(p, "callMe", String.valueOf(l.getCallMe()));
		if (l.getCustomAttributes() != null) {
			for (Map.Entry e : l.getCustomAttributes().entrySet()) {
				put(p, "custom." + e.getKey(), (String) e.getValue());
			}
		}
		return new com.lotus.sametime.location.Location(p);
	}

	/**
	 * Reverses toSTLocation, except that a field missing from the properties comes back as an
	 * empty string rather than null, and a missing callMe comes back as false.
	 */
	static Location fromSTLocation(com.lotus.sametime.location.Location stLocation) {
		Properties p = stLocation.getFields();
		Location l = new Location();
		l.setCountryName(p.getProperty("country", ""));
		l.setState(p.getProperty("state", ""));
		l.setCity(p.getProperty("city", ""));
		l.setPostalCode(p.getProperty("postalCode", ""));
		l.setPhoneNumber(p.getProperty("phone", ""));
		l.setUserDefinedLocationName(p.getProperty("name", ""));
		l.setTimeZoneId(p.getProperty("timeZone", ""));
		l.setActualTimeZoneId(p.getProperty("actualTimeZone", ""));
		l.setCallMe(Boolean.parseBoolean(p.getProperty("callMe")));
		// Custom keys lose their seven-character "custom." prefix, so "custom.floor" becomes the
		// attribute "floor".
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("custom.")) {
				l.setCustomLocationAttribute(key.substring(7), p.getProperty(key));
			}
		}
		return l;
	}

	private static void put(Properties p, String key, String value) {
		// Properties is a Hashtable, which throws NullPointerException on a null value, so null
		// fields are skipped instead.
		if (value != null) {
			p.setProperty(key, value);
		}
	}
}
