/*
 * Wraps one Location and derives the name shown for it.
 */
package com.ibm.collaboration.realtime.locationawareness;

import com.ibm.collaboration.realtime.Location;

/**
 * A place the user can be at, by the name the user gave it (else its city).
 */
public class LocationDescriptor {

	private final Location _location;

	public LocationDescriptor(Location location) {
		_location = location;
	}

	public String getDisplayName() {
		String name = _location.getUserDefinedLocationName();
		// A null or empty user-defined name falls back to the city, which may itself be null or
		// empty.
		return name != null && name.length() > 0 ? name : _location.getCity();
	}
}
