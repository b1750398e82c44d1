package com.lotus.sametime.location;

import com.lotus.sametime.core.types.STUser;

import java.util.EventObject;

/** Stand-in for the community toolkit's location event. */
public class LocationEvent extends EventObject {
    private final STUser _user;
    private final Location _location;

    LocationEvent(LocationService source, STUser user, Location location) {
        super(source);
        _user = user;
        _location = location;
    }

    public STUser getSTUser() {
        return _user;
    }

    public Location getLocation() {
        return _location;
    }
}
