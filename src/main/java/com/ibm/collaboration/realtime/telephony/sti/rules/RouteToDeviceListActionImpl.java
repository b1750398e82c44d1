/*
 * An action that names a device list by its id; the type string is fixed, and toString prints it
 * as routeToDeviceList(id).
 */
package com.ibm.collaboration.realtime.telephony.sti.rules;

/** Routes the call to a named device list. */
public class RouteToDeviceListActionImpl implements Action {
	private final String _deviceListId;

	public RouteToDeviceListActionImpl(String deviceListId) {
		_deviceListId = deviceListId;
	}
	public String getType() {
		return "routeToDeviceList"; //$NON-NLS-1$
	}
	public String getDeviceListId() {
		return _deviceListId;
	}
	public String toString() {
		return getType() + "(" + _deviceListId + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
