package com.ibm.collaboration.realtime.appshare.host;

import com.ibm.collaboration.realtime.appshare.MonitorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements SelectionServices without doing anything: every void method is empty,
 * createSharedFrame returns -1, and getWindowList returns a new empty list.
 */
public class DefaultSelectionService implements SelectionServices {

	public void bringWindowToFront(int w) {	
	}

	public int createSharedFrame(String title, String meetingTitle, String meetingCreator, boolean hostMessageOnlyNotification) {
		return -1;
	}
	
	public void deleteSharedFrame(int hwnd) {
	}
	
	public void deselectWindow() {
	}

	public List<WindowInfo> getWindowList() {
		return new ArrayList<WindowInfo>();
	}	

	public void selectWindow(int hwnd) {
	}
	
    /**
     * Returns null rather than an empty list, as getMonitorList also does, so callers must check
     * for null.
     */
    public List<MonitorInfo> createMonitorList() {
    	return null;
    }
    
	public void highlightMonitor(int monitorID, boolean flush) {
		
	}
	
	public void unHighlightMonitor() {
		
	}
	
	public void deselectMonitor(int monitorID) {
	}

	public List<MonitorInfo> getMonitorList() {
		return null;
	}

	public void selectMonitor(int monitorID) {	
	}	
}
