/*
 * Plug-in activator that keeps a static handle to its single instance, builds the list of
 * softphone service providers from the extension registry on first request, and picks a media
 * engine class name from another extension point. The provider list and the SIP provider are
 * filled together under the instance lock: asking for the SIP provider builds the list if needed
 * and keeps whichever SIP provider that pass created. Both the provider scan and the media engine
 * scan use isEnabled, so an element is used only when all its condition children are met. stop
 * destroys the SIP provider and clears the static instance.
 */
package com.ibm.collaboration.realtime.telephony.softphone;

import com.ibm.collaboration.realtime.ext.Condition;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.collaboration.realtime.telephony.softphone.media.MediaEngine;
import com.ibm.collaboration.realtime.telephony.softphone.service.SIPSoftphoneServiceProvider;
import com.ibm.collaboration.realtime.telephony.softphone.service.SoftphoneServiceProvider;
import com.ibm.collaboration.realtime.telephony.softphone.strings.LogMessages;
import com.ibm.collaboration.realtime.ui.RtcUIPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends RtcUIPlugin
{
  /** The plug-in identifier */
  private static final String CNAME = Activator.class.getPackage().getName();

  public static final String PLUGIN_ID = CNAME;

  public static final Logger LOGGER = Logger.getLogger(PLUGIN_ID);
  
  
  private static Activator plugin = null;
  
  /**
   * Volatile because getSIPSoftphoneServiceProvider reads it once outside the lock before
   * rechecking inside it.
   */
  private volatile SIPSoftphoneServiceProvider sipServiceProvider = null;
  
  /**
   * Null until the first getSoftphoneServiceProviders call; after that the built list is kept, and
   * providers marked default sit at its front.
   */
  private List softphoneServiceProviders = null;
  
  /**
   * The constructor
   */
  public Activator()
  {
    plugin = this;
  }
  
  public void stop(BundleContext context) throws Exception
  {
    // The finally block makes sure the references are cleared and super.stop runs even when
    // destroy throws.
    try
    {
      if(sipServiceProvider != null)
      {
        sipServiceProvider.destroy();
      }
    }
    finally
    {
      sipServiceProvider = null;
      plugin = null;
      super.stop(context);
    }
  }

  /**
   * Returns the shared instance
   *
   * @return the shared instance
   */
  public static Activator getDefault() 
  {
    return plugin;
  }
  
  /**
   * Return the absolute path to the plugin's data area directory 
   * 
   * @return the path to the plugin's data area directory
   */
  public String getFilePath()
  {
    // The trailing separator lets callers append a file name directly.
    return getStateLocation() + File.separator;
  }
  
  /**
   * Returns the SIPSoftphoneServiceProvider registered as an extension to the SoftphoneServiceProvider extension point
   * @return the SIPSoftphoneServiceProvider extension
   */
  public SIPSoftphoneServiceProvider getSIPSoftphoneServiceProvider()
  {
    // Once a SIP provider is set, later calls return it without taking the lock.
    if(sipServiceProvider == null)
    {
      synchronized(this)
      {
        if(sipServiceProvider == null)
        {
          // Called for its side effect of setting sipServiceProvider; if the list already exists
          // without a SIP provider, nothing is rebuilt and null is returned.
          getSoftphoneServiceProviders();
        }
      }
    }
    return sipServiceProvider;
  }
  
  /**
   * Returns a list of SoftphoneServiceProvider registered as an extension to the SoftphoneServiceProvider extension point
   *
   * @return the list of SoftphoneServiceProvider registered extensions
   */
  public synchronized List getSoftphoneServiceProviders()
  {
    // The instance lock and this null check make the registry scan run at most once.
    if(softphoneServiceProviders == null)
    {
      createSoftphoneServiceProviderExtensions();
    }
    return softphoneServiceProviders;
  }
  
  private void createSoftphoneServiceProviderExtensions()
  {
    // The list stays empty rather than null when the extension point or its extensions are absent,
    // so the scan is not repeated.
    softphoneServiceProviders = new ArrayList(3);
    
    IExtensionPoint extensionPt = Platform.getExtensionRegistry().getExtensionPoint(SoftphoneServiceProvider.EXTENSION_ID);
    
    if(extensionPt != null)
    {
      IExtension[] extensions = extensionPt.getExtensions();
      if(LOGGER.isLoggable(Level.FINE))LOGGER.logp(Level.FINE, CNAME, "createSoftphoneServiceExtensions", 
          new StringBuilder("extensions.length=").append(extensions != null ?extensions.length: 0).toString());
      
      if(extensions != null && extensions.length > 0)
      {
        List impls = new ArrayList();
        // Implementation names already registered with the ServiceHub; when the hub is not
        // initialized this is empty and nothing is excluded on that ground.
        List registeredServiceImplNames = ServiceHub.isInitialized() ? Arrays.asList(ServiceHub.getRegisteredServiceImpls()): new ArrayList();
        
        for(int i=0; i < extensions.length; i++)
        {
          IConfigurationElement configElements[] = extensions[i].getConfigurationElements();
          for(int j=0; j < configElements.length; j++)
          {
            IConfigurationElement element = configElements[j];
            String name = element.getAttribute("name");
            String impl = element.getAttribute("impl");
            String def = element.getAttribute("default");
            boolean isDefault = Boolean.parseBoolean(def);

            // An impl is instantiated only once: if two enabled elements both name impl X, the
            // first becomes a provider and the second falls to the warning below.
            if (isEnabled(element) && !impls.contains(impl) && !registeredServiceImplNames.contains(impl))
            {
              try
              {
                SoftphoneServiceProvider softphoneService = (SoftphoneServiceProvider)element.createExecutableExtension("impl");
                
                if(isDefault) 
                {
                  // Defaults are inserted at index 0, so with defaults A then B the list starts B,
                  // A.
                  softphoneServiceProviders.add(0,softphoneService);
                }
                else 
                {
                  softphoneServiceProviders.add(softphoneService);
                }
                
                // If several SIP providers load, the last one created is kept.
                if(softphoneService instanceof SIPSoftphoneServiceProvider)
                {
                  sipServiceProvider = (SIPSoftphoneServiceProvider)softphoneService;
                }
               
                // Recorded only after creation succeeds, so a later element naming the same impl
                // can still be tried after a failure.
                impls.add(impl);
              }
              catch (Throwable t)
              {
                // A failing provider is logged and skipped; the scan goes on with the next
                // element.
                LOGGER.log(Level.WARNING, t.getMessage(), t);
              }
            }
            else if(impls.contains(impl) || registeredServiceImplNames.contains(impl))
            {
              LOGGER.logp(Level.WARNING, CNAME, "createSoftphoneServiceExtensions",
                          NLS.bind(LogMessages.warn_softphone_call_service_provider_exists, impl));
            }
          }
        }
      }
    }
  }
  
  /**
   * Returns the impl of the last enabled element, unless an enabled default is found first: for
   * enabled A, default B, C the result is B. It is null if no element is enabled.
   */
  public static String getMediaEngineExtension()
  {
    String mediaEngine = null;
    IExtensionPoint extensionPt = Platform.getExtensionRegistry().getExtensionPoint(MediaEngine.EXTENSION_ID);
    if(extensionPt != null)
    {
      IExtension extensions[] = extensionPt.getExtensions();
      if(extensions != null && extensions.length > 0)
      {
        search: for(int i=0; i < extensions.length; i++)
        {
          IConfigurationElement configElements[] = extensions[i].getConfigurationElements();
          for(int j=0; j < configElements.length; j++)
          {
            IConfigurationElement element = configElements[j];
            String name = element.getAttribute("name");
            String impl = element.getAttribute("impl");
            String def = element.getAttribute("default");
            boolean isDefault = Boolean.parseBoolean(def);
            if(LOGGER.isLoggable(Level.FINE)) 
            {
              LOGGER.logp(Level.FINE, CNAME, "getMediaEngineExtension", new StringBuffer("name=")
              .append(name).append(" impl=").append(impl).append(" default=").append(isDefault).toString());
            }

            if (isEnabled(element))
            {
              mediaEngine = impl;
              // The labeled break leaves both loops at the first enabled default.
              if (isDefault) break search;
            }
          }
        }
      }
    }

    if(LOGGER.isLoggable(Level.FINE)) 
    {
      LOGGER.logp(Level.FINE, CNAME, "getMediaEngineExtension", new StringBuffer("mediaEngine=")
      .append(mediaEngine).toString());
    }
    
    return mediaEngine;
  }
  
  /**
   * True when there are no condition children; otherwise every condition must be met, and the
   * check stops at the first one that fails.
   */
  private static boolean isEnabled(IConfigurationElement element)
  {
    boolean enabled = true;
    IConfigurationElement conditions[] = element.getChildren("condition");
    if (conditions != null && conditions.length > 0){
      for(int i=0; i < conditions.length; i++)
      {
        IConfigurationElement condition = conditions[i];
        enabled = new Condition(condition).isMet();
        if (!enabled)
        {
          break;
        }
      }
    }
    return enabled;
  }

}
