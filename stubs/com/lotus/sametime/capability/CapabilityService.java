/*
 * Unlike the toolkit's service, which exchanges capabilities with a remote server, this stub reads
 * and writes them in the in-process CommunityServer. Group members come from that server's
 * settings file. A subscription reports a value at once only when one is set. Each event is posted
 * only while this session is logged in, and only for users that server knows.
 */
package com.lotus.sametime.capability;

import com.lotus.sametime.awareness.STWatchedUser;
import com.lotus.sametime.community.CommunityServer;
import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.core.comparch.STCompApi;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STGroup;
import com.lotus.sametime.core.types.STUser;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the community toolkit's capability service: sets the user's own capabilities on
 * the server and reports the subscribed capabilities of users and of public groups' members.
 */
public class CapabilityService implements STCompApi {
    private final STSession _session;
    private final CommunityService _community;
    private final List<CapabilitiesServiceListener> _listeners = new CopyOnWriteArrayList<CapabilitiesServiceListener>();
    private final Map<String, Set<Integer>> _users = new ConcurrentHashMap<String, Set<Integer>>();
    private final Map<String, STGroup> _groups = new ConcurrentHashMap<String, STGroup>();
    private final Map<String, Set<Integer>> _groupIds = new ConcurrentHashMap<String, Set<Integer>>();

    public CapabilityService(STSession session, CommunityService community) {
        _session = session;
        _community = community;
    }

    public void addCapabilitiesServiceListener(CapabilitiesServiceListener l) {
        _listeners.add(l);
    }

    public void removeCapabilitiesServiceListener(CapabilitiesServiceListener l) {
        _listeners.remove(l);
    }

    public void subscribeToUserCapability(STUser user, Integer id) {
        String userId = user.getId().getId();
        _users.computeIfAbsent(userId, k -> new CopyOnWriteArraySet<Integer>()).add(id);
        send(userId, null, id, false);
    }

    public void subscribeToGroupCapability(STGroup group, Integer id) {
        String groupId = group.getId().getId();
        _groups.put(groupId, group);
        _groupIds.computeIfAbsent(groupId, k -> new CopyOnWriteArraySet<Integer>()).add(id);
        for (String member : CommunityServer.getInstance().getMembers(groupId))
            send(member, group, id, false);
    }

    public void unSubscribeFromUser(STUser user) {
        _users.remove(user.getId().getId());
    }

    public void unSubscribeFromGroup(STGroup group) {
        _groupIds.remove(group.getId().getId());
    }

    /** Returns false when not logged in. */
    public boolean setMyCapability(int id, byte[] value) {
        return CommunityServer.getInstance().setCapability(_community, id, value);
    }

    /** Returns false when not logged in. */
    public boolean removeMyCapability(int id) {
        return CommunityServer.getInstance().setCapability(_community, id, null);
    }

    /** Called by the server when a user's capability was set or removed. */
    public void userCapabilityChanged(String userId, int id) {
        Set<Integer> ids = _users.get(userId);
        if (ids != null && ids.contains(id))
            send(userId, null, id, true);
        for (Map.Entry<String, Set<Integer>> e : _groupIds.entrySet())
            if (e.getValue().contains(id) && CommunityServer.getInstance().getMembers(e.getKey()).contains(userId))
                send(userId, _groups.get(e.getKey()), id, true);
    }

    private void send(String userId, STGroup group, final int id, boolean removals) {
        CommunityServer server = CommunityServer.getInstance();
        final STWatchedUser user = server.getWatchedUser(userId, group);
        final byte[] value = server.getCapability(userId, id);
        if (user == null || !_community.isLoggedIn() || (value == null && !removals))
            return;
        _session.post(() -> {
            for (CapabilitiesServiceListener l : _listeners) {
                if (value != null)
                    l.capabilityChanged(new CapabilityEvent(this, id, user, value));
                else
                    l.capabilityRemoved(new CapabilityEvent(this, id, user, null));
            }
        });
    }
}
