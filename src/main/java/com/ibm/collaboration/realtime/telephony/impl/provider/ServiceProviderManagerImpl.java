/*
 * On the first getProviders it reads the provider elements from the Eclipse extension registry,
 * builds them through load sorted by descending preference, and caches the list for the life of
 * this object. Later calls return copies of that list. The other lookups filter it by community
 * and id while keeping preference order, so each returns the most preferred match. A provider with
 * no communityId matches every community. load and logProblem are static and shared with
 * ServiceProviderImpl, which logs its own failed makes through logProblem.
 */
package com.ibm.collaboration.realtime.telephony.impl.provider;

import com.ibm.collaboration.realtime.telephony.core.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProviderManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

/**
 * Loads the call service providers from the extension point once, on first use. Each
 * <code>provider</code> element gives id, class, optional communityId, preference (an integer,
 * higher first, default 0) and conferenceSettings, and <code>property</code> children (name,
 * value) that make up its configuration.
 */
public class ServiceProviderManagerImpl implements ServiceProviderManager {
    public static final String EXTENSION_POINT = "com.ibm.collaboration.realtime.telephony.core.callServiceProvider"; //$NON-NLS-1$
    private static final Logger LOGGER = Logger.getLogger(ServiceProviderManagerImpl.class.getName());
    /**
     * Null until the first getProviders, then never reloaded; providers registered afterwards are
     * not seen.
     */
    private List<ServiceProvider> _providers = null;

    public synchronized List<ServiceProvider> getProviders() {
        if (_providers == null) {
            IExtensionRegistry registry = Platform.getExtensionRegistry();
            // Without a registry the empty result is cached too, so no providers appear even if a
            // registry becomes available later.
            _providers = load(registry == null ? new IConfigurationElement[0]
                    : registry.getConfigurationElementsFor(EXTENSION_POINT));
        }
        // A fresh copy each time, so callers may change the list without touching the cache.
        return new ArrayList<ServiceProvider>(_providers);
    }
    public List<ServiceProvider> getProviders(String communityId) {
        List<ServiceProvider> result = new ArrayList<ServiceProvider>();
        for (ServiceProvider sp : getProviders()) {
            // A provider without a community matches any id, including null; a provider with a
            // community never matches a null communityId, since equals(null) is false.
            if (sp.getCommunityId() == null || sp.getCommunityId().equals(communityId)) {
                result.add(sp);
            }
        }
        return result;
    }
    public ServiceProvider getProvider(String id) {
        return find(getProviders(), id);
    }
    public ServiceProvider getProvider(String id, String communityId) {
        return find(getProviders(communityId), id);
    }
    /**
     * Tests providers in preference order and returns the first that supports the capability; each
     * test creates that provider's call service if it does not exist yet.
     */
    public ServiceProvider getProviderForCapability(String capability, String communityId) {
        for (ServiceProvider sp : getProviders(communityId)) {
            if (sp.isCapabilitySupported(capability)) {
                return sp;
            }
        }
        return null;
    }
    private static ServiceProvider find(List<ServiceProvider> providers, String id) {
        for (ServiceProvider sp : providers) {
            // The first match in the list wins, so when two providers share an id the more
            // preferred one is returned.
            if (sp.getId().equals(id)) {
                return sp;
            }
        }
        return null;
    }
    /** Builds the providers of the elements, most preferred first; a bad element is logged and skipped. */
    static List<ServiceProvider> load(IConfigurationElement[] elements) {
        List<ServiceProvider> providers = new ArrayList<ServiceProvider>();
        for (final IConfigurationElement element : elements) {
            String id = element.getAttribute("id"); //$NON-NLS-1$
            try {
                // Parsed after trimming, so " 5 " gives 5, while "high" throws
                // NumberFormatException; the catch then logs the element under "preference" and
                // leaves it out.
                String preference = element.getAttribute("preference"); //$NON-NLS-1$
                Properties configuration = new Properties();
                // The configuration starts with the id, then the element's property children are
                // added; a child named ServiceProviderId replaces it.
                configuration.setProperty("ServiceProviderId", id); //$NON-NLS-1$ the name the pages read the id under
                for (IConfigurationElement property : element.getChildren("property")) { //$NON-NLS-1$
                    configuration.setProperty(property.getAttribute("name"), property.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // The Maker captures the element and runs only when the provider first asks. An
                // absent attribute gives null without a log entry, so a provider without
                // conferenceSettings just has none. Otherwise createExecutableExtension creates
                // the class, and for an IExecutableExtension such as ProviderConferenceSettings it
                // passes this element to setInitializationData.
                providers.add(new ServiceProviderImpl(id, element.getAttribute("communityId"), //$NON-NLS-1$
                        preference == null ? 0 : Integer.parseInt(preference.trim()), configuration,
                        attribute -> element.getAttribute(attribute) == null ? null
                                : element.createExecutableExtension(attribute)));
            } catch (Exception e) {
                logProblem(e, id, "preference"); //$NON-NLS-1$
            }
        }
        // Collections.sort is stable, so providers with equal preference keep registry order:
        // preferences 0, 5, 5 give the two 5s first, in their original order, then the 0.
        Collections.sort(providers, Comparator.comparingInt(ServiceProvider::getPreference).reversed());
        // The guard avoids building the message, which calls toString on every provider, unless
        // FINE logging is on.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Call service providers: " + providers); //$NON-NLS-1$
        }
        return providers;
    }
    /**
     * The message is bound with the exception, the provider id and the attribute that failed, and
     * the exception is passed along for its stack trace.
     */
    static void logProblem(Exception e, String id, String attribute) {
        LOGGER.log(Level.WARNING, NLS.bind(LogMessages.warn_service_provider_problem, new Object[] { e, id, attribute }), e);
    }
}
