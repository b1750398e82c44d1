/*
 * Holds the endpoints in static state shared by the whole process: a synchronized,
 * insertion-ordered map from key to descriptor, the preferred key, a modified flag and a count of
 * non-telephone endpoints. Reads go straight to the map, while removal also sets the modified flag
 * and keeps the count in step.
 */
package com.ibm.collaboration.realtime.telephony.endpoint;

import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's endpoints by key, in the order they were added, and the preferred one.
 */
public class EndpointManager {
    protected static Map _endpoints = Collections.synchronizedMap(new LinkedHashMap());
    protected static String _preferredEndpointKey = null;
    protected static boolean _settingsModified = false;
    protected static int _nonTelEndpointCount = 0;

    public static EndpointDescriptor getEndpoint(String key) {
        return (EndpointDescriptor) _endpoints.get(key);
    }
    public static List getEndpoints() {
        synchronized (_endpoints) {
            // Copies under the map's lock, because iterating a synchronized map requires it; the
            // caller gets a snapshot that later changes do not affect.
            return new ArrayList(_endpoints.values());
        }
    }
    public static EndpointDescriptor getPreferredEndpoint() {
        // A preferred key whose endpoint is gone, for example after removeEndpoint, gives null.
        return _preferredEndpointKey == null ? null : getEndpoint(_preferredEndpointKey);
    }
    public static EndpointDescriptor removeEndpoint(String key) {
        EndpointDescriptor removed = (EndpointDescriptor) _endpoints.remove(key);
        if (removed != null) {
            _settingsModified = true;
            // Telephone endpoints are not counted, so only removing a non-telephone endpoint
            // lowers _nonTelEndpointCount.
            if (!removed.isTelephone()) {
                _nonTelEndpointCount--;
            }
        }
        return removed;
    }
}
