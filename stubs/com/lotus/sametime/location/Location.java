package com.lotus.sametime.location;

import java.util.Properties;

/** Stand-in for the community toolkit's location: named fields the server keeps as they are set. */
public class Location {
    private final Properties _fields;

    public Location(Properties fields) {
        _fields = fields;
    }

    public Properties getFields() {
        return _fields;
    }
}
