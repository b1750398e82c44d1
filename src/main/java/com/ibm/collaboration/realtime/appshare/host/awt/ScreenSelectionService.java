/*
 * Offers AWT screen devices as monitors, and visible titled SWT shells of this program plus shared
 * frames as windows. Shells get numeric handles kept in a static map. Window bring-to-front, frame
 * creation and removal, and bounds lookups all resolve handles through that map and run on the
 * shell's UI thread. getCaptureArea turns a monitor index or a shell handle into a screen
 * rectangle, stripping the frame border for shared frames.
 */
package com.ibm.collaboration.realtime.appshare.host.awt;

import com.ibm.collaboration.realtime.appshare.CaptureArea;
import com.ibm.collaboration.realtime.appshare.MonitorInfo;
import com.ibm.collaboration.realtime.appshare.PropertyKeys;
import com.ibm.collaboration.realtime.appshare.host.DefaultSelectionService;
import com.ibm.collaboration.realtime.appshare.host.WindowInfo;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Windows and monitors that a Java host can share: the monitors of the AWT screen, the titled
 * windows of this program, and shared frames (a border on the screen; what lies inside it is
 * shared). Window handles are this service's own numbers.
 */
public class ScreenSelectionService extends DefaultSelectionService {
	/**
	 * Thickness in pixels of the red border of a shared frame, and the amount getCaptureArea
	 * removes from each side.
	 */
	private static final int FRAME_BORDER = 4;

	/**
	 * Static and concurrent, since handles are registered on the UI thread and looked up from
	 * other threads, and every instance shares the same numbers.
	 */
	private static final Map<Integer, Shell> shells = new ConcurrentHashMap<Integer, Shell>();

	private static int register(Shell shell) {
		// The identity hash of a shell stays the same for its life, so listing windows again gives
		// the same handle for the same shell.
		int handle = System.identityHashCode(shell);
		shells.put(Integer.valueOf(handle), shell);
		return handle;
	}

	@Override
	public List<WindowInfo> getWindowList() {
		final List<WindowInfo> windows = new ArrayList<WindowInfo>();
		final Display display = Display.getDefault();
		display.syncExec(new Runnable() {
			public void run() {
				// Keeps only visible shells with a title, and skips shared frames by the marker
				// that createSharedFrame sets.
				for (Shell shell : display.getShells())
					if (shell.isVisible() && shell.getText().length() > 0 && shell.getData(PropertyKeys.SHARING_MODE_FRAME + "") == null)
						windows.add(new WindowInfo(register(shell), shell.getText(), null));
			}
		});
		return windows;
	}

	@Override
	public void bringWindowToFront(int w) {
		final Shell shell = shells.get(Integer.valueOf(w));
		if (shell != null)
			shell.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!shell.isDisposed())
						shell.forceActive();
				}
			});
	}

	@Override
	public int createSharedFrame(final String title, String meetingTitle, String meetingCreator, boolean hostMessageOnlyNotification) {
		// A holder array lets the UI-thread runnable pass the handle back; -1 remains only if the
		// runnable did not assign it.
		final int[] handle = { -1 };
		final Display display = Display.getDefault();
		display.syncExec(new Runnable() {
			public void run() {
				// No trim and kept on top, so only the border shows and it stays above the windows
				// it frames.
				Shell frame = new Shell(display, SWT.NO_TRIM | SWT.ON_TOP);
				frame.setText(title);
				// This marker keeps the frame out of getWindowList, and getCaptureArea does not
				// depend on it.
				frame.setData(PropertyKeys.SHARING_MODE_FRAME + "", Boolean.TRUE);
				frame.setBackground(display.getSystemColor(SWT.COLOR_RED));
				// Opens a 648-by-408 shell at 100, 100, which leaves a 640-by-400 inside once the
				// 4-pixel border is removed.
				frame.setBounds(100, 100, 640 + 2 * FRAME_BORDER, 400 + 2 * FRAME_BORDER);
				// The window's shape is the outer rectangle minus the inner one, so only a 4-pixel
				// ring is drawn and the area inside shows the windows beneath.
				Region border = new Region(display);
				border.add(new Rectangle(0, 0, 640 + 2 * FRAME_BORDER, 400 + 2 * FRAME_BORDER));
				border.subtract(new Rectangle(FRAME_BORDER, FRAME_BORDER, 640, 400));
				frame.setRegion(border);
				frame.open();
				handle[0] = register(frame);
			}
		});
		return handle[0];
	}

	@Override
	public void deleteSharedFrame(int hwnd) {
		// Removed from the map first, so the handle stops resolving even before the UI thread
		// disposes the shell.
		final Shell frame = shells.remove(Integer.valueOf(hwnd));
		if (frame != null)
			frame.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!frame.isDisposed())
						frame.dispose();
				}
			});
	}

	@Override
	public List<MonitorInfo> createMonitorList() {
		List<MonitorInfo> monitors = new ArrayList<MonitorInfo>();
		GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		// A monitor's id is its index in AWT's device array, which is what getCaptureArea takes as
		// the monitor handle.
		for (int i = 0; i < screens.length; i++) {
			java.awt.Rectangle r = screens[i].getDefaultConfiguration().getBounds();
			monitors.add(new MonitorInfo(i, r.x, r.y, r.width, r.height));
		}
		return monitors;
	}

	@Override
	public List<MonitorInfo> getMonitorList() {
		// Rebuilt on every call, so monitors that were added or removed show up at once.
		return createMonitorList();
	}

	@Override
	public CaptureArea getCaptureArea(int sharingMode, int handle) {
		final Rectangle[] bounds = { null };
		if (sharingMode == PropertyKeys.SHARING_MODE_MONITOR) {
			List<MonitorInfo> monitors = createMonitorList();
			// An out-of-range handle falls back to the first monitor; with two monitors, handle 5
			// gives monitor 0.
			MonitorInfo m = monitors.get(handle >= 0 && handle < monitors.size() ? handle : 0);
			bounds[0] = new Rectangle(m.getX(), m.getY(), m.getWidth(), m.getHeight());
		} else {
			// Window and frame modes both resolve the handle through the shell map; an unknown or
			// disposed shell means the target is gone.
			final Shell shell = shells.get(Integer.valueOf(handle));
			if (shell == null || shell.isDisposed())
				return null;
			try {
				shell.getDisplay().syncExec(new Runnable() {
					public void run() {
						// A hidden shell leaves bounds null, so the method returns null, just as
						// for a closed shell.
						if (!shell.isDisposed() && shell.isVisible())
							bounds[0] = shell.getBounds();
					}
				});
			} catch (RuntimeException e) {
				return null;
			}
			if (bounds[0] != null && sharingMode == PropertyKeys.SHARING_MODE_FRAME) {
				Rectangle b = bounds[0];
				// Shrinks the bounds by the border on each side; a frame at 100, 100, 648 by 408
				// gives 104, 104, 640 by 400.
				bounds[0] = new Rectangle(b.x + FRAME_BORDER, b.y + FRAME_BORDER, b.width - 2 * FRAME_BORDER, b.height - 2 * FRAME_BORDER);
			}
		}
		if (bounds[0] == null)
			return null;
		CaptureArea area = new CaptureArea();
		area.setArea(bounds[0].x, bounds[0].y, bounds[0].width, bounds[0].height);
		return area;
	}
}
