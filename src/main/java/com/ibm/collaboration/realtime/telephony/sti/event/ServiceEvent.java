/*
 * An availability event with no call, participant or payload. The constructor's flag picks one of
 * the two type strings, and isAvailable recovers that flag by comparing the type.
 */
package com.ibm.collaboration.realtime.telephony.sti.event;

import java.util.Properties;

/** The STI service became available (with the user's softphone configuration) or unavailable. */
public class ServiceEvent extends STIEvent {
	public static final String SERVICE_AVAILABLE = "serviceAvailable"; //$NON-NLS-1$
	public static final String SERVICE_UNAVAILABLE = "serviceUnavailable"; //$NON-NLS-1$

	private final Properties _configuration;

	public ServiceEvent(boolean available, Properties configuration) {
		// The ids and data are null because the event concerns the whole service; the
		// configuration is held in its own field instead.
		super(available ? SERVICE_AVAILABLE : SERVICE_UNAVAILABLE, null, null, null);
		_configuration = configuration;
	}
	public boolean isAvailable() {
		return SERVICE_AVAILABLE.equals(getType());
	}
	/** The configuration the service gives the client (sti-* keys), or null. */
	public Properties getConfiguration() {
		return _configuration;
	}
}
