/*
 * Hands each device event to every registered listener in turn, catching and logging whatever a
 * listener throws so the rest still get the event.
 */
package com.ibm.collaboration.realtime.telephony.impl.device;

import com.ibm.collaboration.realtime.telephony.device.DeviceEvent;
import com.ibm.collaboration.realtime.telephony.device.DeviceListener;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.eclipse.core.runtime.ListenerList;

/**
 * Keeps device listeners and hands each event to all of them; one failing listener does not stop
 * the others.
 */
public class DeviceListenerManager {
    private static final Logger logger = Logger.getLogger(DeviceListenerManager.class.getName());
    /**
     * ListenerList ignores a second add of the same listener, and iteration walks a snapshot, so
     * adds or removes during a dispatch do not change that dispatch.
     */
    private final ListenerList<DeviceListener> _listeners = new ListenerList<DeviceListener>();

    public void addListener(DeviceListener listener) {
        _listeners.add(listener);
    }
    public void removeListener(DeviceListener listener) {
        _listeners.remove(listener);
    }
    public void dispatchEvent(DeviceEvent event) {
        for (DeviceListener listener : _listeners) {
            try {
                listener.processDeviceEvent(event);
            } catch (Throwable t) {
                // Catching Throwable, errors included, keeps the loop going; the failure is logged
                // at WARNING with its stack trace.
                logger.log(Level.WARNING, t.getMessage(), t);
            }
        }
    }
}
