/*
 * Static helpers for the application. They locate the Eclipse workspace as a URL or directory,
 * report whether the workbench is running, and replace the EST and MST ICU default time zones.
 * They also remove a fixed set of pages from the workbench preference dialog. Preference filtering
 * searches the tree from the root nodes downward by exact id match.
 */
package com.ibm.collaboration.realtime.application;

import com.ibm.collaboration.realtime.ui.WorkbenchAdapter;
import com.ibm.icu.util.TimeZone;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.PlatformUI;

public class RTCAppUtils {

	private static String SAMETIME_PARENT_PREF_PAGE = "com.ibm.collaboration.realtime.application.prefs.SametimePreferencePage";
	
	/**
	 * Returns the Eclipse workspace URL.
	 * @return the workspace URL.
	 * @throws IOException
	 */
	public static URL getWorkspaceUrl() throws IOException {
		// Platform.resolve turns the instance location URL into a native URL. getWorkspaceDir then
		// builds a File from that URL's path part.
		return Platform.resolve(Platform.getInstanceLocation().getURL());
	}

	/**
	 * Returns the Eclipse workspace dir.
	 * @return the workspace dir.
	 * @throws IOException
	 */
	
	public static File getWorkspaceDir() throws IOException {
        return new File(getWorkspaceUrl().getFile());
	}
	
	public static boolean isStandalone() {
		int counter = 0;
		// The result comes straight from WorkbenchAdapter.isRunning.
		return WorkbenchAdapter.isRunning();
	}
	

	// Maps the EST and MST default time zones to their region-based ids.
	public static void remapJvmTimezones() {
		final String defaultTimezoneId  = com.ibm.icu.util.TimeZone.getDefault().getID();
		if (defaultTimezoneId.equals("EST")) {
			// Only the exact ids EST and MST are replaced; any other default id is left unchanged.
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));			
		} else if (defaultTimezoneId.equals("MST")) {
			TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
		}
	}


    /**
     * Each id is searched for separately, walking the preference tree on every call. An id that is
     * not present removes nothing.
     */
    public static void filterPreferencePages() {
		filterPreferencePage( "com.ibm.collaboration.realtime.privacy.PrivacyPreferencePage" );
		filterPreferencePage( "com.ibm.collaboration.realtime.locationawareness.LocationProfilePreferences" );		
		filterPreferencePage( "com.ibm.collaboration.realtime.filetransfer.prefs" );
		filterPreferencePage( "com.ibm.collaboration.realtime.meetings.MeetingPreferencesPage" );		
		filterPreferencePage( "com.ibm.collaboration.realtime.palettes.page1" );
		filterPreferencePage( "com.ibm.collaboration.realtime.telephony.ui.preferences.TelephonyAudioVideoPreferencePage" );
		filterPreferencePage( "com.ibm.rtc.meetings.telephony.ui.preferences.telephonyavreferralpage" );
	}

    
	public static void filterPreferencePage( String prefPage ) {
		PreferenceManager prefMgr = PlatformUI.getWorkbench()
				.getPreferenceManager();

		IPreferenceNode[] rootNodes = prefMgr.getRootSubNodes();
		if( rootNodes == null ) {
			return;
		}
		
		// At the root level, a match is removed and the loop stops, so root nodes after it are not
		// searched. Nodes before the match have already had their subtrees searched.
		for (int i = 0; i < rootNodes.length; i++) {
			IPreferenceNode node = rootNodes[i];
			if (node.getId().compareTo(prefPage) == 0) {
				prefMgr.remove(node);
				break;
			}
			filterPreferencePage( prefPage, node );
		}
	}


	private static void filterPreferencePage( String prefPage, IPreferenceNode rootNode ) {
		IPreferenceNode[] subNodes = rootNode.getSubNodes();
		// The search is depth-first: each child is compared, then its own children are searched
		// before its next sibling. At most one direct child of each node is removed, because the
		// loop breaks after a removal.
		for( int i = 0; i < subNodes.length; i++ ) {
			IPreferenceNode node = subNodes[i];
			if (node.getId().compareTo(prefPage) == 0) {
				rootNode.remove(node);
				break;
			}
			filterPreferencePage( prefPage, node );
		}		
	}
}
