/*
 * Plug-in activator that keeps its running instance in a static field between start and stop, so
 * getDefault returns null before start and after stop. On start it asks ProviderFactory for a
 * service provider manager and logs that manager's providers.
 */
package com.ibm.collaboration.realtime.telephony.core;

import com.ibm.collaboration.realtime.telephony.internal.provider.ProviderFactory;
import java.util.logging.Logger;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The telephony core plug-in. It declares the extension points for call service providers, call
 * validators and telephone number services; on start it loads and logs the call service providers.
 */
public class TelephonyCorePlugin extends Plugin {
    public static final String PLUGIN_ID = "com.ibm.collaboration.realtime.telephony.core"; //$NON-NLS-1$
    private static final Logger LOGGER = Logger.getLogger(TelephonyCorePlugin.class.getName());
    private static TelephonyCorePlugin _plugin = null;

    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set after super.start, so getDefault returns the instance only once the bundle has
        // started.
        _plugin = this;
        LOGGER.info("Call service providers: " + ProviderFactory.getInstance().createServiceProviderManager().getProviders()); //$NON-NLS-1$
    }
    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop, so callers stop getting the instance as soon as shutdown
        // begins.
        _plugin = null;
        super.stop(context);
    }
    public static TelephonyCorePlugin getDefault() {
        return _plugin;
    }
}
