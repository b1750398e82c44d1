package com.lotus.sametime.location;

import com.lotus.sametime.community.CommunityServer;
import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.core.comparch.STCompApi;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STUser;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the community toolkit's location service: sets the user's own location on the
 * server and reports the locations of watched users.
 */
public class LocationService implements STCompApi {
    private final STSession _session;
    private final CommunityService _community;
    private final List<LocationServiceListener> _listeners = new CopyOnWriteArrayList<LocationServiceListener>();
    private final Set<String> _watched = new CopyOnWriteArraySet<String>();

    public LocationService(STSession session, CommunityService community) {
        _session = session;
        _community = community;
    }

    public void addLocationServiceListener(LocationServiceListener l) {
        _listeners.add(l);
    }

    public void removeLocationServiceListener(LocationServiceListener l) {
        _listeners.remove(l);
    }

    public void addWatchedUser(STUser user) {
        _watched.add(user.getId().getId());
        Location location = CommunityServer.getInstance().getLocation(user.getId().getId());
        if (_community.isLoggedIn() && location != null)
            userLocationChanged(user, location);
    }

    public void removeWatchedUser(STUser user) {
        _watched.remove(user.getId().getId());
    }

    /** Returns false when not logged in. */
    public boolean setMyLocation(Location location) {
        return CommunityServer.getInstance().setLocation(_community, location);
    }

    /** Returns false when not logged in. */
    public boolean removeMyLocation() {
        return CommunityServer.getInstance().setLocation(_community, null);
    }

    /** Called by the server when a user's location was set, or removed when location is null. */
    public void userLocationChanged(final STUser user, final Location location) {
        if (!_watched.contains(user.getId().getId()))
            return;
        _session.post(() -> {
            for (LocationServiceListener l : _listeners) {
                if (location != null)
                    l.locationChanged(new LocationEvent(this, user, location));
                else
                    l.locationRemoved(new LocationEvent(this, user, null));
            }
        });
    }
}
