/*
 * Pairs an id with an array of devices; the array is stored and returned as given, and toString
 * prints the id followed by the array's elements.
 */
package com.ibm.collaboration.realtime.telephony.sti.device;

import java.util.Arrays;

/** Devices rung one after the other, named so that a routing rule can point at them. */
public class NamedDeviceList {
	private final String _id;
	private final Device[] _devices;

	public NamedDeviceList(String id, Device[] devices) {
		_id = id;
		_devices = devices;
	}
	public String getId() {
		return _id;
	}
	public Device[] getDevices() {
		return _devices;
	}
	public String toString() {
		return _id + Arrays.toString(_devices);
	}
}
