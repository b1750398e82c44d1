package com.lotus.sametime.awareness;

import com.lotus.sametime.community.CommunityServer;
import com.lotus.sametime.core.types.STExtendedAttribute;
import com.lotus.sametime.core.types.STGroup;
import com.lotus.sametime.core.types.STObject;
import com.lotus.sametime.core.types.STServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the community toolkit's watch list: users, public groups and the server whose
 * status and attributes are reported to its listeners, first as they stand when added (or at
 * login), then as they change.
 */
public class WatchList {
    private final AwarenessService _service;
    private final List<StatusListener> _statusListeners = new CopyOnWriteArrayList<StatusListener>();
    private final List<AttributeListener> _attrListeners = new CopyOnWriteArrayList<AttributeListener>();
    private final List<STObject> _items = new CopyOnWriteArrayList<STObject>();

    WatchList(AwarenessService service) {
        _service = service;
    }

    public void addStatusListener(StatusListener l) {
        _statusListeners.add(l);
    }

    public void removeStatusListener(StatusListener l) {
        _statusListeners.remove(l);
    }

    public void addAttrListener(AttributeListener l) {
        _attrListeners.add(l);
    }

    public void removeAttrListener(AttributeListener l) {
        _attrListeners.remove(l);
    }

    public void addItem(STObject item) {
        if (item == null || find(item) != null)
            return;
        _items.add(item);
        if (_service._community.isLoggedIn())
            send(item);
    }

    public void addItems(STObject[] items) {
        for (STObject item : items)
            addItem(item);
    }

    public void removeItem(STObject item) {
        if (item != null)
            _items.remove(find(item));
    }

    public void removeItems(STObject[] items) {
        for (STObject item : items)
            removeItem(item);
    }

    public void reset() {
        _items.clear();
    }

    private STObject find(STObject item) {
        for (STObject o : _items)
            if (o.getClass() == item.getClass() && o.getId().getId().equals(item.getId().getId()))
                return o;
        return null;
    }

    void sendAll() {
        for (STObject item : _items)
            send(item);
    }

    private void send(STObject item) {
        CommunityServer server = CommunityServer.getInstance();
        if (item instanceof STServer) {
            List<STExtendedAttribute> attrs = new ArrayList<STExtendedAttribute>();
            for (STExtendedAttribute a : server.getServerAttributes())
                if (_service._attrFilter.contains(a.getKey()))
                    attrs.add(a);
            if (!attrs.isEmpty())
                postAttributes((STServer) item, attrs.toArray(new STExtendedAttribute[0]), 0);
            return;
        }
        STGroup group = item instanceof STGroup ? (STGroup) item : null;
        List<String> ids = group != null ? server.getMembers(group.getId().getId()) : List.of(item.getId().getId());
        List<STWatchedUser> users = new ArrayList<STWatchedUser>();
        for (String id : ids) {
            STWatchedUser user = server.getWatchedUser(id, group);
            if (user != null)
                users.add(user);
        }
        postStatus(users.toArray(new STWatchedUser[0]), group);
        for (STWatchedUser user : users) {
            STExtendedAttribute[] attrs = server.getAttributes(user.getId().getId());
            if (attrs.length > 0)
                postAttributes(user, attrs, 0);
        }
    }

    /** A user changed: its status when attribute and removedKey are unset, else that attribute. */
    void userChanged(String userId, STExtendedAttribute attribute, int removedKey) {
        CommunityServer server = CommunityServer.getInstance();
        for (STObject item : _items) {
            STGroup group = null;
            if (item instanceof STGroup && server.getMembers(item.getId().getId()).contains(userId))
                group = (STGroup) item;
            else if (item instanceof STServer || item instanceof STGroup || !item.getId().getId().equals(userId))
                continue;
            STWatchedUser user = server.getWatchedUser(userId, group);
            if (attribute != null)
                postAttributes(user, new STExtendedAttribute[] { attribute }, 0);
            else if (removedKey != 0)
                postAttributes(user, null, removedKey);
            else
                postStatus(new STWatchedUser[] { user }, group);
        }
    }

    private void postStatus(final STWatchedUser[] users, final STGroup group) {
        _service._session.post(() -> {
            for (StatusListener l : _statusListeners)
                l.userStatusChanged(new StatusEvent(this, users, group));
        });
    }

    private void postAttributes(final STWatchedObject watched, final STExtendedAttribute[] attrs, final int removedKey) {
        _service._session.post(() -> {
            for (AttributeListener l : _attrListeners) {
                if (attrs != null)
                    l.attrChanged(new AttributeEvent(this, watched, attrs, 0));
                else
                    l.attrRemoved(new AttributeEvent(this, watched, null, removedKey));
            }
        });
    }
}
