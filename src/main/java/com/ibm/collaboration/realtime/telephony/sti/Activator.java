package com.ibm.collaboration.realtime.telephony.sti;

import com.ibm.collaboration.realtime.telephony.sti.service.STICallServiceProvider;
import com.ibm.collaboration.realtime.util.PlatformUtil;
import com.ibm.rcp.platform.IShutdownListener;
import com.ibm.rcp.platform.PersonalityPlatform;

import java.io.IOException;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin implements IShutdownListener
	{
	// The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.collaboration.realtime.telephony.sti";
 
	/** Key for the configurable SUT host preference */
	private static final String SUT_HOST = "sutHost";
	
	/** Key for the configurable SUT host excludes preference */
	private static final String SUT_HOST_EXCLUDES = "sutHostExcludes"; 
	
	/** Empty list of SUT host excludes */
	private static final String[] NO_EXLCUDES = new String[0];	 	
	
	/** The shared instance */
	private static Activator plugin;
	
	/** {@inheritDoc} */
	public Activator()
	{
		super();
		plugin = this;
	}

	/** {@inheritDoc} */
	public void start(BundleContext context)
			throws Exception 
	{
		super.start(context);
		
		// Add a shutdown listener
		if (PlatformUtil.isSutEnabled())
			{
			// Registered only when SUT is enabled, so handleShutdown and the
			// STICallServiceProvider shutdown run only in that case.
			PersonalityPlatform.addShutdownListener(this);			
			}
	}

	/** {@inheritDoc} */
	public void stop(BundleContext context)
			throws Exception 
	{
		// From here on getDefault returns null, so the preference accessors below fail if called
		// after stop.
		plugin = null;
		super.stop(context);
	}

	/** Returns the shared instance */
	public static Activator getDefault() 
	{
		return plugin;
	}

	/** Returns an image descriptor for the image file at the given plug-in relative path */
	public static ImageDescriptor getImageDescriptor(String path) 
		{
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
		}

	/** {@inheritDoc} */
	public boolean handleShutdown() 
		{
		STICallServiceProvider.handleShutdown();
		
		return true;
		}
	
	/**
	 * Gets the host name to use for the SUT server
	 */
	public String getSUTHost()
		{
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		
		return store.getString(SUT_HOST);
		}	
	
	/**
	 * Gets the list of the host names to exclude when trying to connect to the SUT server.
	 */
	public String[] getSUTHostExcludes()
		{
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
				
		String hosts = store.getString(SUT_HOST_EXCLUDES);
		// An empty string yields no excludes. Entries are not trimmed, and split drops trailing
		// empty ones: "a, b," gives "a" and " b".
		if (hosts!=null && hosts.length()>0)
			{
			return hosts.split(",");
			}
		
		return NO_EXLCUDES;
		}
	
	/**
	 * Sets the list of the host names to exclude when trying to connect to the SUT server
	 */
	public void setSUTHostExcludes(String hosts)
		{
		// The cast requires the plug-in preference store to be persistent; otherwise this throws
		// ClassCastException.
		IPersistentPreferenceStore store = (IPersistentPreferenceStore)Activator.getDefault().getPreferenceStore();
		store.setValue(SUT_HOST_EXCLUDES, hosts);
		
		try
			{
			// An IOException here is ignored, so the new value stays in the store in memory but
			// may not be written out.
			store.save();
			}
		catch (IOException e)
			{
			}
		}
	}
