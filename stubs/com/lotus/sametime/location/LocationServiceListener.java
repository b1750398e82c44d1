package com.lotus.sametime.location;

/** Stand-in for the community toolkit's location service listener. */
public interface LocationServiceListener {
    void serviceAvailable(LocationEvent event);

    void serviceUnavailable(LocationEvent event);

    void locationChanged(LocationEvent event);

    void locationRemoved(LocationEvent event);

    void myLocationChanged(LocationEvent event);

    void myLocationChangeFailed(LocationEvent event);

    void myLocationRemoved(LocationEvent event);

    void myLocationRemovedFailed(LocationEvent event);
}
