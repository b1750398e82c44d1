package com.ibm.collaboration.realtime.telephony.service.device;

import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.device.DeviceEvent;
import com.ibm.collaboration.realtime.telephony.device.DeviceListener;
import com.ibm.collaboration.realtime.telephony.device.DeviceNotifier;
import com.ibm.collaboration.realtime.telephony.exception.ExceptionThrower;
import com.ibm.collaboration.realtime.telephony.exception.InvalidParameterException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.impl.device.DeviceListenerManager;

/**
 * The AbstractDeviceNotifier allows DeviceListeners to be added and removed for a class that implements the 
 * <code>DeviceNotifier</code> interface.
 * It also contains a dispatchEvent() function that allows a subclass to dispatch
 * a DeviceEvent to the list of all current DeviceListeners in a class.
 */

public class AbstractDeviceNotifier implements DeviceNotifier {
    
    /**
     * Created lazily on the first addListener call and null until then, so dispatch and remove
     * must allow for null.
     */
    private DeviceListenerManager _listenerManager;
    
    protected AbstractDeviceNotifier() {
        _listenerManager = null;
    }
    
    public void addListener(DeviceListener in_listener) throws TelephonyServiceException {
        if (in_listener == null) {
            ExceptionThrower.throwRuntimeException(new InvalidParameterException(Errors.null_parameter));
        }
        if (_listenerManager == null) {
            _listenerManager = new DeviceListenerManager();
        }
        _listenerManager.addListener(in_listener);
    }
    
    /**
     * Dispatches the event to all current listeners.
     *
     * @param in_evt the event to dispatch
     * @throws TelephonyServiceException
     */
    public void dispatchEvent(DeviceEvent in_evt) throws TelephonyServiceException {
        // A null event is checked before the listener test, so it is caught even when no listeners
        // exist.
        if (in_evt == null) {
            ExceptionThrower.throwRuntimeException(new InvalidParameterException(Errors.null_parameter));
        }
        // If no listener was ever added, there is nothing to notify and the event is dropped.
        if (_listenerManager != null) {
            _listenerManager.dispatchEvent(in_evt);
        }
    }
    
    public void removeListener(DeviceListener in_listener) throws TelephonyServiceException {
        if (in_listener == null) {
            ExceptionThrower.throwRuntimeException(new InvalidParameterException(Errors.null_parameter));
        }
        // Removing before any add does nothing rather than failing.
        if (_listenerManager != null) {
            _listenerManager.removeListener(in_listener);
        }
    }
}
