package com.ibm.collaboration.realtime.instantshare.pages;

import com.ibm.collaboration.realtime.appshare.AppshareFactory;
import com.ibm.collaboration.realtime.appshare.Host;
import com.ibm.collaboration.realtime.appshare.HostListener;
import com.ibm.collaboration.realtime.appshare.ShareWindow;
import com.ibm.collaboration.realtime.appshare.ShareWindowListener;
import com.ibm.collaboration.realtime.appshare.Viewer;
import com.ibm.collaboration.realtime.instantshare.InstantSharePlugin;
import com.ibm.collaboration.realtime.instantshare.events.AppshareSessionEventsListener;
import com.ibm.collaboration.realtime.instantshare.events.AppshareToolbarListener;
import com.ibm.collaboration.realtime.instantshare.strings.Messages;
import com.ibm.collaboration.realtime.meeting.Meeting;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Hosts an application share: starts sharing of the chosen type,
 * handles HostEvents from the appshare host
 * and creates and manages the floating ToolBar.
 */
public class InstantShareHost {
	final static Logger logger = Logger.getLogger("com.ibm.collaboration.realtime.instantshare");

	/**
	 * Constructor
	 * @param meeting			the meeting to share in
	 * @param _shareType		type of share to start
	 * @param _shareSubType		sub type of the share (application or monitor)
	 * @param listener			Listener for the session events
	 * @param communityId		community id
	 */
	public InstantShareHost(Meeting meeting, int _shareType, int _shareSubType, AppshareSessionEventsListener listener, String communityId) {
		if (logger.isLoggable(Level.FINER))
			logger.finer("AppshareHost()");

		// Slot 0 always holds the meeting. Slot 1 exists only when the "compressionType"
		// preference is non-empty, so init receives one or two elements; an empty preference gives
		// an array of length 1.
		Object[] parms = null;
		// get the compressor name
		String compressorName = InstantSharePlugin.getDefault().getPreferenceStore().getString(
				"compressionType");
	    if (compressorName == null || compressorName.length() == 0)
	    	parms = new Object[1];
	    else {
	    	parms = new Object[2];
	    	parms[1] = compressorName;
	    }

	    this._shareType = _shareType;
		this._shareSubType = _shareSubType;
		_meeting = meeting;
		_communityId = communityId;
		// The listener is registered before the host is created and initialised, so events raised
		// from then on reach it.
		this.addListener(listener);
		parms[0] = _meeting;

		_appshareHost = getAppshareHost();
		// The handler is attached before init so availability callbacks raised during or after
		// start-up are not missed.
		_appshareHost.addListener(new HostEventHandler());
		_appshareHost.init(parms);
		if (logger.isLoggable(Level.FINER))
			logger.fine("AppshareHost() Leaving");
	}

	/**
	 * stop sharing, cleanup
	 */
	public void  dispose() {
		// unhook listeners and dispose
		if (_appshareWindowListener != null) {
			_appshareWindow.removeListener(_appshareWindowListener);
			_appshareWindowListener = null;
		}
		if (_appshareWindow != null) {
			_appshareWindow.stopSharing();
			_appshareWindow = null;
		}
		if (_listeners != null) {
			_listeners.clear();
			_listeners = null;
		}
		if (_floatingToolbar != null) {
			// Unregistered before disposal so the meeting stops calling into the toolbar.
			_meeting.removeParticipantsListener(_floatingToolbar);
			_floatingToolbar.dispose();
			_floatingToolbar = null;
		}
		if (_toolbarShell != null) {
			_toolbarShell.dispose();
			_toolbarShell = null;
		}

		// The host is destroyed last, after windows and the toolbar. With _listeners now null,
		// later events are dropped.
		_appshareHost.destroy();
	}

	/**
	 * add a listener for session events
	 * @param listener
	 */
	public void  addListener(AppshareSessionEventsListener listener) {
		// The list is created lazily, and again after dispose. The same listener can be added
		// twice and is then notified twice.
		if (_listeners == null)
			_listeners = new Vector();
		_listeners.add(listener);
	}

	/**
	 * remove a listener for session events
	 * @param listener
	 */
	public void  removeListener(AppshareSessionEventsListener listener) {
		if (_listeners == null || listener == null)
			return;
		_listeners.remove(listener);
	}

	// ***********************************************/
	// private stuff
	// ***********************************************/
	private static final int APPSHARE_READY_EVENT = 1;
	private static final int HOSTING_STOPPED_EVENT = 3;
	private static final int VIEWER_CLOSED_EVENT = 5;
	private static final int INCREMENT_INDICATOR_EVENT = 6;
	private static final int APPSHARE_FAILURE_EVENT = 7;

	private static final String SAMETIME_TRANSPARENT_WINDOW_TITLE = "Sametime Appshare Highlighter";

	private List 					_listeners = null;
	private Host					_appshareHost = null;
	private ShareWindow				_appshareWindow = null;
	private ShareWindowListener		_appshareWindowListener = null;
	private int						_shareType;
	private int						_shareSubType;
	private Meeting					_meeting;
	private String					_communityId;

	private boolean				_isReady = false;
	private Shell				_toolbarShell = null;
	private FloatingToolbar		_floatingToolbar = null;

	/**
	 * get the appshare host object and create it if necessary
	 * @return appshareHost
	 */
	private synchronized Host getAppshareHost() {
		// Synchronized so concurrent callers cannot create two hosts.
		if (_appshareHost == null)
			_appshareHost = AppshareFactory.createHost();
		return _appshareHost;
	}

	/**
	 * used for HostEvent listener
	 */
	private class HostEventHandler implements HostListener {

		/**
		 * called by the appshare lib when appshare is ready to be used
		 */
		public void  appshareAvailable() {
			appshareReady();
		}

		/**
		 * called by the appshare lib when appshare is not ready to be used
		 * @param reason	reason code returned by appshare
		 */
		public void  appshareNotAvailable(int reason) {
			deliverEvent(APPSHARE_FAILURE_EVENT, reason);
		}

		/**
		 * delivered when appshare host is done appsharing
		 * @param reason
		 */
		public void  left(int reason) {
			// The reason code is dropped; listeners only learn that hosting stopped.
			deliverEvent(HOSTING_STOPPED_EVENT, 0);
		}

		/**
		 * delivered on a progress update
		 * @param majorVersion
		 * @param minorVersion
		 */
		public void  progressUpdate(int majorVersion, int minorVersion) {
			deliverEvent(INCREMENT_INDICATOR_EVENT, 0);
		}

		/**
		 * remote viewer changed
		 * @param isDriving
		 */
		public void  remoteViewerDriving(final boolean isDriving) {
			// The toolbar is an SWT widget, so it is updated on the UI thread; it must still exist
			// when the runnable runs.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					_floatingToolbar.drivingControlChanged(isDriving);
				}
			});
		}

		/**
		 * delivered when a remote control network event is received
		 * @param type
		 * @param character
		 * @param keyCode
		 */
		public void  remoteControlKeyEvent(int type, char character, int keyCode) {
			Event swtEvent = new Event();
			swtEvent.type = type;
			swtEvent.character = character;
			swtEvent.keyCode = keyCode;
			// Posting injects the remote key event into the local event queue as if typed locally.
			Display.getDefault().post(swtEvent);
		}
	}

	private class AppshareToolbarHandler implements AppshareToolbarListener {
		public void allowControlClicked(boolean allow) {
			_appshareWindow.allowRemoteControl(allow);
		}

		public void stopSharingClicked() {
			stopSharing();
		}

		public void switchAppClicked(int type, int shareHandle) {
			if (logger.isLoggable(Level.FINER))
				logger.finer("switchAppClicked, type: " + type + " handle: " + shareHandle);

			ShareWindow window = null;
			String title = null;
			// Any type other than 0, 1 or 2 leaves window null.
			switch (type) {
			case 0: // desktop
				window = getAppshareHost().createSharedDesktopWindow();
				break;
			case 1: // frame
				window = getAppshareHost().createSharedFrameWindow(Messages.hostbar_frame_title, null);
				title = Messages.hostbar_frame_title;
				break;
			case 2: // application
				window = getAppshareHost().createSharedApplicationWindow(shareHandle);
				title = Messages.hostbar_application_title;
				break;
			}
			if (window == null)
				return;

			// The new window is created before the old one is stopped. The listener is detached
			// first so the handler stops receiving the old window's events.
			if (_appshareWindow != null) {
				if (_appshareWindowListener != null)
					_appshareWindow.removeListener(_appshareWindowListener);
				_appshareWindow.stopSharing();
				_appshareWindow = null;
			}

			_appshareWindow = window;
			// Only the desktop case leaves title null; it highlights the monitor given by
			// shareHandle instead of a window.
			if (title != null)
				_appshareWindow.highlight(title, null, 0, true);
			else 
				_appshareHost.highlightMonitor(shareHandle, true);
			_appshareWindow.startSharing(false, shareHandle);

			// One WindowHandler instance is reused across successive windows.
			if (_appshareWindowListener == null)
				_appshareWindowListener = new WindowHandler();
			_appshareWindow.addListener(_appshareWindowListener);
		}

		public void toolbarClosed() {
			stopSharing();
		}
	}

	/**
	 * appshare is ready to send a share
	 */
	private void  appshareReady() {
		deliverEvent(INCREMENT_INDICATOR_EVENT, 0);
		// The share starts only once, even if appshareAvailable is called again. The indicator
		// event above is still sent on every call.
		if (_isReady == false) {
			_isReady = true;

			// The share window and toolbar Shell are created on the UI thread, as SWT requires.
			// The ready event follows the share attempt and is sent even when the share type
			// matches no case.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					// Share types here are 1 desktop, 2 frame and 3 application. The toolbar's
					// switch callback uses 0, 1 and 2 for the same kinds.
					switch (_shareType) {
					case 1: // desktop
						shareDesktop();
						break;
					case 2: // frame
						shareFrame();
						break;
					case 3: // application
						shareApplication(_shareSubType);
						break;
					default:
						break;
					}


					deliverEvent(APPSHARE_READY_EVENT, 0);
				}
			});
		}
	}

	/**
	 * used for handling events from WindowHandler
	 */
	private class WindowHandler implements ShareWindowListener {

		/**
		 * called by appshare when remotely controlled allowed changed
		 * @param allow		true if app can be remotely controlled
		 */
		public void  remotelyControlled(boolean allow) {
			// nothing to do here
		}

		/**
		 * called by appshare when sharing of a window should be stopped.
		 * @param window		the window that was removed
		 */
		public void  windowRemoved(final ShareWindow window) {
			// Called by the appshare library, so toolbar teardown is posted to the UI thread and
			// runs after HOSTING_STOPPED has already been delivered.
			_appshareWindow.stopSharing();

			if (_appshareWindowListener != null) {
				_appshareWindow.removeListener(_appshareWindowListener);
				_appshareWindowListener = null;
			}
			_appshareWindow = null;
			if (_floatingToolbar != null) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						// unhook the listeners and dispose the toolbar
						_meeting.removeParticipantsListener(_floatingToolbar);
						_floatingToolbar.dispose();
						_floatingToolbar = null;
						_toolbarShell.dispose();
						_toolbarShell = null;
					}
				});
			}

			deliverEvent(HOSTING_STOPPED_EVENT, 0);
		}
	}

	/**
	 * called to start sharing application
	 * @param proc 	application to share
	 */
	private void  shareApplication(int proc) {
		_appshareWindow = getAppshareHost().createSharedApplicationWindow(proc);
		// Only the application path checks for a null window; no toolbar is created when none is
		// returned.
		if (_appshareWindow != null) {
			_appshareWindow.highlight(Messages.hostbar_application_title, null, 0, true);
			if (_appshareWindowListener == null)
				_appshareWindowListener = new WindowHandler();
			_appshareWindow.addListener(_appshareWindowListener);
			_appshareWindow.startSharing(false);
			createFloatingToolbar(Messages.hostbar_application_title, 3, proc);
		}
	}

	/**
	 * called to start sharing desktop
	 */
	private void  shareDesktop() {
		_appshareWindow = getAppshareHost().createSharedDesktopWindow();
		if (_appshareWindowListener == null)
			_appshareWindowListener = new WindowHandler();

		// For desktop shares _shareSubType is the monitor index, used for both the highlight and
		// startSharing.
		_appshareHost.highlightMonitor(_shareSubType, true);
		_appshareWindow.addListener(_appshareWindowListener);
		_appshareWindow.startSharing(false, _shareSubType);
		createFloatingToolbar(Messages.hostbar_desktop_title, 1, 0);
	}

	/**
	 * called to start sharing a frame window
	 */
	private void  shareFrame() {
		_appshareWindow = getAppshareHost().createSharedFrameWindow(Messages.hostbar_frame_title, null);
		_appshareWindow.highlight(Messages.hostbar_frame_title, null, 0, true);

		if (_appshareWindowListener == null)
			_appshareWindowListener = new WindowHandler();
		_appshareWindow.addListener(_appshareWindowListener);
		_appshareWindow.startSharing(false);
		createFloatingToolbar(Messages.hostbar_frame_title, 2, 0);
	}

	/**
	 * create and open floating toolbar
	 * @param title
	 */
	private void  createFloatingToolbar(String title, int type, int sharedWindowHandle) {
		// create the toolbar shell
		int toolbarStyle = 2160;

	    // An extra style bit is OR-ed in when the UI runs in bidi mode.
	    if(SwtUtils.isRunningBidiUI ())
	    	toolbarStyle |= SWT.RIGHT_TO_LEFT;
	    
		// Further style bits are added on every OS except Linux; the name match ignores case.
		if (!System.getProperty("os.name").equalsIgnoreCase("linux"))
            toolbarStyle |= 0xc000;
        else
            toolbarStyle |= 0x00000000;
            
		_toolbarShell = new Shell(Display.getDefault(), toolbarStyle);
		// Toolbar buttons report to AppshareToolbarHandler. The participants registration must be
		// undone wherever the toolbar is disposed.
		_floatingToolbar = new FloatingToolbar(_toolbarShell, new AppshareToolbarHandler(), type, sharedWindowHandle, _communityId);
		_meeting.addParticipantsListener(_floatingToolbar);

		ImageRegistry reg = InstantSharePlugin.getDefault().getImageRegistry();
		_toolbarShell.setImage(reg.get("floatingtoolbar"));
		_toolbarShell.setText(title);
		_toolbarShell.layout(true);
		_toolbarShell.pack();
		_toolbarShell.open();
	}

	/**
	 * deliver events to listeners
	 * @param event
	 * @param reason
	 */
	private void  deliverEvent(int event, int reason) {
		if (this._listeners == null)
			return;
		// Listeners are called in registration order on the caller's thread. The reason argument is
		// used only for failure events.
		for (Iterator it = _listeners.iterator(); it.hasNext();) {
			AppshareSessionEventsListener listener = (AppshareSessionEventsListener) it.next();
			switch (event) {
			case APPSHARE_READY_EVENT:
				listener.appShareReady();
				break;
			case HOSTING_STOPPED_EVENT:
				listener.hostingStopped();
				break;
			case INCREMENT_INDICATOR_EVENT:
				listener.incrementIndicator();
				break;
			case VIEWER_CLOSED_EVENT:
				listener.viewerClosed();
				break;
			case APPSHARE_FAILURE_EVENT:
				listener.joinFailureEvent(reason);
				break;
			}
		}
	}

	/**
	 * stop sharing, cleanup
	 */
	private void  stopSharing() {
		// Does nothing without an active share window. The toolbar is left open here; it is removed by dispose
		// or windowRemoved.
		if (_appshareWindow == null)
			return;
		if (_appshareWindowListener != null) {
			_appshareWindow.removeListener(_appshareWindowListener);
			_appshareWindowListener = null;
		}
		_appshareWindow.stopSharing();
		_appshareWindow = null;
		deliverEvent(HOSTING_STOPPED_EVENT, 0);
	}

	/**
	 * return the list of applications that can be shared
	 * @return list
	 */
	public static List  getApplicationList() {
		// Creates a separate host just for the query, not the session's host.
		return AppshareFactory.createHost().getWindowList();
	}

	/**
	 * return the list of monitors that can be shared
	 * @return list
	 */
	public static List  getMonitorsList() {
		return AppshareFactory.createHost().getMonitorsList();
	}

	/**
	 * 
	 * @param meeting
	 * @return true if the meeting is an application sharing meeting
	 */
	public static boolean isAppshareMeeting(Meeting  meeting) {
		Object[] parms = new Object[1];
		Viewer viewer = AppshareFactory.createViewer();
		parms[0] = meeting;
		return viewer.isAppshareMeeting(parms);
	}

	
	/**
	 * Tells whether a window should be filtered out of the application/desktop list in the select panel.
	 * @param windowTitle
	 * @return true if the window is filtered
	 */
    public static boolean isFilteredWindow(String windowTitle) {
    	// Requires a non-null title. Exact, case-sensitive matches hide this component's own
    	// toolbar, highlighter and viewer windows from the selection list.
    	if(windowTitle.equals(Messages.hostbar_desktop_title))
    		return true;
    	else if( windowTitle.equals(Messages.hostbar_frame_title))
    		return true;
    	else if( windowTitle.equals(Messages.hostbar_application_title))
    		return true;
    	else if(windowTitle.equals(SAMETIME_TRANSPARENT_WINDOW_TITLE))
    			return true;
    	else if(windowTitle.equals(Messages.viewerwindow_title))
    			return true;
		return false;
    }

}
