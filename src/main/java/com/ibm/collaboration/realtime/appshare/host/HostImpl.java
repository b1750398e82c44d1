/*
 * The host side of a share. init merges the given properties, picks a class configuration
 * (registering the AWT one if none is known), loads its native library and opens its connection,
 * then reports availability to the listeners. Each ShareWindow it creates is an AreaWindow.
 * Starting one stops any running share, builds a Tracker for the area, and announces the area and
 * the start of hosting. It then starts a grabber that polls the tracker and passes updates back
 * through updateAvailable to the connection. Only one window shares at a time, held in current,
 * and the properties object accumulates the values of every call.
 */
package com.ibm.collaboration.realtime.appshare.host;

import com.ibm.collaboration.realtime.appshare.CaptureArea;
import com.ibm.collaboration.realtime.appshare.ConnectionKeys;
import com.ibm.collaboration.realtime.appshare.Host;
import com.ibm.collaboration.realtime.appshare.HostListener;
import com.ibm.collaboration.realtime.appshare.MonitorInfo;
import com.ibm.collaboration.realtime.appshare.PropertyKeys;
import com.ibm.collaboration.realtime.appshare.ShareWindow;
import com.ibm.collaboration.realtime.appshare.ShareWindowListener;
import com.ibm.collaboration.realtime.appshare.ToolbarSettings;
import com.ibm.collaboration.realtime.appshare.connection.Connection;
import com.ibm.collaboration.realtime.appshare.host.awt.AwtClassConfiguration;
import com.ibm.collaboration.realtime.appshare.host.grabbers.DefaultRegionGrabber;
import com.ibm.collaboration.realtime.appshare.message.HostInformationMessage;
import com.ibm.collaboration.realtime.appshare.message.LateJoinerRequestMessage;
import com.ibm.collaboration.realtime.appshare.message.MessageListener;
import com.ibm.collaboration.realtime.appshare.message.MouseUpdateMessage;
import com.ibm.collaboration.realtime.appshare.message.ServerImageUpdateMessage;
import com.ibm.collaboration.realtime.appshare.message.StartHostingMessage;
import com.ibm.collaboration.realtime.appshare.message.StopHostingMessage;
import com.ibm.collaboration.realtime.meeting.Meeting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The host of a share: picks the best class configuration, opens its connection, and for each
 * shared window runs the capture loop (grabber, region selector, regions) whose updates go out
 * over the connection. A viewer that joins late asks for the whole picture again.
 */
public class HostImpl implements Host, UpdateListener, MessageListener {
	private static final Logger logger = Logger.getLogger(HostImpl.class.getName());

	/**
	 * Counts shares started in this VM across all hosts, so each session id ends in a new number;
	 * two shares in a row for meeting m1 give m1-1 and then m1-2.
	 */
	private static int sessionCount = 0;

	private final List<HostListener> listeners = new CopyOnWriteArrayList<HostListener>();
	/**
	 * Accumulates the properties of every init, startSharing and resume call; later values replace
	 * earlier ones with the same key, and nothing is removed.
	 */
	private final Properties properties = new Properties();
	/**
	 * Null until init chooses one, and it stays null when no configuration fits; methods that need
	 * it test for null or call chooseConfiguration.
	 */
	private ClassConfiguration configuration;
	/**
	 * The window that is sharing now; it is set before startSharing runs and cleared by that
	 * window's own stopSharing.
	 */
	private AreaWindow current;
	private Tracker tracker;
	/**
	 * Guarded by this host's lock; stopSharing returns at once while it is false, so repeated
	 * stops are harmless.
	 */
	private boolean sharing;
	private String sessionID;

	public boolean isValidVM() {
		return ClassConfiguration.isValidVM();
	}

	public int getAvailability(Properties props) {
		// Makes sure the available configurations are registered before asking; index 0 of the
		// static answer is the availability and index 1 the reason.
		if (configuration == null)
			chooseConfiguration(props);
		return ((Integer) ClassConfiguration.getHostAvailability(props)[0]).intValue();
	}

	public int getAvailabilityReason(Properties props) {
		if (configuration == null)
			chooseConfiguration(props);
		return ((Integer) ClassConfiguration.getHostAvailability(props)[1]).intValue();
	}

	public ClassConfiguration getClassConfiguration() {
		return configuration;
	}

	public void addListener(HostListener listener) {
		// Null and duplicate listeners are ignored, so each listener gets one callback per event.
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public void init(Object[] parms) {
		Properties props = new Properties();
		// The default user id, used when the meeting supplies none.
		props.put(ConnectionKeys.USER_ID_KEY, "host");
		if (parms[0] instanceof Meeting) {
			Meeting meeting = (Meeting) parms[0];
			if (meeting.getMeetingId() != null)
				props.put(ConnectionKeys.MEETING_ID_KEY, meeting.getMeetingId());
			if (meeting.getSession() != null && meeting.getSession().getSelf() != null)
				props.put(ConnectionKeys.USER_ID_KEY, meeting.getSession().getSelf().getContactId());
		}
		// A second parameter sets the JPEG flag to true when it reads "jpeg" in any case and to
		// false otherwise: "JPEG" gives true, "png" gives false.
		if (parms.length > 1 && parms[1] != null)
			props.put(PropertyKeys.PERF_FORCE_JPEG, Boolean.valueOf("jpeg".equalsIgnoreCase(parms[1].toString())));
		try {
			init(props, null, null);
		} catch (IOException e) {
			logger.log(Level.INFO, "init: the connection did not open", e);
			for (HostListener l : listeners)
				l.appshareNotAvailable(REASON_NOT_SPECIFIED);
		}
	}

	public void init(Properties props, ToolbarSettings toolbarSettings, HostListener listener) throws IOException {
		// listener may be null, and addListener then ignores it.
		addListener(listener);
		properties.putAll(props);
		configuration = chooseConfiguration(properties);
		// With no fitting configuration the listeners get the reason, and the host stays without a
		// connection.
		if (configuration == null) {
			int reason = getAvailabilityReason(properties);
			for (HostListener l : listeners)
				l.appshareNotAvailable(reason);
			return;
		}
		// The order is native library, then connections, then the message listener, then
		// connection init, so the host is already listening when the first message arrives.
		configuration.loadNativeLibrary();
		configuration.createConnections(properties);
		Connection connection = configuration.getConnection();
		connection.addMessageListener(this);
		connection.init();
		for (HostListener l : listeners)
			l.appshareAvailable();
	}

	private static ClassConfiguration chooseConfiguration(Properties props) {
		// A class-wide lock, so two hosts cannot both register the default configuration list.
		synchronized (ClassConfiguration.class) {
			if (ClassConfiguration.getAvailableConfigurations() == null)
				ClassConfiguration.setAvailableConfigurations(new ClassConfiguration[] { new AwtClassConfiguration() });
			return ClassConfiguration.getBestClassConfiguration(props);
		}
	}

	private SelectionServices selection() {
		ClassConfiguration c = configuration != null ? configuration : chooseConfiguration(properties);
		// With no configuration at all, a DefaultSelectionService answers the window and monitor
		// queries.
		return c == null ? new DefaultSelectionService() : c.getSelectionService();
	}

	public synchronized void startSharing(Properties props) throws IOException {
		// Any running share is stopped first, keeping its toolbar, so each host runs one share at
		// most.
		stopSharing(true);
		properties.putAll(props);
		// START_TYPE and START_HANDLE must be Integers in the properties; AreaWindow puts them
		// there.
		int mode = ((Integer) properties.get(PropertyKeys.START_TYPE)).intValue();
		int handle = ((Integer) properties.get(PropertyKeys.START_HANDLE)).intValue();
		// With meeting id m1 and this the third share in the VM, the session id is m1-3; a missing
		// meeting id gives null-3.
		sessionID = properties.get(ConnectionKeys.MEETING_ID_KEY) + "-" + (++sessionCount);
		tracker = new Tracker(mode, handle);
		CaptureArea area = tracker.track();
		// An area that cannot be found ends the call before the connection hears of the share.
		if (area == null)
			throw new IOException("nothing to share for mode " + mode + " handle " + handle);
		Connection connection = configuration.getConnection();
		// The connection learns of the share, the tracker is installed and the selector is set up
		// before the first update. Viewers therefore get the area's size and grid first, and the
		// hosting message after that.
		connection.sharingStarted(properties);
		configuration.setAppTracker(tracker);
		RegionSelector selector = configuration.getRegionSelector();
		selector.init(configuration, area);
		connection.sendUpdate(new Update(tracker.context(area)));
		connection.sendMessage(new StartHostingMessage(userID(), meetingID(), sessionID));

		// A new grabber for each share, fully wired before start, so the loop never runs without
		// its selector, tracker and listener.
		Grabber grabber = new DefaultRegionGrabber();
		configuration.setGrabber(grabber);
		grabber.setRegionSelector(selector);
		grabber.setWindowTracker(tracker);
		grabber.setMouseCapturer(configuration.getMouseCapturer());
		grabber.setToolbar(configuration.getToolbar());
		grabber.addUpdateListener(this);
		grabber.start(properties);
		// Set only once every step has succeeded; if a step throws, sharing stays false and
		// stopSharing leaves the half-built share alone.
		sharing = true;
	}

	public synchronized void stopSharing(boolean keepToolbar) throws IOException {
		if (!sharing)
			return;
		// Cleared first, so the host counts as stopped even if a step below throws.
		sharing = false;
		// The grabber stops before the connection is told and the selector is destroyed.
		configuration.getGrabber().stop();
		configuration.getConnection().sharingStopped(keepToolbar);
		configuration.getRegionSelector().destroy();
	}

	public void destroy() {
		try {
			stopSharing(false);
		} catch (IOException e) {
			logger.log(Level.FINE, "destroy", e);
		}
		// configuration is null when init never found one, and then there is no connection to
		// close.
		if (configuration != null) {
			configuration.getConnection().destroy();
			configuration.destroy();
		}
		// Each listener hears left with reason 0 and is then dropped, so a later destroy notifies
		// nobody.
		for (HostListener l : listeners)
			l.left(0);
		listeners.clear();
	}

	public synchronized boolean isSharing() {
		return sharing;
	}

	public void pause(boolean pause) {
		// Does nothing before the first share creates a grabber.
		if (configuration != null && configuration.getGrabber() != null) {
			if (pause)
				configuration.getGrabber().pause();
			else
				configuration.getGrabber().resume();
		}
	}

	/**
	 * Merges the new properties, then resumes the grabber if there is one.
	 */
	public void resume(Properties props) throws IOException {
		properties.putAll(props);
		pause(false);
	}

	public ShareWindow createSharedDesktopWindow() {
		// Starts with handle 0; in monitor mode startSharing(boolean, int) replaces it, so the
		// monitor can be chosen when sharing starts.
		return new AreaWindow(PropertyKeys.SHARING_MODE_MONITOR, 0);
	}

	public ShareWindow createSharedFrameWindow(String title, Object bounds) {
		// The frame is created through the selection service right away, and its handle is kept
		// for the life of the window.
		int handle = selection().createSharedFrame(title, (String) properties.get(ConnectionKeys.MEETING_ID_KEY), userID(), false);
		return new AreaWindow(PropertyKeys.SHARING_MODE_FRAME, handle);
	}

	public ShareWindow createSharedApplicationWindow(int handle) {
		return new AreaWindow(PropertyKeys.SHARING_MODE_WINDOW, handle);
	}

	public void highlightMonitor(int monitor, boolean show) {
		// Turning the highlight off removes whichever monitor highlight is up, so the monitor
		// number is not needed.
		if (show)
			selection().highlightMonitor(monitor, true);
		else
			selection().unHighlightMonitor();
	}

	public List getWindowList() {
		return selection().getWindowList();
	}

	public List getMonitorsList() {
		List<MonitorInfo> monitors = selection().createMonitorList();
		// Never returns null, so callers can iterate the result directly.
		return monitors == null ? new ArrayList<MonitorInfo>() : monitors;
	}

	private String userID() {
		return (String) properties.get(ConnectionKeys.USER_ID_KEY);
	}

	private String meetingID() {
		return (String) properties.get(ConnectionKeys.MEETING_ID_KEY);
	}

	/** Updates of the capture loop go out over the connection; a pressed stop button ends the share. */
	public void updateAvailable(Update update) {
		try {
			// Toolbar updates are handled here and never sent on; every other update goes to the
			// connection.
			if (update.getType() == Update.TOOLBAR) {
				if (update.getButton() == 1 && update.isPressed())
					windowGone();
			} else {
				configuration.getConnection().sendUpdate(update);
			}
		} catch (IOException e) {
			// A failed send loses that one update, and the capture loop keeps running.
			logger.log(Level.INFO, "updateAvailable: not sent", e);
		}
	}

	private void windowGone() {
		// current is read once, so it cannot change between the test and its use.
		AreaWindow window = current;
		if (window == null)
			return;
		// The window stops first and then its listeners hear that it was removed, so a listener
		// that starts sharing again finds no share running.
		window.stopSharing();
		for (ShareWindowListener l : window.listeners)
			l.windowRemoved(window);
	}

	/** A viewer came in late: the next passes send the host information, every region and the cursor image again. */
	public void onLateJoinerRequest(LateJoinerRequestMessage msg, String fromUserID) {
		// Only sets a flag, which the grabber's next getUpdate call sees; while no share runs,
		// nothing happens.
		Tracker t = tracker;
		if (t != null)
			t.refresh = true;
	}

	/**
	 * Messages of these kinds need no action on the host.
	 */
	public void onHostInformation(HostInformationMessage msg, String fromUserID) {
	}

	public void onMouseUpdate(MouseUpdateMessage msg, String fromUserID) {
	}

	public void onServerImageUpdate(ServerImageUpdateMessage msg, String fromUserID) {
	}

	public void onStartHosting(StartHostingMessage msg, String fromUserID) {
	}

	public void onStopHosting(StopHostingMessage msg, String fromUserID) {
	}

	/**
	 * Follows the shared monitor, window or frame on the grabber's thread; a moved or resized
	 * area resets the region grid and announces the new area.
	 */
	private class Tracker implements AppTracker {
		private final int mode;
		private final int handle;
		/**
		 * Pause in milliseconds between polls, taken from PERF_SLEEP_TIME when it is an Integer,
		 * else 10.
		 */
		private final long sleep;
		/**
		 * Volatile, because the grabber thread writes it while other threads read it through
		 * getCurrentlyTrackedCaptureArea.
		 */
		private volatile CaptureArea area;
		/**
		 * Set by onLateJoinerRequest on a message thread and cleared by the grabber thread.
		 */
		volatile boolean refresh;

		Tracker(int mode, int handle) {
			this.mode = mode;
			this.handle = handle;
			Object pace = properties.get(PropertyKeys.PERF_SLEEP_TIME);
			sleep = pace instanceof Integer ? ((Integer) pace).longValue() : 10;
		}

		CaptureArea track() {
			area = configuration.getSelectionService().getCaptureArea(mode, handle);
			return area;
		}

		/**
		 * Tells viewers the area's size and region grid along with the ids; a 1280 by 1024 area in
		 * 4 rows and 5 columns is sent as those four numbers.
		 */
		UpdateContext context(CaptureArea a) {
			return new UpdateContext(userID(), meetingID(), sessionID,
					configuration.getRegionSelector().supportsTransactions(), a.getWidth(), a.getHeight(),
					a.getRows(), a.getColumns());
		}

		public Update getUpdate() {
			try {
				// The sleep on each poll sets the loop's pace; an interrupt ends it early and the
				// flag is kept for the caller.
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			CaptureArea before = area;
			CaptureArea now = configuration.getSelectionService().getCaptureArea(mode, handle);
			// The area can no longer be found, so sharing ends and no update is returned.
			if (now == null) {
				windowGone();
				return null;
			}
			// With an equal area and no late joiner there is nothing to announce.
			if (now.equals(before) && !refresh)
				return null;
			refresh = false;
			area = now;
			// The selector is reset to the new area before the update that announces it is
			// returned.
			configuration.getRegionSelector().reset(now);
			return new Update(context(now));
		}

		public CaptureArea getCurrentlyTrackedCaptureArea() {
			return area;
		}
	}

	private class AreaWindow implements ShareWindow {
		private final int mode;
		private int handle;
		/**
		 * Package-visible so that windowGone can notify these listeners.
		 */
		final List<ShareWindowListener> listeners = new CopyOnWriteArrayList<ShareWindowListener>();

		AreaWindow(int mode, int handle) {
			this.mode = mode;
			this.handle = handle;
		}

		public void addListener(ShareWindowListener listener) {
			listeners.add(listener);
		}

		public void removeListener(ShareWindowListener listener) {
			listeners.remove(listener);
		}

		public void startSharing(boolean paused) {
			// Reuses the stored handle.
			startSharing(paused, handle);
		}

		public void startSharing(boolean paused, int handle) {
			// A frame keeps the handle it was created with; monitor and window modes take the one
			// given.
			if (mode != PropertyKeys.SHARING_MODE_FRAME)
				this.handle = handle;
			Properties props = new Properties();
			props.put(PropertyKeys.START_TYPE, Integer.valueOf(mode));
			props.put(PropertyKeys.START_HANDLE, Integer.valueOf(this.handle));
			try {
				// Set before the share starts, so that on failure windowGone still finds this
				// window, stops it and tells its listeners.
				current = this;
				HostImpl.this.startSharing(props);
				// Pausing comes after the start, so a paused share has still sent its area update
				// and its hosting message.
				pause(paused);
			} catch (IOException e) {
				logger.log(Level.INFO, "startSharing", e);
				windowGone();
			}
		}

		public void stopSharing() {
			// Only the window that is sharing stops the host's share; any other window just
			// deletes its own frame.
			if (current == this) {
				current = null;
				try {
					HostImpl.this.stopSharing(true);
				} catch (IOException e) {
					logger.log(Level.FINE, "stopSharing", e);
				}
			}
			if (mode == PropertyKeys.SHARING_MODE_FRAME)
				selection().deleteSharedFrame(handle);
		}

		public void allowRemoteControl(boolean allow) {
			// Only tells the listeners; this call does not change the host's capture.
			for (ShareWindowListener l : listeners)
				l.remotelyControlled(allow);
		}

		public void highlight(String title, Object color, int seconds, boolean show) {
			// Acts only when a window or frame is being shown, and then brings that window to the
			// front.
			if (show && mode != PropertyKeys.SHARING_MODE_MONITOR)
				selection().bringWindowToFront(handle);
		}
	}
}
