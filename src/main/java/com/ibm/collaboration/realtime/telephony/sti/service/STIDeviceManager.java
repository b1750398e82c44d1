/*
 * Holds the device and named-list arrays set by package code and reads the softphone address from
 * them. It also builds ordered ring lists from an endpoint condition by looking up each endpoint
 * key in EndpointManager. The setters replace null with empty arrays, so the getters and the
 * softphone loop never see null. createNamedDeviceList pushes the list to the service only when
 * asked and only when a service was given at construction.
 */
package com.ibm.collaboration.realtime.telephony.sti.service;

import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.sti.STIService;
import com.ibm.collaboration.realtime.telephony.sti.device.Device;
import com.ibm.collaboration.realtime.telephony.sti.device.NamedDeviceList;
import com.ibm.collaboration.realtime.telephony.sti.preferences.SUTEndpointCondition;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's devices at the STI service and the named device lists the routing rules ring, built
 * from the endpoints of the endpoint conditions.
 */
public class STIDeviceManager {
	private final STIService _service;
	/**
	 * Starts as an empty array rather than null, so getSoftphoneAddressUri can loop before
	 * setDevices is ever called.
	 */
	private Device[] _devices = new Device[0];
	private NamedDeviceList[] _namedDeviceLists = new NamedDeviceList[0];
	/**
	 * Fallback for getSoftphoneAddressUri, read only when no entry of _devices is a softphone.
	 */
	private String _softphoneAddressUri;

	STIDeviceManager(STIService service) {
		_service = service;
	}
	public Device[] getDevices() {
		return _devices;
	}
	void setDevices(Device[] devices) {
		_devices = (devices != null) ? devices : new Device[0];
	}
	public NamedDeviceList[] getNamedDeviceLists() {
		return _namedDeviceLists;
	}
	void setNamedDeviceLists(NamedDeviceList[] lists) {
		_namedDeviceLists = (lists != null) ? lists : new NamedDeviceList[0];
	}
	void setSoftphoneAddressUri(String uri) {
		_softphoneAddressUri = uri;
	}
	/** The address of the user's softphone at the service: its softphone device, else its registration. */
	public String getSoftphoneAddressUri() {
		// The first softphone in array order wins, so a softphone device always takes precedence
		// over a URI given to setSoftphoneAddressUri.
		for (Device d : _devices) {
			if (d.isSoftphone()) {
				return d.getAddress();
			}
		}
		return _softphoneAddressUri;
	}
	/**
	 * The devices the condition rings in turn: preferred, first and second no-answer, alternate
	 * endpoint; stored at the service when asked.
	 */
	public NamedDeviceList createNamedDeviceList(SUTEndpointCondition condition, boolean store) {
		// The order of the addDevice calls is the ring order. A key that is null, unknown to
		// EndpointManager or without an address URI is skipped, so the list can hold fewer than
		// four devices or none. Example: with the first no-answer key null, the list is preferred,
		// second no-answer, alternate.
		List<Device> devices = new ArrayList<Device>();
		addDevice(devices, condition.getPreferredEndpointKey(), condition.getNoAnswerSeconds());
		addDevice(devices, condition.getNoAnswerEndpointKey(), condition.getNoAnswerSeconds2());
		// The last two entries pass 0, so they ring only for their endpoint's own no-answer
		// seconds, or 0 when it has none.
		addDevice(devices, condition.getNoAnswerEndpointKey2(), 0);
		addDevice(devices, condition.getAlternateEndpointKey(), 0);
		NamedDeviceList list = new NamedDeviceList(condition.getKey(), devices.toArray(new Device[devices.size()]));
		// With a null service the list is only built and returned, never stored.
		if (store && _service != null) {
			_service.setNamedDeviceList(list);
		}
		return list;
	}
	/** A device rings for its endpoint's ring-no-answer seconds (Preferred Numbers) where it has them, else for the condition's. */
	private static void addDevice(List<Device> devices, String endpointKey, int ringSeconds) {
		// Example: an endpoint with 20 no-answer seconds rings 20 even if the condition says 15;
		// an endpoint with 0 rings the condition's 15.
		EndpointDescriptor ed = (endpointKey != null) ? EndpointManager.getEndpoint(endpointKey) : null;
		if (ed != null && ed.getAddressUri() != null) {
			// Computer endpoints as well as STI softphones become softphone devices; every other
			// endpoint becomes a phone.
			devices.add(new Device(ed.getKey(), ed.getAddressUri(), ed.isSutSoftphone() || ed.isComputer() ? Device.TYPE_SOFTPHONE : Device.TYPE_PHONE,
					ed.getNoAnswerSeconds() > 0 ? ed.getNoAnswerSeconds() : ringSeconds));
		}
	}
	/** Points the default condition at the softphone, else the first telephone; false when there is neither. */
	public boolean createDefaultCondition(SUTEndpointCondition condition) {
		// The STI computer endpoint is tried before any telephone, so a user who has both defaults
		// to the softphone.
		EndpointDescriptor ed = EndpointManager.getSUTComputerEndpoint();
		if (ed == null) {
			ed = EndpointManager.getFirstTelephoneEndpoint();
		}
		if (ed == null) {
			return false;
		}
		condition.setPreferredEndpoint(ed.getKey());
		return true;
	}
}
