package com.ibm.collaboration.realtime.appshare;

import com.ibm.collaboration.realtime.appshare.host.ClassConfiguration;

import java.io.IOException;
import java.util.Properties;

/**
 * An application sharing Host configures itself and handshakes with a connection
 * in order to initiate an application sharing session.
 * In addition to this interface, native libraries may be required in order to perform
 * capture tasks.
 */
public interface Host {
    /**
     * Hosting is not supported on this platform
     */
    int HOSTING_NOT_SUPPORTED = 0;

    /**
     * Hosting is partially supported on this platform.
     * Window host is supported, but Monitor hosting is not.
     */
    int HOSTING_PARTIALLY_SUPPORTED = 1;

    /**
     * Hosting is fully supported on this platform
     */
    int HOSTING_FULLY_SUPPORTED = 2;

    /**
     * Hosting availability reason is unknown or not specified
     */
    int REASON_NOT_SPECIFIED = 0;
    
    /**
     * Hosting is not available due to VM version
     */
    int REASON_VM_NOT_SUPPORTED = 1;
    
    /**
     * Hosting is not available due to security permissions
     */
    int REASON_PERMISSIONS_NOT_GRANTED = 2;
    
    /**
     * Hosting is not available due to operating system version
     */
    int REASON_OS_NOT_SUPPORTED = 3;
    
    /**
     * Hosting is unavailable without installing native libraries.
     */
    int REASON_INSTALL_REQUIRED = 4;
    
    /**
     * Hosting is unavailable without rebooting.
     */
    int REASON_REBOOT_REQUIRED = 5;

    /**
     * Determine if this VM has the ability to access all the libraries or
     * core Java components required to host an application share
     * @return true if the VM is valid
     */
    boolean isValidVM();

    /**
     * Determine hosting availability for this platform
     * @return {@link #HOSTING_FULLY_SUPPORTED}, {@link #HOSTING_PARTIALLY_SUPPORTED},
     *         or {@link #HOSTING_NOT_SUPPORTED}
     * @param properties Input properties to hosting.
     */
    int getAvailability(Properties properties);

    /**
     * Determine why hosting is not available on this platform (if it is not available)
     * @param properties properties to initialize and start application sharing
     * @return {@link #REASON_NOT_SPECIFIED}, {@link #REASON_PERMISSIONS_NOT_GRANTED},
     *         {@link #REASON_VM_NOT_SUPPORTED}, {@link #REASON_OS_NOT_SUPPORTED},
     *         {@link #REASON_INSTALL_REQUIRED}, or {@link #REASON_REBOOT_REQUIRED}
     */
    int getAvailabilityReason(Properties properties);
    
    /**
     * Gets name and version of class configuration being used.
     * @return Utility identities
     */
    ClassConfiguration getClassConfiguration();

    /**
     * Prepare the host for a sharing session.
     * @param properties properties to initialize and start application sharing
     * @param toolbarSettings if platform supports the toolbar
     * @param listener information callback
     * @throws IOException if any errors occur.
     */
    void init(Properties properties, ToolbarSettings toolbarSettings, HostListener listener) throws IOException;

    /**
     * Start sharing
     * @param properties properties to reconfigure the host for the next 
     * share session
     * @throws IOException if any errors occur.
     */
    void startSharing(Properties properties) throws IOException;

    /**
     * Stop sharing
     * @param keepToolbar flag indicating wether or not to keep the toolbar.
     * If a toolbar setting was set through ToolbarSettings on init() 
     * this property is not used.
     * @throws IOException if any errors occur.
     */
    void stopSharing(boolean keepToolbar) throws IOException;

    /**
     * Destroy (clean-up) host, terminating all sharing and related processing.
     */
    void destroy();

    /**
     * Is currently sharing.
     * @return if sharing function is currently being performed
     */
    boolean isSharing();

    /**
     * Pause hosting. The host stops capturing frames and sending them over the
     * network - other attendees stop receiving application sharing updates.
     * @param pause if hosting should be paused.
     */
    void pause(boolean pause);

    /**
     * Resume hosting after pause.
     * All properties from the <code>startSharing</code> method are acceptable
     * here.
     *
     * @param properties properties to start the next sharing session.
     * @throws IOException if any errors occur.
     */
    void resume(Properties properties) throws IOException;

    // The program's side: a host shares windows of a meeting (Object[] { meeting, compressor }).

    void addListener(HostListener listener);

    /**
     * Prepare the host for sharing in a meeting: parms[0] is the meeting, parms[1] (optional)
     * the compressor's name. The listeners then learn whether sharing is available.
     */
    void init(Object[] parms);

    ShareWindow createSharedDesktopWindow();

    ShareWindow createSharedFrameWindow(String title, Object bounds);

    ShareWindow createSharedApplicationWindow(int handle);

    void highlightMonitor(int monitor, boolean show);

    /** The windows that can be shared, as WindowInfo. */
    java.util.List getWindowList();

    /** The monitors that can be shared, as MonitorInfo. */
    java.util.List getMonitorsList();
}
