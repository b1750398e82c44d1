/*
 * Connects the Sametime toolkit's awareness, location and capability services to the presence
 * service base class. On request it subscribes single users, public groups, named sets and the
 * server, and it turns toolkit callbacks into calls on the listeners held in _presentityListeners
 * and _groupListeners. The constructor fetches each toolkit component from the session, registers
 * this object with each one, and creates a default watch list for single users and groups; each
 * named set gets its own watch list in _setWatchList. Status events for group members are batched
 * per group, and _groupSnapshotSent decides whether a batch goes out as a snapshot or as a change,
 * so a group must pass through initGroupSubscription before its first status event is handled.
 * Capability subscriptions are tracked by id in two sets, so repeated subscribes are skipped and
 * unsubscribes are checked against earlier subscribes.
 */
package com.ibm.collaboration.realtime.internal.sametime;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.internal.presence.PresenceServiceImpl;
import com.lotus.sametime.awareness.AttributeEvent;
import com.lotus.sametime.awareness.AttributeListener;
import com.lotus.sametime.awareness.AwarenessService;
import com.lotus.sametime.awareness.AwarenessServiceEvent;
import com.lotus.sametime.awareness.AwarenessServiceListener;
import com.lotus.sametime.awareness.STWatchedObject;
import com.lotus.sametime.awareness.STWatchedUser;
import com.lotus.sametime.awareness.StatusEvent;
import com.lotus.sametime.awareness.StatusListener;
import com.lotus.sametime.awareness.WatchList;
import com.lotus.sametime.capability.CapabilitiesServiceListener;
import com.lotus.sametime.capability.Capability;
import com.lotus.sametime.capability.CapabilityEvent;
import com.lotus.sametime.capability.CapabilityService;
import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STExtendedAttribute;
import com.lotus.sametime.core.types.STGroup;
import com.lotus.sametime.core.types.STId;
import com.lotus.sametime.core.types.STObject;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.location.LocationEvent;
import com.lotus.sametime.location.LocationService;
import com.lotus.sametime.location.LocationServiceListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registered as listener on the awareness service, the default and per-set watch lists, and the
 * location and capability services. Most callbacks below look up a target listener by the user's
 * presentity key or, for public group members, by the group id.
 */
public class STPresenceService extends PresenceServiceImpl implements AwarenessServiceListener,
        StatusListener,
        AttributeListener,
        LocationServiceListener,
        CapabilitiesServiceListener
{
    /**
     * Toolkit session passed in by the caller; every service field below is fetched from it by
     * component name.
     */
    protected STSession _session;
    protected AwarenessService _awarenessService;
    
    protected CommunityService _commService;
    protected LocationService _locationService;
    protected CapabilityService _capabilityService;
    
    protected WatchList _defaultWatchList;
    
    /**
     * Maps each group's PresentityKey to a Boolean that records whether its first status batch,
     * the snapshot, has been delivered; FALSE means the next batch goes out as
     * groupSnapshotReceived.
     */
    private Hashtable _groupSnapshotSent = new Hashtable();
    /**
     * Entries are added by subscribeSet and removed by unsubscribeSet, which also resets the list.
     */
    private Hashtable _setWatchList = new Hashtable(); // watchList
                                                       
    // objects per set
    
    private ServerWatcher _serverWatcher;
    
    /**
     * User id strings with a live capability subscription, consulted so each user is subscribed
     * only once and so unsubscribes can be checked.
     */
    private HashSet _capabilitiesSubscribedUsers = new HashSet();
    /**
     * Group id strings with a live capability subscription, kept like the user set but emptied
     * through cleanupGroupSubscription.
     */
    private HashSet _capabilitiesSubscribedGroups = new HashSet();
    
    private static final Logger _logger = Logger.getLogger(STPresenceService.class.getName());
    /**
     * Separate logger for the verbose status and capability dumps, enabled at FINE independently
     * of _logger.
     */
    private Logger capLogger = Logger.getLogger("STPresenceService.caps");
    /**
     * Separates the entries of the multi-line debug dumps.
     */
    private final String lineSeparator = System.getProperty("line.separator");
    
    /**
     * Each service is fetched and registered before the default watch list is created, so the
     * list's status and attribute callbacks reach this object from the first item added.
     */
    public STPresenceService(STSession session, RtcSession rtcSession)
    {
        
        super(rtcSession);
        
        _session = session;
        
        _awarenessService = (AwarenessService) _session
                .getCompApi("com.lotus.sametime.awareness.AwarenessComp");
        _awarenessService.addAwarenessServiceListener(this);
        
        _locationService = (LocationService) _session
                .getCompApi("com.lotus.sametime.location.LocationComp");
        _locationService.addLocationServiceListener(this);
        
        _capabilityService = (CapabilityService) _session
                .getCompApi("com.lotus.sametime.capability.CapabilityComp");
        _capabilityService.addCapabilitiesServiceListener(this);
        
        // The default list serves subscribe and subscribeOnGroup; subscribeSet creates separate
        // lists registered with the same two listeners.
        _defaultWatchList = _awarenessService.createWatchList();
        _defaultWatchList.addStatusListener(this);
        _defaultWatchList.addAttrListener(this);
        
        _commService = (CommunityService) session.getCompApi("com.lotus.sametime.community.STBase");
        
    }
    
    /**
     * After the base class handling, every known group is marked as not yet snapshotted, so the
     * first status batch after the service returns reaches the group listener as a fresh snapshot
     * rather than as a change. The keys stay in the table; only their flags are reset.
     */
    @Override
    public synchronized void serviceDown()
    {
        super.serviceDown();
        
        Enumeration enumeration = _groupSnapshotSent.keys();
        while (enumeration.hasMoreElements())
        {
            PresentityKey key = (PresentityKey) enumeration.nextElement();
            _groupSnapshotSent.put(key, Boolean.FALSE);
        }
    }
    
    // From AwarenessServiceListener
    public void serviceAvailable(AwarenessServiceEvent event)
    {
        // A server watch asked for before sign-in starts now.
        if (_serverWatcher != null && !_serverWatcher.isSubscribed())
            _serverWatcher.subscribe();
    }
    
    // From AwarenessServiceListener
    public void serviceUnavailable(AwarenessServiceEvent event)
    {
        // Sends the awareness outage through serviceDown so the group snapshot flags are reset.
        serviceDown();
    }
    
    // From StatusListener
    public void groupCleared(StatusEvent event)
    {
        // Only logs entry; no listener is told that a group was cleared.
        _logger.entering(STPresenceService.class.getName(), "groupCleared");
        
        if (event.getGroup() != null) { }
    }
    
    /**
     * Builds one FINE record listing each watched user's id, public group if any, and status type.
     * Any exception while reading the event is logged at FINE and not rethrown, so a failing dump
     * does not reach userStatusChanged.
     */
    private void debugUserStatusChanged(StatusEvent event)
    {
        // Logs every STWatchedUser contained in the status event
        
        if (null == event)
            return;
        
        try
        {
            StringBuffer buffer = new StringBuffer();
            STWatchedUser[] users = event.getWatchedUsers();
            // An event with no users produces no record.
            if (users.length < 1)
                return;
            
            int count = users.length;
            
            buffer.append("Got StatusEvent containing [" + count + "] STWatchedUsers");
            for (int i = 0; i < count; i++)
            {
                buffer.append(lineSeparator);
                STWatchedUser user = users[i];
                
                String userid = user.getId().getId();
                STGroup group = users[i].getGroup();
                if (null == group)
                {
                    buffer.append(" " + (i + 1) + ") StatusEvent for userid [" + userid
                            + "] status type [" + user.getStatus().getStatusType() + "]");
                }
                else
                    buffer.append(" " + (i + 1) + ") StatusEvent for public group ["
                            + group.getId() + "] userid [" + userid + "] status type ["
                            + user.getStatus().getStatusType() + "]");
            }
            
            capLogger.fine(buffer.toString());
        }
        catch (Exception e)
        {
            capLogger.log(Level.FINE, "Unexpected exception debugging userStatusChanged StatusEvent", e);
        }
    }
    
    // From StatusListener
    public void userStatusChanged(StatusEvent event)
    {
        // The user count is computed only when FINER entry logging is on.
        if (_logger.isLoggable(Level.FINER))
        {
            Object parms[] = { new Integer(event.getWatchedUsers().length) };
            _logger.entering(STPresenceService.class.getName(), "userStatusChanged", parms);
        }
        
        if (capLogger.isLoggable(Level.FINE))
            debugUserStatusChanged(event);
        
        STWatchedUser[] users = event.getWatchedUsers();
        if (users.length < 1)
            return;
        
        int count = users.length;
        
        // Consolidate the STWatchedUsers by group so that each group gets
        // a single batched notification.
        
        ArrayList groupIdList = new ArrayList();
        // hash maps a group id string to its member list, and groupIdList records group ids in
        // order of first appearance so batches go out in that order. Example: users A(g1), B(no
        // group), C(g1), D(g2) give B delivered at once, then g1 with [A, C] and g2 with [D].
        Hashtable hash = new Hashtable(1);
                                           
        for (int i = 0; i < count; i++)
        {
            
            STWatchedUser user = users[i];
            STGroup group = users[i].getGroup();
            
            if (group != null)
            {
                
                String groupId = group.getId().getId();
                ArrayList list = (ArrayList) hash.get(groupId);
                if (list == null)
                {
                    // Sized to the whole event, the largest that any one group's batch can be.
                    list = new ArrayList(count);
                    hash.put(groupId, list);
                    groupIdList.add(groupId);
                }
                
                list.add(user);
                
            }
            else
            {
                // Ungrouped users are delivered one at a time to the listener for their own key,
                // before any group batch; a user with no listener is dropped without logging.
                PresentityKey key = STRtcSession.createPresentityKey(user);
                
                STPresenceServiceListener listener = (STPresenceServiceListener) _presentityListeners
                        .get(key);
                if (listener != null)
                    listener.userStatusChanged(user);
            }
        }
        
        sendGroupNotification(groupIdList, hash);
    }
    
    /**
     * Walks the group ids in order, turns each group's collected members into an array and hands
     * it to that group's listener. The first batch since subscription or since serviceDown goes
     * out as groupSnapshotReceived and flips the flag to TRUE; every later batch goes out as
     * groupUsersStatusChanged.
     */
    private void sendGroupNotification(ArrayList groupIds, Hashtable hash)
    {
        String groupId = "";
        STWatchedUser[] users = null;
        ArrayList usersList = null;
        STPersonGroupServiceListener listener = null;
        Boolean isSnapshotSent = Boolean.FALSE;
        for (Iterator i = groupIds.iterator(); i.hasNext();)
        {
            groupId = (String) i.next();
            usersList = (ArrayList) hash.get(groupId);
            users = new STWatchedUser[usersList.size()];
            usersList.toArray(users);
            
            listener = 
                (STPersonGroupServiceListener) _groupListeners.get(new PresentityKey(groupId));
            // A group without a listener is skipped; the remaining groups in groupIds are still
            // delivered.
            if (listener == null)
            {
                _logger
                        .logp(Level.SEVERE, STPresenceService.class.getName(),
                                "sendGroupNotification", "ERROR, listener is empty");
                continue;
            }
            isSnapshotSent = ((Boolean) _groupSnapshotSent.get(new PresentityKey(groupId)));
            // The flag is expected to exist because subscribeOnGroup and subscribeSet create it
            // before the group is watched; the assert is checked only when assertions are enabled.
            assert (isSnapshotSent != null);
            if (!isSnapshotSent.booleanValue())
            {
                // The flag is set before the listener is called, so a batch raised from inside
                // that call is treated as a change, not as a second snapshot.
                _groupSnapshotSent.put(new PresentityKey(groupId), Boolean.TRUE);
                listener.groupSnapshotReceived(users);
            }
            else
            {
                listener.groupUsersStatusChanged(users);
            }
        }
    }
    
    /**
     * Subscribes the user to every capability id, once per user id. Because the method is
     * synchronized, the contains check and the later add act as one step against concurrent
     * callers.
     */
    private synchronized void subscribeOnCapabilities(STUser stUser)
    {
        if (_logger.isLoggable(Level.FINER))
        {
            String userid = stUser.getId().getId();
            Object parms[] = { userid };
            _logger.entering(STPresenceService.class.getName(), "subscribeOnCapabilities", parms);
        }
        
        // If we are already subscribed, nothing to do
        if (_capabilitiesSubscribedUsers.contains(stUser.getId().getId()))
        {
            if (capLogger.isLoggable(Level.FINE))
            {
                String userid = stUser.getId().getId();
                capLogger.fine("Already subscribed to caps for STUser [" + userid + "]");
            }
            return;
        }
        
        if (capLogger.isLoggable(Level.FINE))
        {
            String userid = stUser.getId().getId();
            capLogger.fine("Subscribing to caps for STUser [" + userid + "]");
        }
        
        // The same capability id list from STRtcSession is used for both users and groups.
        Integer[] capIds = STRtcSession.getCapabilityIds();
        for (int i = 0; i < capIds.length; i++)
        {
            _capabilityService.subscribeToUserCapability(stUser, capIds[i]);
        }
        
        // Recorded only after all subscribe calls, so an exception from the capability service
        // leaves the user unrecorded and a later call tries again.
        _capabilitiesSubscribedUsers.add(stUser.getId().getId());
    }
    
    /**
     * Precondition: the user id must be in _capabilitiesSubscribedUsers, or AssertionError is
     * thrown before the capability service is touched. The method makes one unSubscribeFromUser
     * call for the user, not one per capability id.
     */
    private synchronized void unsubscribeOnCapabilities(STUser stUser)
    {
        if (_logger.isLoggable(Level.FINER))
        {
            String userid = stUser.getId().getId();
            Object parms[] = { userid };
            _logger.entering(STPresenceService.class.getName(), "unsubscribeOnCapabilities", parms);
        }
        
        String userid = stUser.getId().getId();
        if (false == _capabilitiesSubscribedUsers.contains(userid))
        {
            throw new AssertionError("We should be subscribed");
        }
        
        _capabilityService.unSubscribeFromUser(stUser);
        _capabilitiesSubscribedUsers.remove(userid);
    }
    
    /**
     * Group counterpart of the user overload: keyed by group id in _capabilitiesSubscribedGroups,
     * with one subscribeToGroupCapability call per capability id.
     */
    private synchronized void subscribeOnCapabilities(STGroup stGroup)
    {
        if (_logger.isLoggable(Level.FINER))
        {
            String groupid = stGroup.getId().getId();
            Object parms[] = { groupid };
            _logger.entering(STPresenceService.class.getName(), "subscribeOnCapabilities", parms);
        }
        
        // If we are already subscribed, nothing to do
        if (_capabilitiesSubscribedGroups.contains(stGroup.getId().getId()))
        {
            if (capLogger.isLoggable(Level.FINE))
            {
                capLogger.fine("Already subscribed to caps for public group [" + stGroup.getId() + "]");
            }
            
            return;
        }
        
        if (capLogger.isLoggable(Level.FINE))
        {
            capLogger.fine("Subscribing to caps for public group [" + stGroup.getId() + "]");
        }
        
        Integer[] capIds = STRtcSession.getCapabilityIds();
        for (int i = 0; i < capIds.length; i++)
        {
            _capabilityService.subscribeToGroupCapability(stGroup, capIds[i]);
        }
        
        _capabilitiesSubscribedGroups.add(stGroup.getId().getId());
    }
    
    /**
     * Same precondition as the user overload: an unknown group id throws AssertionError. Reached
     * through cleanupGroupSubscription when a group listener is removed.
     */
    private synchronized void unsubscribeOnCapabilities(STGroup stGroup)
    {
        if (_logger.isLoggable(Level.FINER))
        {
            String groupid = stGroup.getId().getId();
            Object parms[] = { groupid };
            _logger.entering(STPresenceService.class.getName(),
                    "unsubscribeOnCapabilities", parms);
        }
        
        String groupid = stGroup.getId().getId();
        if (false == _capabilitiesSubscribedGroups.contains(groupid))
        {
            throw new AssertionError("We should be subscribed");
        }
        
        _capabilityService.unSubscribeFromGroup(stGroup);
        _capabilitiesSubscribedGroups.remove(groupid);
    }
    
    /**
     * Watches one user on the default list and the location service, subscribes its capabilities,
     * then reports the subscription through sendSubscribedPresentity. The capability subscription
     * is ended not by unsubscribe but by removePresentityListener, which expects this method to
     * have run for the same key.
     */
    public void subscribe(PresentityKey key)
    {
        if (_logger.isLoggable(Level.FINER))
        {
            Object parms[] = { key };
            _logger.entering(STPresenceService.class.getName(), "subscribe", parms);
        }
        
        STUser user = STRtcSession.createSTUser(key);
        
        if (capLogger.isLoggable(Level.FINE))
            capLogger.fine("Adding STUser [" + user.getId().getId() + "] to default WatchList");
        
        _defaultWatchList.addItem(user);
        
        _locationService.addWatchedUser(user);
        
        subscribeOnCapabilities(user);
        
        sendSubscribedPresentity(key);
    }
    
    /**
     * The snapshot flag is created only when absent, so re-subscribing a group that already got
     * its snapshot keeps TRUE and receives changes. The capability subscription that follows is
     * skipped if it already exists.
     */
    private synchronized void initGroupSubscription(PresentityKey key)
    {
        if (_groupSnapshotSent.get(key) == null)
        {
            _groupSnapshotSent.put(key, Boolean.FALSE);
        }
        
        // The STGroup is built from the key id alone, with the remaining fields empty, as
        // everywhere else in this class.
        subscribeOnCapabilities(new STGroup(new STId(key.getId(), ""), "", ""));
    }
    
    /**
     * Drops the snapshot flag and the group's capability subscription. If the group id has no
     * capability subscription, unsubscribeOnCapabilities throws AssertionError after the flag is
     * already gone.
     */
    private synchronized void cleanupGroupSubscription(PresentityKey key)
    {
        _groupSnapshotSent.remove(key);
        
        String id = key.getId();
        unsubscribeOnCapabilities(new STGroup(new STId(id, ""), "", ""));
    }
    
    /**
     * Watches a public group on the default list in a fixed order: snapshot flag, addItem,
     * capability subscription, then sendSubscribedGroup.
     */
    public void subscribeOnGroup(PresentityKey key)
    {
        if (_logger.isLoggable(Level.FINER))
        {
            Object parms[] = { key };
            _logger.entering(STPresenceService.class.getName(), "subscribeOnGroup", parms);
        }
        
        String id = key.getId();
        
        if (capLogger.isLoggable(Level.FINE))
            capLogger.fine("Adding public group [" + id + "] to default WatchList");
        
        STGroup group = new STGroup(new STId(id, ""), "", "");
        
        // The snapshot flag is set before the group is watched, as its first status batch can
        // arrive on the toolkit's thread as soon as addItem returns; initGroupSubscription keeps it.
        _groupSnapshotSent.putIfAbsent(key, Boolean.FALSE);
        _defaultWatchList.addItem(group);
        
        initGroupSubscription(key);
        
        sendSubscribedGroup(key);
    }
    
    /**
     * Lazily creates one ServerWatcher shared by all server listeners and subscribes it when it is
     * not yet subscribed; serviceAvailable repeats that subscribe if the watcher is still
     * unsubscribed when the awareness service comes up.
     */
    public void subscribeOnServer(STServerListener listener)
    {
        _logger.entering(STPresenceService.class.getName(), "subscribeOnServer");
        
        if (_serverWatcher == null)
        {
            _serverWatcher = new ServerWatcher(_session);
        }
        _serverWatcher.addServerAttributesListener(listener);
        if (false == _serverWatcher.isSubscribed())
            _serverWatcher.subscribe();
    }
    
    /**
     * Removes one listener; calling this before any subscribeOnServer only logs SEVERE.
     */
    public void unsubscribeOnServer(STServerListener listener)
    {
        _logger.entering(STPresenceService.class.getName(), "unsubscribeOnServer");
        
        if (_serverWatcher != null)
        {
            _serverWatcher.removeServerAttributesListener(listener);
            // The shared watcher stays subscribed while another server listener remains.
            if (_serverWatcher._serverAttributesListeners.isEmpty())
                _serverWatcher.unsubscribe();
        }
        else
        {
            _logger.logp(Level.SEVERE, STPresenceService.class.getName(), "unsubscribeOnServer",
                    "_serverWatcher is null");
        }
    }
    
    /**
     * Stops location and watch-list tracking for one user, leaving the capability subscription to
     * removePresentityListener. A null STUser from createSTUser is logged, not thrown.
     */
    public void unsubscribe(PresentityKey key)
    {
        if (_logger.isLoggable(Level.FINER))
        {
            Object parms[] = { key };
            _logger.entering(STPresenceService.class.getName(), "unsubscribe presentity", parms);
        }
        
        STUser user = STRtcSession.createSTUser(key);
        
        if (_locationService != null && user != null)
            _locationService.removeWatchedUser(user);
        
        if (user != null)
            _defaultWatchList.removeItem(user);
        else
            _logger.logp(Level.SEVERE, STPresenceService.class.getName(), "unsubscribe",
                    "the user is null");
    }
    
    /**
     * Removes the public group from the default watch list only; its snapshot flag and capability
     * subscription are cleared separately by removeGroupListener.
     */
    public void unsubscribeGroup(PresentityKey key)
    {
        if (_logger.isLoggable(Level.FINER))
        {
            Object parms[] = { key };
            _logger.entering(STPresenceService.class.getName(), "unsubscribe group", parms);
        }
        
        String id = key.getId();
        
        STGroup group = new STGroup(new STId(id, ""), "", "");
        
        if (group != null)
            _defaultWatchList.removeItem(group);
        else
            _logger.logp(Level.SEVERE, STPresenceService.class.getName(), "unsubscribeGroup",
                    "the group is null");
    }
    
    /**
     * After the base class drops the listener, the user's capability subscription is ended; this
     * throws AssertionError if the key never went through subscribe or subscribeSet.
     */
    @Override
    public synchronized void removePresentityListener(PresentityKey key)
    {
        super.removePresentityListener(key);
        
        // Reuse the mapping function to get a valid STUser for the key
        unsubscribeOnCapabilities(STRtcSession.createSTUser(key));
    }
    
    /**
     * The base class drops the group listener first, then cleanupGroupSubscription removes the
     * snapshot flag and the capability subscription.
     */
    @Override
    public synchronized void removeGroupListener(PresentityKey key)
    {
        super.removeGroupListener(key);
        cleanupGroupSubscription(key);
    }
    
    // From AttributeListener
    public void attrChanged(AttributeEvent event)
    {
        if (_logger.isLoggable(Level.FINER))
        {
            Object parms[] =
            { event.getWatchedObject().getId().getId(),
                    new Integer(event.getAttributeList()[0].getKey()) };
            _logger.entering(STPresenceService.class.getName(), "attrChanged", parms);
            
        }
        
        // The watched object is cast to STWatchedUser, so attribute events are expected only for
        // users, whether watched directly or as members of a watched public group.
        STWatchedObject watchedObject = event.getWatchedObject();
        final STExtendedAttribute attrs[] = event.getAttributeList();
        
        final STWatchedUser user = (STWatchedUser) watchedObject;
        PresentityKey watchKey = STRtcSession.createPresentityKey(user);
        
        final STGroup group = user.getGroup();
        String groupId = null;
        String attrValue = null;
        
        STPresenceServiceListener listener;
        // A group member's attributes go to the group's listener with the group id; a directly
        // watched user's attributes go to that user's own listener with a null group id. With no
        // listener, the event is ignored.
        if (group != null)
        {
            groupId = group.getId().getId();
            listener = 
                (STPersonGroupServiceListener) _groupListeners.get(new PresentityKey(groupId));
            
        }
        else
        {
            listener = (STPresenceServiceListener) _presentityListeners.get(watchKey);
        }
        
        if (listener == null)
            return;
        
        for (int i = 0; i < attrs.length; i++)
        {
            if (_logger.isLoggable(Level.FINER))
            {
                _logger.log(Level.FINER, "attrChanged " + event.getWatchedObject().getId().getId()
                        + " " + attrs[i].getKey());
            }
            // Attributes that map to old-style capabilities are reported as capability changes
            String key = STRtcSession.oldCapabilityIntToKey(attrs[i].getKey());
            // Each attribute is turned into text by STSelf.attributeValueToString, giving one
            // listener call per attribute in event order.
            attrValue = STSelf.attributeValueToString(attrs[i]);
            
            if (key != null)
                listener.userCapabilityChanged(key, attrValue, watchKey, groupId);
            else
                listener.userAttributeChanged(attrs[i].getKey(), attrValue, watchKey, groupId);
            
        }
    }
    
    // From AttributeListener
    public void attrRemoved(AttributeEvent event)
    {
        if (_logger.isLoggable(Level.FINER))
        {
            Object parms[] =
            { event.getWatchedObject().getId().getId(), new Integer(event.getAttributeKey()) };
            _logger.entering(STPresenceService.class.getName(), "attrRemoved", parms);
            
        }
        
        // Uses the same routing as attrChanged, but the event carries a single attribute key, so
        // exactly one removal call is made.
        STWatchedUser watchedObject = (STWatchedUser) event.getWatchedObject();
        PresentityKey watchKey = STRtcSession.createPresentityKey(watchedObject);
        final STGroup group = watchedObject.getGroup();
        String groupId = null;
        
        STPresenceServiceListener listener;
        if (group != null)
        {
            groupId = group.getId().getId();
            listener = 
                (STPersonGroupServiceListener) _groupListeners.get(new PresentityKey(groupId));
            
        }
        else
        {
            listener = (STPresenceServiceListener) _presentityListeners.get(watchKey);
        }
        
        if (listener == null)
            return;
        
        // Attributes that map to old-style capabilities are reported as capability removals
        String key = STRtcSession.oldCapabilityIntToKey(event.getAttributeKey());
        if (key != null)
            listener.userCapabilityRemoved(key, watchKey, groupId);
        else
            listener.userAttributeRemoved(event.getAttributeKey(), watchKey, groupId);
    }
    
    /**
     * Results of attribute content queries are ignored.
     */
    public void attrContentQueried(AttributeEvent event)
    {
        
    }
    
    public void queryAttrContentFailed(AttributeEvent event)
    {
        
    }
    
    /**
     * Adds users and groups to the set's own watch list, creating and registering that list on the
     * first call for setId. Group flags and capabilities are set up before addItems; user
     * capability subscriptions come after it. sendSubscribedSet fires only when the list was new,
     * so additions to an existing set are not reported.
     */
    public void subscribeSet(String setId, PresentityKey[] presentities, PresentityKey[] groups)
    {
        STObject[] objects;
        WatchList wlist = null;
        boolean firstSubscribe = false;
        wlist = (WatchList) _setWatchList.get(setId);
        if (wlist == null)
        {
            wlist = _awarenessService.createWatchList();
            wlist.addStatusListener(this);
            wlist.addAttrListener(this);
            firstSubscribe = true;
        }
        
        // The groups' snapshot flags are set before they are watched, as in subscribeOnGroup.
        if (groups != null)
        {
            for (int i = 0; i < groups.length; i++)
            {
                if (groups[i] != null)
                    initGroupSubscription(groups[i]);
            }
        }
        objects = toSTObjects(presentities, groups);
        wlist.addItems(objects);
        // On the first call this stores the new list; on later calls it puts back the same list.
        _setWatchList.put(setId, wlist);
        
        if (presentities != null)
        {
            for (int i = 0; i < presentities.length; i++)
            {
                if (presentities[i] != null)
                    subscribeOnCapabilities(STRtcSession.createSTUser(presentities[i]));
            }
        }
        
        if (firstSubscribe)
            sendSubscribedSet(setId);
    }
    
    /**
     * Resets and forgets the set's watch list; an unknown setId does nothing. Capability
     * subscriptions made by subscribeSet are not touched here.
     */
    public void unsubscribeSet(String setId)
    {
        _logger.entering(STPresenceService.class.getName(), "unsubscribeSet");
        
        WatchList watchList = null;
        watchList = (WatchList) _setWatchList.get(setId);
        if (watchList != null)
        {
            watchList.reset();
            _setWatchList.remove(setId);
        }
    }
    
    /**
     * Removes the given users and groups from an existing set's list and reports the removal
     * through sendRemovedFromSet; an unknown set returns without reporting.
     */
    public void removeFromSet(String setId, PresentityKey[] presentities, PresentityKey[] groups)
    {
        WatchList watchList = null;
        watchList = (WatchList) _setWatchList.get(setId);
        if (watchList == null) { return; }
        
        watchList.removeItems(toSTObjects(presentities, groups));
        sendRemovedFromSet(setId);
    }
    
    /**
     * Builds one array sized to both inputs, with users at their own indices and groups offset by
     * the user count. Example: 2 users and 3 groups give length 5, users at 0 and 1, groups at 2
     * to 4. A null key leaves its slot null.
     */
    private STObject[] toSTObjects(final PresentityKey[] pres, final PresentityKey[] groups)
    {
        int vLen = 0;
        
        if (pres != null)
            vLen += pres.length;
        if (groups != null)
            vLen += groups.length;
        
        STObject[] userIds = new STObject[vLen];
        
        PresentityKey pkey = null;
        // Declared outside the loop because after the user loop it equals pres.length, the offset
        // used for groups, or stays 0 when pres is null.
        int i = 0;
        if (pres != null)
        {
            for (i = 0; i < pres.length; ++i)
            {
                pkey = pres[i];
                if (pkey == null)
                    continue;
                
                userIds[i] = STRtcSession.createSTUser(pkey);
            }
        }
        
        // Groups are placed after the users
        if (groups != null)
            for (int k = 0; k < groups.length; ++k)
            {
                pkey = groups[k];
                if (pkey == null)
                    continue;
                
                String key = pkey.getId();
                
                STGroup woGroup = new STGroup(new STId(key, ""), "", "");
                
                userIds[i + k] = woGroup;
            }
        
        return userIds;
    }
    
    // LocationServiceListener methods
    
    // From LocationServiceListener
    public void locationChanged(LocationEvent event)
    {
        // Location changes go only to the listener of a directly watched user, found by the user's
        // presentity key; group listeners are not consulted here.
        if (_logger.isLoggable(Level.FINER))
        {
            Object parms[] =
            { event.getLocation() };
            _logger.entering(STPresenceService.class.getName(), "locationChanged", parms);
        }
        
        PresentityKey key = STRtcSession.createPresentityKey(event.getSTUser());
        
        STPresenceServiceListener listener = (STPresenceServiceListener) _presentityListeners
                .get(key);
        if (listener != null)
        {
            listener.locationChanged(event.getLocation());
        }
    }
    
    // From LocationServiceListener
    public void serviceAvailable(LocationEvent event)
    {
    }
    
    // From LocationServiceListener
    public void serviceUnavailable(LocationEvent event)
    {
    } // ignore
    
    // From LocationServiceListener
    public void myLocationChanged(LocationEvent event)
    {
    }
    
    // From LocationServiceListener
    public void myLocationChangeFailed(LocationEvent event)
    {
        
    }
    
    // From LocationServiceListener
    public void myLocationRemoved(LocationEvent event)
    {
    }
    
    // From LocationServiceListener
    public void locationRemoved(LocationEvent event)
    {
        // Mirrors locationChanged: only a listener registered for the user's own key is told.
        if (_logger.isLoggable(Level.FINER))
        {
            Object parms[] =
            { event.getLocation() };
            _logger.entering(STPresenceService.class.getName(), "locationRemoved", parms);
        }
        
        PresentityKey key = STRtcSession.createPresentityKey(event.getSTUser());
        
        STPresenceServiceListener listener = (STPresenceServiceListener) _presentityListeners
                .get(key);
        if (listener != null)
        {
            listener.locationRemoved(event.getLocation());
        }
    }
    
    // From LocationServiceListener
    public void myLocationRemovedFailed(LocationEvent event)
    {
    }
    
    /**
     * Builds one FINE record holding the capability id and key, the user and public group, and
     * each loginId's value, or the generic event value when there are no per-login values.
     * Exceptions are logged at FINE, not rethrown.
     */
    private void debugCapabilityChanged(CapabilityEvent event)
    {
        // Logs every capability value contained in the capability event
        
        if (null == event)
            return;
        
        try
        {
            StringBuffer buffer = new StringBuffer();
            int id = event.getCapabilityId();
            String key = STRtcSession.capabilityIntToKey(id);
            String userid = "null";
            STGroup group = null;
            STUser stUser = event.getSTUser();
            if (null != stUser)
            {
                userid = stUser.getId().getId();
                group = ((STWatchedUser) stUser).getGroup();
            }
            
            if (null == group)
            {
                buffer.append("Got capabilityChanged event for userid [" + userid
                        + "] capability key/id [" + key + "/" + id + "]");
            }
            else
            {
                buffer.append("Got capabilityChanged event for pubgroup [" + group.getId()
                        + "] userid [" + userid + "] capability key/id [" + key + "/" + id + "]");
            }
            
            Capability[] caps = event.getCapabilities();
            if (null != caps)
            {
                if (caps.length == 0)
                {
                    // No per-loginID values, log the generic value instead
                    
                    if (null != event.getValue())
                    {
                        String genericValue = new String(event.getValue());
                        buffer.append(" no loginID capability values, generic value is ["
                                + genericValue + "]");
                    }
                    else
                    {
                        buffer.append(" no loginID capability values, generic value is null");
                    }
                }
                
                for (int i = 0; i < caps.length; i++)
                {
                    Capability aCap = caps[i];
                    String capValue = "null";
                    if (null != aCap.getValue())
                        capValue = new String(aCap.getValue());
                    buffer.append(" loginId::value [" + aCap.getLoginId().getId() + "::" + capValue
                            + "]");
                }
            }
            else
            {
                buffer.append(" loginID capability values are null");
            }
            
            capLogger.fine(buffer.toString());
        }
        catch (Exception e)
        {
            capLogger.log(Level.FINE, "Unexpected exception debugging capabilityChanged CapabilityEvent", e);
        }
    }
    
    // Implementation of CapabilitiesServiceListener
    public void capabilityChanged(CapabilityEvent event)
    {
        if (capLogger.isLoggable(Level.FINE))
            debugCapabilityChanged(event);
        
        // Routed like attrChanged: a group member's event goes to the group listener with the
        // group id, any other event to the user's own listener.
        STUser stUser = event.getSTUser();
        PresentityKey watchKey = STRtcSession.createPresentityKey(stUser);
        
        STGroup group = ((STWatchedUser) event.getSTUser()).getGroup();
        String groupId = null;
        
        STPresenceServiceListener listener;
        if (group != null)
        {
            groupId = group.getId().getId();
            listener = 
                (STPersonGroupServiceListener) _groupListeners.get(new PresentityKey(groupId));
            
        }
        else
        {
            listener = 
                (STPresenceServiceListener)_presentityListeners.get(watchKey);
        }
        
        if (listener == null)
        {
            if (_logger.isLoggable(Level.FINEST))
            {
                _logger
                        .logp(Level.FINEST,
                                STPresenceService.class.getName(),
                                "capabilityChanged",
                                "Capability event for unknown user "+stUser.getId().getId()+" group:"+groupId);
            }
            return;
        }
        
        int id = event.getCapabilityId();
        
        String key = STRtcSession.capabilityIntToKey(id);
        
        // An id with no key in STRtcSession's mapping is logged at INFO and dropped.
        if (key == null)
        {
            _logger.info("CapabilityKey is NULL for id <" + id + ">. Invalid call.");
            return;
        }
        
        Capability[] caps = event.getCapabilities();
        
        // Maps each loginId to its capability value
        Hashtable hash = new Hashtable(1);
        
        // A null capability array leaves the map empty, and it is still delivered. Example: values
        // for two login ids give a two-entry map, handed over in one contactsCapabilityChanged
        // call.
        if (null != caps)
        {
            for (int i = 0; i < caps.length; i++)
            {
                Capability aCap = caps[i];
                String value = new String(aCap.getValue());
                
                hash.put(aCap.getLoginId().getId(), value);
            } // end of for
        } // end of if (null != caps)
          
        listener.contactsCapabilityChanged(key, hash, watchKey, groupId);
        
    } // end of capabilityChanged
      
    // Implementation of CapabilitiesServiceListener
    public void capabilityRemoved(CapabilityEvent event)
    {
        // A removal is reported the same way as a change: the listener receives
        // contactsCapabilityChanged with whatever per-login values the event still carries.
        capabilityChanged(event);
    }
    
    // Implementation of CapabilitiesServiceListener
    public void myCapabilitySetFailed(CapabilityEvent event)
    {
    }
    
    // Implementation of CapabilitiesServiceListener
    public void myCapabilityRemoveFailed(CapabilityEvent event)
    {
    }
    
    // Implementation of CapabilitiesServiceListener
    public void capabilityServiceAvailable(CapabilityEvent event)
    {
    }
    
    // Implementation of CapabilitiesServiceListener
    public void capabilityServiceUnavailable(CapabilityEvent event)
    {
    }
    
    /**
     * Tears down in order: server watcher, default list listeners, every set's watch list, then
     * the service listeners. The fields are set to null, so the subscribe methods that use them
     * cannot be called afterwards.
     */
    public void release()
    {
        
        if (_serverWatcher != null)
        {
            _serverWatcher.release();
            _serverWatcher = null;
        }
        
        if (_defaultWatchList != null)
        {
            _defaultWatchList.removeAttrListener(this);
            _defaultWatchList.removeStatusListener(this);
            _defaultWatchList = null;
        }
        
        // Each set is reset through unsubscribeSet, which also removes it from _setWatchList while
        // the enumeration runs.
        Enumeration enumeration = _setWatchList.keys();
        while (enumeration.hasMoreElements())
        {
            unsubscribeSet((String) enumeration.nextElement());
        }
        
        if (_awarenessService != null)
        {
            _awarenessService.removeAwarenessServiceListener(this);
            _awarenessService = null;
        }
        
        if (_capabilityService != null)
        {
            _capabilityService.removeCapabilitiesServiceListener(this);
            _capabilityService = null;
        }
        
        if (_locationService != null)
        {
            _locationService.removeLocationServiceListener(this);
            _locationService = null;
        }
        
        _commService = null;
        
        _session = null;
    }
    
} // End of STPresenceService class
