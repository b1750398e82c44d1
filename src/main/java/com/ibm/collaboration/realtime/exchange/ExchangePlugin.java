package com.ibm.collaboration.realtime.exchange;

import com.ibm.collaboration.realtime.exchange.storage.Storage;
import com.ibm.collaboration.realtime.exchange.storage.StorageFactory;
import com.ibm.collaboration.realtime.ui.WorkbenchAdapter;

import java.util.logging.Logger;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Represent an Exchange Plugin on a IBM Collaboration Client platform
 *
 * 
 */
public class ExchangePlugin extends AbstractUIPlugin  {
	
	private static final Logger logger = Logger.getLogger (ExchangePlugin.class.getPackage().getName());
	
	/**
	 * The plugin identifier
	 */
	public static final String PLUGIN_ID = "com.ibm.collaboration.realtime.exchange";
	
	/**
	 * The plugin
	 */
	private static ExchangePlugin plugin;
	
	/**
	 * The constructor
	 */
	public ExchangePlugin() {
		super();
		// Publishes this instance for getDefault(); it stays there until stop() clears it.
		plugin = this;
	} 

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// The superclass start runs first, so the bundle is set up before storage is queried.
		super.start(context);
		
		// Check for availability of the storage
		Storage storage = StorageFactory.getInstance().getStorage();
		// Without a storage that reports itself valid, the Exchange preference page is filtered
		// out of the workbench. Nothing in this class shows it again later.
		if ( storage == null || ! storage.isValid() )
		{
			// Filter the preference page
			WorkbenchAdapter.getInstance().filterPreferencePage(ExchangePreferences.PREFID);
		}
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before the storage is disposed, so getDefault() already returns null while
		// disposeService() runs.
		plugin = null;
		
        // Destroy the storage instance.
        StorageFactory.getInstance().disposeService();
		
		// The superclass stop runs last, after the storage instance is gone.
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static ExchangePlugin getDefault() {
		return plugin;
	}
}
