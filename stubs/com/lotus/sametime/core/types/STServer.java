package com.lotus.sametime.core.types;

import com.lotus.sametime.awareness.STWatchedObject;

/** Stand-in for the community toolkit's server; a watch list item whose attributes can be watched. */
public class STServer extends STObject implements STWatchedObject {
    public STServer(STId id, String name, String description) {
        super(id, name, description);
    }
}
