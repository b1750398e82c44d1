package com.ibm.collaboration.realtime.appshare.host;

import com.ibm.collaboration.realtime.appshare.connection.Connection;
import com.ibm.collaboration.realtime.appshare.spi.ASToolbar;
import com.ibm.collaboration.realtime.appshare.spi.Capturer;
import com.ibm.collaboration.realtime.appshare.spi.ChangeDetector;
import com.ibm.collaboration.realtime.appshare.spi.Compressor;
import com.ibm.collaboration.realtime.appshare.spi.MouseCapturer;
import com.ibm.sametime.appshare.model.EffectiveNetworkBandwidth;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Base for platform-specific sets of capture, compression and connection classes. Static state
 * records the candidate configurations, the one last chosen, and the hosting level and reason it
 * produced.
 */
public abstract class ClassConfiguration {

    protected final static Logger logger = Logger.getLogger(ClassConfiguration.class.getName());

    private static final String      PROPERTY_REGION_SELECTOR  = "regionSelector";
    private static final String      PROPERTY_GRABBER          = "grabber";
    private static final String      PROPERTY_CAPTURER         = "capturer";
    private static final String      PROPERTY_COMPRESSOR       = "compressor";
    private static final String      PROPERTY_CHANGE_DETECTOR  = "changeDetector";
    private static final String      PROPERTY_MOUSE_CAPTURER   = "mouseCapturer";

    // Common classes that should be used by all configurations
    protected SelectionServices      selectionService          = null;
    protected RegionSelector         regionSelector            = null;
    protected RegionFactory          regionFactory             = null;
    protected Grabber                grabber                   = null;
    protected Capturer               capturer                  = null;
    protected Compressor             compressor                = null;
    protected ChangeDetector         changeDetector            = null;
    protected MouseCapturer          mouseCapturer             = null;
    protected ASToolbar              toolbar                   = null;
    protected Connection             connection                = null;
    protected AppTracker             appTracker                = null;
    protected NativeLibLoader        libLoader                 = null;
    protected EffectiveNetworkBandwidth bandwidthTracker       = null;
    
    // Level of hosting support and its reason code.
    protected static int            levelOfHostingSupported           = -1;
    protected static int            levelOfHostingReason           = -1;    
    
    // Storage fields for the classConfiguration info
    protected static ClassConfiguration[] classConfigurationArray    = null;
    protected static ClassConfiguration   bestFitConfiguration     = null;        
		
    // The availability of this configuration -- determined, in part, by availability of
    // other classes.
    protected Integer                availability              = null;

    // The reason for non-availability (if any) of this configuration.
    protected int availabilityReason;
    
    // Mutex to lock on
    private final Object MUTEX = new Object();

    // The 'loaded' state of the library
    protected boolean libraryLoaded = false;
    
    // The file name of the installed native executable.
    protected String executableFileName = null;
    
	// ** Abstract methods (subclasses MUST override these methods). **

    /**
     * The init method parameterizes all the classes of the configuration.  If
     * it encounters any errors it throws an exception indicating that
     * there was a problem.  The getBestClassConfiguration method will catch the
     * exception and continue processing the next classConfiguration of
     * the available class configurations.
     */
    public abstract void init(Properties props)
        throws IOException, PrivilegedActionException, ClassNotFoundException, IllegalAccessException, InstantiationException;
    
    public abstract void destroy();
    
    /**
     * Returns true if the host OS is a preferred OS for this configuration.  
	 * 
	 * @return  - true of false if this is the preferred configuration for this hostOS
     */
	protected abstract boolean isPreferredOS(String hostOS);

    /**
     * Must call setAvailability. getAvailability unboxes the field right after this call and
     * throws NullPointerException if it is still null.
     */
    protected abstract void determineAvailability(String hostOS);

    public abstract void createConnections(Properties props)
        throws IOException;
    
    // **  Static methods ***
    
    // set
    public static void setAvailableConfigurations(
        ClassConfiguration[] ac) {
        classConfigurationArray = ac;
    }
    
    // get
    public static ClassConfiguration[] getAvailableConfigurations() {
        return classConfigurationArray;
    }

    /**
     * Returns whether the host OS name contains the preferred OS name,
     * ignoring case.
     * 
     * @param prefOS - preferred OS
     * @param hostOS - current OS
	 * 
	 * @return true if supported os
     */
    public boolean osIsSupported(String prefOS, String hostOS) {
        boolean retval = true;
        if (hostOS.toLowerCase().indexOf(prefOS.toLowerCase()) == -1)
            retval = false;
        return retval;
    }

    /**
     * Returns the availability of this configuration for the specified OS:
     * 2 if it is fully supported, 1 if it is partially supported, any other
     * value if it is not suitable for hosting.
     * @param hostOS
     *            - current OS
	 * 
	 * @return The overall availability of this configuration
     */
    public int getAvailability(String hostOS) {
        if (availability == null) {
            determineAvailability(hostOS);
        }
        return availability.intValue();
    }

    protected void setAvailability(int avail) {
        availability = avail;
    }
    
    public int getAvailabilityReason(String hostOS) {
        if (availability == null) {
            determineAvailability(hostOS);
        }
        return availabilityReason;
    }
    
    protected void setAvailabilityReason(int reason) {
        availabilityReason = reason;
    }

    public RegionFactory getRegionFactory() {
        return regionFactory;
    }
    
    public Capturer getCapturer() {
        return capturer;
    }

    public ChangeDetector getChangeDetector() {
        return changeDetector;
    }
    
    public Compressor getCompressor() {
        return compressor;
    }
    
    public Grabber getGrabber() {
        return grabber;
    }
    
    public MouseCapturer getMouseCapturer() {
        return mouseCapturer;
    }
    
    public RegionSelector getRegionSelector() {
        return regionSelector;
    }

    /**
     * The Connection method sets the connection.
     * 
     * @param c
     *            - connection to set
     */
    public void setConnection(Connection c) {
        connection = c;
    }
    
    public Connection getConnection() {
        return connection;
    }    
    
    /**
     * getToolbar retrieves the OS specific toolbar
     * @return ASToolbar 
     */
    public ASToolbar getToolbar() {
        return toolbar;
    }

    /**
     * getAppTracker retrieves the OS specific appTracker
     * @return AppTracker 
     */
    public AppTracker getAppTracker() {
        return appTracker;
    }
    
    public void setRegionFactory(RegionFactory factory) {
        regionFactory = factory;
    }

    public void setCapturer(Capturer capturer) {
        this.capturer = capturer; 
    }
    
    public void setChangeDetector(ChangeDetector changeDetector) {
    	this.changeDetector = changeDetector;
    }
    
    public  void setCompressor(Compressor compressor) {
    	this.compressor = compressor;
    }
    
    public void setGrabber(Grabber localGrabber) {
    	this.grabber = localGrabber;
    }
    
    public void setMouseCapturer(MouseCapturer mouseCapturer) {
    	this.mouseCapturer = mouseCapturer;
    }

    public void setRegionSelector(RegionSelector selector) {
        this.regionSelector = selector;
    }

    public void setToolbar(ASToolbar tb) {
        toolbar = tb;
    }

    public void setAppTracker(AppTracker tracker) {
        appTracker = tracker;
    }
    
    /**
     * This method returns the best configuration for the
     * AppShare Manager to use. This configuration is found by testing the
     * availability of the classes.
     */
    public static ClassConfiguration getBestClassConfiguration(Properties props) {
        ClassConfiguration retval = null;
        boolean prefConfigFound = false;
        ClassConfiguration[] configArray = getAvailableConfigurations();
        String hostOSName = getOSName();
        
        // Reset on every call so results from an earlier selection do not carry over.
        levelOfHostingSupported = 0;
        levelOfHostingReason    = 0;
        
        for (int i = 0; i < configArray.length; i++) {
            if (configArray[i].getAvailability(hostOSName) == 2) {
                prefConfigFound = true;
                try {
                    logger.fine("found Fully Supported Configuration: "
                        + configArray[i].getClass().getName());
                    configArray[i].init(props);
                    retval = configArray[i];
                    levelOfHostingSupported = 2;
                    levelOfHostingReason = 0;
                    break;
                } catch (IOException e) {
                    levelOfHostingReason = configArray[i].getAvailabilityReason(hostOSName);
                } catch (PrivilegedActionException e) {
                    levelOfHostingReason = configArray[i].getAvailabilityReason(hostOSName);
                } catch (ClassNotFoundException e) {
                    levelOfHostingReason = configArray[i].getAvailabilityReason(hostOSName);
                } catch (IllegalAccessException e) {
                    levelOfHostingReason = configArray[i].getAvailabilityReason(hostOSName);
                } catch (InstantiationException e) {
                    levelOfHostingReason = configArray[i].getAvailabilityReason(hostOSName);
                }
            } else if (configArray[i].getAvailability(hostOSName) == 1) {
                try {
                    logger.fine("found Partially Supported Configuration: "
                        + configArray[i].getClass().getName());
                    configArray[i].init(props);
                    retval = configArray[i];
                    levelOfHostingSupported = 1;
                    // Reason 2 when the OS name could not be read. Reason 3 when no full or
                    // preferred-OS configuration came before this one. Otherwise the earlier
                    // reason stands.
                    if (hostOSName.equals(""))
                        levelOfHostingReason = 2;
                    else if (!prefConfigFound)
                        levelOfHostingReason = 3;
                } catch (IOException e) {
                    levelOfHostingReason = configArray[i].getAvailabilityReason(hostOSName);
                } catch (PrivilegedActionException e) {
                    levelOfHostingReason = configArray[i].getAvailabilityReason(hostOSName);
                } catch (ClassNotFoundException e) {
                    levelOfHostingReason = configArray[i].getAvailabilityReason(hostOSName);
                } catch (IllegalAccessException e) {
                    levelOfHostingReason = configArray[i].getAvailabilityReason(hostOSName);
                } catch (InstantiationException e) {
                    levelOfHostingReason = configArray[i].getAvailabilityReason(hostOSName);
                }
            } else if (configArray[i].isPreferredOS(hostOSName)) {
                logger
                    .fine("found Preferred OS Configuration: "
                        + configArray[i].getClass().getName());
                prefConfigFound = true;
                levelOfHostingReason = configArray[i].getAvailabilityReason(hostOSName);
            } else {
                logger.fine("no match for Configuration: "
                    + configArray[i].getClass().getName());
            }
        }
        
        bestFitConfiguration = retval;
        
        return bestFitConfiguration;
    }

    /**
     * This method returns the best configuration for the
     * AppShare Manager to use, as last determined by
     * getBestClassConfiguration(Properties).
     */
    public static ClassConfiguration getBestClassConfiguration() {
        return bestFitConfiguration;
    }

    /**
     * Runs privileged so the property can be read under a security manager. Any failure returns
     * the initial empty name.
     */
    private static String getOSName() {
        String retstr = "";
        try {
      		retstr = (String)AccessController.doPrivileged(
                    new PrivilegedExceptionAction() {
            	        public Object run()
            	                            throws SecurityException {
            	            String s = System.getProperty("os.name");            	
            	            return s;
                	      }
            	    }
            	);
      	} catch (Exception e) {
      		logger.fine("Permissions not granted.  Unable to determine OS");
      	}
        return retstr;
	}
    
    /**
     * This method returns the supportLevel and reason code of hosting
     * support for this client, determining them first if necessary.
     */
    public static Object[] getHostAvailability(Properties props) {
        Object[] retval = new Object[2]; 
        if (levelOfHostingSupported == -1) {
            getBestClassConfiguration(props);
        }
        retval[0] = Integer.valueOf(levelOfHostingSupported);
        retval[1] = Integer.valueOf(levelOfHostingReason);
        return retval;
    }    

    /**
     * This method returns true if the VM it is running on provides
     * java.util.regex.  If a JVM does not have this support, this
     * method will return false.
     */
    public static boolean isValidVM() {  
        boolean retval = true;
        try {
            Class.forName("java.util.regex.Matcher");
        } catch (Exception e) {
            retval = false;
        }
        return retval;
    }

    /**
     * Check to see if any of the classes were passed in the properties.
     * If they are, put in the pre-built versions of these classes.
     */
    protected void setClassesFromProperties(Properties props) {
        Class importedClazz = null;
        
        if (props == null)
            return;
            
        Object item = props.get(PROPERTY_REGION_SELECTOR);
        
        if (item != null) {
            regionSelector = (RegionSelector)item;
        }
        
        item = props.get(PROPERTY_GRABBER);
        
        if (item != null) {
            grabber = (Grabber)item;
        }
        
        item = props.get(PROPERTY_CAPTURER);
        
        if (item != null) {
            capturer = (Capturer)item;
        }
        
        item = props.get(PROPERTY_COMPRESSOR);
        
        if (item != null) {
            compressor = (Compressor)item;
        }
        
        item = props.get(PROPERTY_CHANGE_DETECTOR);
        
        if (item != null) {
            changeDetector = (ChangeDetector)item;
        }
        
        item = props.get(PROPERTY_MOUSE_CAPTURER);
        
        if (item != null) {
            mouseCapturer = (MouseCapturer)item;
        }
    }

	public SelectionServices getSelectionService() {
		return selectionService;
	}
   
	public void setSelectionService(SelectionServices service) {
		selectionService = service;
	}
	
	public NativeLibLoader getLibLoader() {
		return libLoader;
	}
	
	public void setLibLoader(NativeLibLoader loader) {
		libLoader = loader;
	}

	public EffectiveNetworkBandwidth getBandwidthTracker() {
		return bandwidthTracker;
	}
	
	public void setBandwidthTracker(EffectiveNetworkBandwidth tracker) {
		bandwidthTracker = tracker;
	}

    /**
     * Load the appropriate native library.  
     *
     * @throws java.util.MissingResourceException If the requested library could not
     *  be found.
     * @throws UnsatisfiedLinkError If unable to load the appropriate resources
     */
    public void loadNativeLibrary() throws MissingResourceException, UnsatisfiedLinkError {
    	synchronized (this.MUTEX) {
    		if (!this.libraryLoaded && this.libLoader != null) {
    			this.libLoader.loadNativeLib("AppShareLibrary");
    			this.libraryLoaded = true;
    		}
    	}    
    }
    
    /**
     * Returns the file name of the installed executable.  Returns null if
     * no executable exists or the installation was not performed.
     */
    public String installNativeExecutable() {
    	String fileName = null;
    	if (this.executableFileName == null) {
	    	synchronized (this.MUTEX) {
	    		if (!this.libraryLoaded && this.libLoader != null) {
	    			fileName = this.libLoader.installNativeExecutable(null, "AppShareExecutable");
	    			this.executableFileName = fileName;
	    		}
	    	}
    	} else {
    		fileName = this.executableFileName;
    	}
    	return fileName;
    } 
    
    
}
