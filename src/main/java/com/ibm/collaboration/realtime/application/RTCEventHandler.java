/*
 * Handles application-level message events on the GUI side. It registers for initialization,
 * system tray update, chat window open/close and policy change events, then dispatches each one in
 * guiHandleMessageEvent. Initialization posts two reporting records, one describing the operating
 * system and one listing build properties. Tray updates change the tooltip, and window events keep
 * a static count readable through getOpenChatWindowCount. A change to the AllowUserPluginUpdates
 * policy on the default community hides or shows the Eclipse update preference page when running
 * standalone.
 */
package com.ibm.collaboration.realtime.application;

import com.ibm.collaboration.realtime.application.strings.DynamicMessages;
import com.ibm.collaboration.realtime.application.strings.LogMessages;
import com.ibm.collaboration.realtime.application.strings.Messages;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventGuiAdapter;
import com.ibm.collaboration.realtime.magiccarpet.StandardMessageEventConstants;
import com.ibm.collaboration.realtime.messages.ApplicationReportingRecordMessage;
import com.ibm.collaboration.realtime.ui.UiPlugin;
import com.ibm.collaboration.realtime.ui.WorkbenchAdapter;
import com.ibm.collaboration.realtime.util.ProductVersion;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The RTC event handler implementation.
 */
public class RTCEventHandler extends MessageEventGuiAdapter {
    /**
     * The code for the "/app/systemtray/update" message event.
     */
    MessageEventCode SystemTrayUpdate =
            new MessageEventCode("/app/systemtray/update");

    /**
     * The package logger.
     */
    private static final Logger logger =
            Logger.getLogger(RTCEventHandler.class.getPackage().getName());


    /**
     * The count of open chat windows.
     */
    private static int openChatWindowCount = 0;
    
    /**
     * The preference page for disabling updates
     */
    private static final String ECLIPSE_INSTALL_PREF_PAGE= "org.eclipse.update.internal.ui.preferences.MainPreferencePage";
    
    /**
     * Subscribes to the five event codes tested in guiHandleMessageEvent, after the superclass
     * registration. It also publishes three localized strings in UiPlugin under fixed keys.
     */
    protected void registerEvents() 
    {
    	super.registerEvents();
        registerEventListener(StandardMessageEventConstants.InitializeCommand);
        registerEventListener(SystemTrayUpdate);
        
        registerEventListener(MessageEventConstants.ImWindowOpened);
        registerEventListener(MessageEventConstants.ImWindowClosed);
        
        registerEventListener( MessageEventConstants.PolicyChanged );
        
		UiPlugin.getDefault().setSharedString("com.ibm.collaboration.realtime.application.open_window_exit_prompt_title",
				Messages.ibmLotusSametimeConnect);

		UiPlugin.getDefault().setSharedString("com.ibm.collaboration.realtime.application.open_window_exit_prompt_content",
				DynamicMessages.openWindowExitPrompt);

		UiPlugin.getDefault().setSharedString("com.ibm.collaboration.realtime.application.about_sametime_dots",
				Messages.about_sametime_dots);


    }
    
    /**
     * The window count is net: each opened event adds one and each closed event subtracts one, so
     * three opens and one close leave 2.
     */
    public void guiHandleMessageEvent(MessageEvent event) {
        if (event.matches(MessageEventConstants.ImWindowOpened)) {
        	openChatWindowCount++;
        } 
        else if (event.matches(MessageEventConstants.ImWindowClosed)) {
        	openChatWindowCount--;
        }
        else if ( event.matches(MessageEventConstants.PolicyChanged)) {
        	handlePolicyChanged( event );
        }
        else if (event.matches(StandardMessageEventConstants.InitializeCommand)) {
            // Post the application information for the receipt
            ApplicationReportingRecordMessage arrm = new ApplicationReportingRecordMessage();
            arrm.setResource("Sametime");            
            // First record has the form "os/name:<os.name>,version:<v>". Here v is os.version,
            // except on Linux, where getLinuxVersion supplies a distribution name, for example
            // "os/name:Linux,version:RedHat".
            StringBuffer sb = new StringBuffer();
            sb.append("os/name:");
            sb.append(System.getProperty("os.name"));   
            sb.append(",version:");
            if (!System.getProperty("os.name").equals("Linux"))
            {
                sb.append(System.getProperty("os.version"));
            }
            else
            {
                sb.append(getLinuxVersion());
            }                        
            String description = sb.toString();
            arrm.setDescription(description);
            arrm.post();
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogMessages.RTCEventHandler_8 + description);
            }

            // Get Sametime component version information for receipt
            String EQUALSYMBOL = "/";
            Properties p = ProductVersion.getBuildProperties();
            arrm = new ApplicationReportingRecordMessage();
            arrm.setResource("Sametime");

            // All components as key/value pair separated by comma
            sb = new StringBuffer();
            sb.append("version");
            sb.append(EQUALSYMBOL);
            // When the eclipse.vm system property is absent, build.type is set to IDE before the
            // properties are listed. This replaces any existing build.type value.
            if (System.getProperty("eclipse.vm") == null)
            {
                p.setProperty("build.type","IDE");
            }
            int cnt = 0;

            // Second record is "version/" followed by key:value pairs joined with commas, then a
            // final os.name entry; cnt suppresses the comma before the first pair. For example,
            // properties a=1 and b=2 give "version/a:1,b:2,os.name:Linux", in whatever order
            // propertyNames returns.
            Enumeration names = p.propertyNames();
            while (names.hasMoreElements()) {
                String key   = (String) names.nextElement();
                String value = p.getProperty(key);
                if (cnt > 0)
                {
                    sb.append(",");
                }
                sb.append(key);
                sb.append(":");
                sb.append(value);
                cnt++;
            }
            sb.append(",");
            sb.append("os.name:");
            sb.append(System.getProperty("os.name"));   
            
            description = sb.toString();
            arrm.setDescription(description);
            arrm.post();
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogMessages.RTCEventHandler_7 + description);
            }
        }
        else if (event.matches(SystemTrayUpdate)) {
			final String toolTipText =
				(String)
				event.getProperty("toolTipText");
                
            // A tray update event without a toolTipText property leaves the current tooltip as it
            // is.
            if (toolTipText != null) {
                RTCMenuManager.setToolTipText(toolTipText);
            }
        }         
    }

	private void handlePolicyChanged(MessageEvent event) 
	{
		final String policyKey = (String) event.getProperty( "policyKey" );
		// Acts only on the AllowUserPluginUpdates key in standalone mode, and only when the
		// event's connectionUID matches the default community's id. Policy changes from secondary
		// communities are ignored. policyValue is then cast to Boolean: false filters the Eclipse
		// update preference page, true restores it.
		if( "AllowUserPluginUpdates".equals(policyKey) && 
				WorkbenchAdapter.isStandalone() ) 
		{
			final String communityUid = (String) event.getProperty( "connectionUID" );
			final Community community = CommunityUtil.getDefaultCommunity();
			if( community.getId().equals( communityUid ) ) {
				
				final boolean allowPluginUpdates = ((Boolean)event.getProperty( "policyValue" )).booleanValue();
			
				if (allowPluginUpdates == false) 
				{
					WorkbenchAdapter
							.getInstance()
							.filterPreferencePage(ECLIPSE_INSTALL_PREF_PAGE);
				} 
				else 
				{
					WorkbenchAdapter.getInstance().unfilterPreferencePage(
							ECLIPSE_INSTALL_PREF_PAGE);
				}
			}
		}
	}

	/**
	 * Returns the number of opened minus closed chat window events counted so far.
	 */
	public static int getOpenChatWindowCount() {
		return openChatWindowCount;
	}

	private String getLinuxVersion()
	{
	    final String OPENCLIENT_RELEASE        = "/etc/openclient-release";
	    final String C4EB_RELEASE              = "/etc/c4eb-release";    
	    final String SUSE_RELEASE              = "/etc/SuSE-release";
	    final String SUSE_RELEASE_ALTERNATE    = "/etc/SUSE-release";
	    final String REDHAT_RELEASE            = "/etc/redhat-release";
	        
	    String value = null;
	    File releaseFile = null;

	    releaseFile = new File(OPENCLIENT_RELEASE);
	    // Release files are checked in a fixed priority order, and each test requires value to
	    // still be null, so the first existing file wins. With both SuSE-release and
	    // redhat-release present the result is "SUSE". If none exist the result is "Other".
	    if (value == null && releaseFile.exists())
	    {
	        value = "IBM OpenClient";
	    }

	    releaseFile = new File(C4EB_RELEASE);
	    if (value == null && releaseFile.exists())
	    {
	        value = "IBM c4eb";
	    }

	    releaseFile = new File(SUSE_RELEASE);
	    if (value == null && releaseFile.exists())
	    {
	        value = "SUSE";
	    }
	    
	    releaseFile = new File(SUSE_RELEASE_ALTERNATE);
	    if (value == null && releaseFile.exists())
	    {
	        value = "SUSE";
	    }
	    
	    releaseFile = new File(REDHAT_RELEASE);
	    if (value == null && releaseFile.exists())
	    {
	        value = "RedHat";
	    }
	    if (value == null)
	        value = "Other";
	    
	    return value;
	}

}
