package com.ibm.collaboration.realtime.servicehub;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * The registry of the client's services by service type. The services are the elements
 * <service type="..." class="..."/> of the extension point
 * com.ibm.collaboration.realtime.servicehub.services, each made once on first use.
 */
public class ServiceHub {

	public static final String EXTENSION_POINT = "com.ibm.collaboration.realtime.servicehub.services";

	private static final Logger LOGGER = Logger.getLogger(ServiceHub.class.getName());

	private static final Map<String, Object> _services = new LinkedHashMap<String, Object>();

	private static Map<String, IConfigurationElement> _declared;

	/** True once a service is registered. */
	public static synchronized boolean isInitialized() {
		return !_services.isEmpty() || !declared().isEmpty();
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

	/** The service of the type, made and initialized on first use; a ServiceException when there is none or its init fails. */
	public static synchronized Object getService(String serviceType) throws ServiceException {
		Object service = _services.get(serviceType);
		if (service == null) {
			IConfigurationElement element = declared().get(serviceType);
			if (element == null) {
				throw new ServiceException("No service of type " + serviceType);
			}
			try {
				service = element.createExecutableExtension("class");
				if (service instanceof IInitializable) {
					((IInitializable) service).init();
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "cannot make the service " + serviceType, e);
				throw new ServiceException("The service " + serviceType + " cannot be made: " + e.getMessage());
			}
			_services.put(serviceType, service);
		}
		return service;
	}

	private static Map<String, IConfigurationElement> declared() {
		if (_declared == null) {
			_declared = new LinkedHashMap<String, IConfigurationElement>();
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			if (registry != null) {
				for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
					_declared.put(element.getAttribute("type"), element);
				}
			}
		}
		return _declared;
	}
}
