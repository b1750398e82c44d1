package com.lotus.sametime.awareness;

import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.community.LoginEvent;
import com.lotus.sametime.community.LoginListener;
import com.lotus.sametime.core.comparch.STCompApi;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STExtendedAttribute;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the community toolkit's awareness service: makes watch lists and passes the
 * server's status and attribute changes on to them. The attribute filter limits what a watched
 * server reports; users report all their attributes.
 */
public class AwarenessService implements STCompApi, LoginListener {
    final STSession _session;
    final CommunityService _community;
    final Set<Integer> _attrFilter = new CopyOnWriteArraySet<Integer>();
    private final List<AwarenessServiceListener> _listeners = new CopyOnWriteArrayList<AwarenessServiceListener>();
    private final List<WatchList> _watchLists = new CopyOnWriteArrayList<WatchList>();

    public AwarenessService(STSession session, CommunityService community) {
        _session = session;
        _community = community;
        community.addLoginListener(this);
    }

    public void addAwarenessServiceListener(AwarenessServiceListener l) {
        _listeners.add(l);
    }

    public void removeAwarenessServiceListener(AwarenessServiceListener l) {
        _listeners.remove(l);
    }

    public WatchList createWatchList() {
        WatchList list = new WatchList(this);
        _watchLists.add(list);
        return list;
    }

    public void addToAttrFilter(int[] keys) {
        for (int key : keys)
            _attrFilter.add(key);
    }

    /** Called by the server when a user's status changed. */
    public void userStatusChanged(String userId) {
        for (WatchList list : _watchLists)
            list.userChanged(userId, null, 0);
    }

    /** Called by the server when a user's attribute was set, or removed when attribute is null. */
    public void userAttributeChanged(String userId, STExtendedAttribute attribute, int removedKey) {
        for (WatchList list : _watchLists)
            list.userChanged(userId, attribute, attribute == null ? removedKey : 0);
    }

    public void loggedIn(LoginEvent event) {
        for (AwarenessServiceListener l : _listeners)
            l.serviceAvailable(new AwarenessServiceEvent(this));
        for (WatchList list : _watchLists)
            list.sendAll();
    }

    public void loggedOut(LoginEvent event) {
        for (AwarenessServiceListener l : _listeners)
            l.serviceUnavailable(new AwarenessServiceEvent(this));
    }
}
