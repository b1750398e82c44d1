/*
 * Reacts to community login and status events by refreshing the system tray icon. On a type 1
 * login event it also registers two capabilities with the core plugin. Every tray update goes
 * through asyncUpdateTrayIcon, which hands the work to the SWT display thread, so the listener
 * methods can be called from any thread. Capability values are read from ProductVersion and from
 * the plugin preferences when the event arrives.
 */
package com.ibm.collaboration.realtime.application;

import com.ibm.collaboration.realtime.capability.CapabilityUtil;
import com.ibm.collaboration.realtime.im.community.CommunityLifecycleEvent;
import com.ibm.collaboration.realtime.im.community.CommunityListener;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityServiceEvent;
import com.ibm.collaboration.realtime.im.community.CommunityStatusEvent;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.util.ProductVersion;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.swt.widgets.Display;

public class CommunityAdapter implements CommunityListener {

	public CommunityAdapter() {
	}

	public void handleCommunityLoginEvent(CommunityLoginEvent event) {
		switch (event.getType()) {

		// Type 1 refreshes the combined status first, then registers the product version and the
		// nway rich text capability. Type 2 only refreshes the status, and type 4 sets tray value
		// 9 directly.
		case 1:
			updateMultiCommunityStatus();
			registerProductVersion();
			registerNwayRichText();
			break;
	
		case 2:
			updateMultiCommunityStatus();
			break;

		case 4:
			asyncUpdateTrayIcon(9);
			break;

		default:
			break;
		}
	}

	public void handleCommunityLifecycleEvent(CommunityLifecycleEvent event) {
		switch (event.getType()) {
		default:
			break;
		}
	}

	public void handleCommunityServiceEvent(CommunityServiceEvent event) {
	}

	public void handleCommunityStatusEvent(CommunityStatusEvent event) {
		asyncUpdateTrayIcon( PeopleUtil.convertFromRtcStatus(event.getStatus()) );
	}

	/**
	 * asyncExec queues the runnable without waiting, so the tray update happens later on the UI
	 * thread. The null check skips the update when RTCMenuManager has no instance yet.
	 */
	private void asyncUpdateTrayIcon( final int status ) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				RTCMenuManager menuMgr = RTCMenuManager.getInstance();
				if( menuMgr != null ) {
					menuMgr.updateTrayIcon( status );
				}
			}
		});
	}
	
	private void updateMultiCommunityStatus() {
		int status = CommunityUtil.getMultiCommunityStatus();
		// Statuses 1 and 2 both give tray value -1, and status 0 gives 0. Any other value leaves
		// the icon unchanged.
		switch (status) {
		case 0:
			asyncUpdateTrayIcon(0);
			break;
		case 1:
			asyncUpdateTrayIcon(-1);
			break;
		case 2:
			asyncUpdateTrayIcon(-1);
			break;
		default:
			break;
		}
	}
	
	private void registerNwayRichText() {
		Preferences preferences = RTCMainPlugin.getDefault().getPluginPreferences();
		String enableNwayRichText = preferences.getString("enableNwayRichText");
		CapabilityUtil.registerCapability("nwayrichText", 
				enableNwayRichText, 
				"com.ibm.collaboration.realtime.core");
	}
	
	private void registerProductVersion() {
		String release = ProductVersion.getRelease();
		// A null, blank or "unknown" release is registered as plain "unknown" and the build tag is
		// never read. Otherwise a usable build tag is appended after a comma, so release R1 with
		// tag B7 becomes "R1,B7"; a null, blank or "unknown" tag leaves the release alone.
		if ( release == null || release.trim().length() == 0 || release.equals("unknown") )
		{
			release = "unknown";
		}
		else
		{
			String buildTag = ProductVersion.getCoreBuildTag();
			if ( buildTag != null && buildTag.trim().length() > 0 && !buildTag.equals("unknown") )
			{
				release += ',' + buildTag;
			}
		}
		CapabilityUtil.registerCapability( "com.ibm.st.cap.prodVersion", 
				release, 
				"com.ibm.collaboration.realtime.core");
	}
	
}
