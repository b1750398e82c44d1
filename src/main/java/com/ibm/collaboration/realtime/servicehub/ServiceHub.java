package com.ibm.collaboration.realtime.servicehub;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registry of the client's services by service type.
 */
public class ServiceHub {

	private static final Map<String, Object> _services = new LinkedHashMap<String, Object>();

	/** True once a service is registered. */
	public static synchronized boolean isInitialized() {
		return !_services.isEmpty();
	}

	/** The class names of the registered service implementations. */
	public static synchronized String[] getRegisteredServiceImpls() {
		String[] names = new String[_services.size()];
		int i = 0;
		for (Object service : _services.values()) {
			names[i++] = service.getClass().getName();
		}
		return names;
	}

	public static synchronized Object getService(String serviceType) {
		return _services.get(serviceType);
	}
}
