package com.lotus.sametime.core.comparch;

import com.lotus.sametime.awareness.AwarenessService;
import com.lotus.sametime.capability.CapabilityService;
import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.filetransfer.FileTransferService;
import com.lotus.sametime.im.InstantMessagingService;
import com.lotus.sametime.location.LocationService;
import com.lotus.sametime.places.PlacesService;
import com.lotus.sametime.post.PostService;
import com.lotus.sametime.token.TokenService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the community toolkit's session: one client's components, looked up by name, and
 * one thread that delivers their events in the order the server sent them.
 */
public class STSession {
    private final Map<String, STCompApi> _components = new HashMap<String, STCompApi>();
    private final ExecutorService _events;

    public STSession(final String name) {
        _events = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "STSession " + name);
            t.setDaemon(true);
            return t;
        });
        // Every component is made and registered here, so the session is ready as soon as it is
        // built. The real toolkit's STSession instead loads its components through
        // loadAllComponents, and needs start() before they act.
        CommunityService community = new CommunityService(this);
        _components.put("com.lotus.sametime.community.STBase", community);
        _components.put("com.lotus.sametime.awareness.AwarenessComp", new AwarenessService(this, community));
        _components.put("com.lotus.sametime.location.LocationComp", new LocationService(this, community));
        _components.put("com.lotus.sametime.capability.CapabilityComp", new CapabilityService(this, community));
        _components.put("com.lotus.sametime.im.ImComp", new InstantMessagingService(this, community));
        _components.put("com.lotus.sametime.post.PostComp", new PostService(this, community));
        _components.put("com.lotus.sametime.token.TokenComp", new TokenService(this, community));
        _components.put("com.lotus.sametime.filetransfer.FileTransferComp", new FileTransferService(this, community));
        _components.put("com.lotus.sametime.places.PlacesComp", new PlacesService());
    }

    /** Returns the component of that name, or null when this stand-in has none. */
    public STCompApi getCompApi(String name) {
        return _components.get(name);
    }

    /** Queues an event for this session's thread. */
    public void post(Runnable event) {
        _events.execute(event);
    }
}
