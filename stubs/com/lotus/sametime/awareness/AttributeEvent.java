package com.lotus.sametime.awareness;

import com.lotus.sametime.core.types.STExtendedAttribute;

import java.util.EventObject;

/** Stand-in for the community toolkit's attribute event: attributes set on, or one key removed from, a watched object. */
public class AttributeEvent extends EventObject {
    private final STWatchedObject _watched;
    private final STExtendedAttribute[] _attributes;
    private final int _key;

    AttributeEvent(WatchList source, STWatchedObject watched, STExtendedAttribute[] attributes, int key) {
        super(source);
        _watched = watched;
        _attributes = attributes;
        _key = key;
    }

    public STWatchedObject getWatchedObject() {
        return _watched;
    }

    public STExtendedAttribute[] getAttributeList() {
        return _attributes;
    }

    public int getAttributeKey() {
        return _key;
    }
}
