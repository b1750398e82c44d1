/*
 * Runs the instant-share feature on a live SWT display. The first two tests open a real shell,
 * share it through InstantShareHost, and check the pixels that a ViewerWindow connected to
 * localhost receives. The other tests cover the viewer canvas's scroll bars, the host availability
 * codes, and the message connection layer. Dynamic proxies implement Meeting and the session
 * events listener: the meeting id is "m1", and every listener call appends its method name to
 * events. waitFor polls those events while pumping the display's event loop, so the tests must run
 * on the thread that owns the Display.
 */
package com.ibm.collaboration.realtime.instantshare;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.appshare.AppshareFactory;
import com.ibm.collaboration.realtime.appshare.Host;
import com.ibm.collaboration.realtime.appshare.connection.ASConnection;
import com.ibm.collaboration.realtime.appshare.connection.AbstractDelegateConnection;
import com.ibm.collaboration.realtime.appshare.connection.PeerToPeerTransport;
import com.ibm.collaboration.realtime.appshare.host.WindowInfo;
import com.ibm.collaboration.realtime.appshare.message.MessageCodec;
import com.ibm.collaboration.realtime.appshare.message.MessageListener;
import com.ibm.collaboration.realtime.appshare.message.StopHostingMessage;
import com.ibm.collaboration.realtime.appshare.spi.MessageFormatException;
import com.ibm.collaboration.realtime.instantshare.events.AppshareSessionEventsListener;
import com.ibm.collaboration.realtime.instantshare.pages.InstantShareHost;
import com.ibm.collaboration.realtime.instantshare.pages.SharingCanvas;
import com.ibm.collaboration.realtime.instantshare.pages.ViewerWindow;
import com.ibm.collaboration.realtime.instantshare.strings.Messages;
import com.ibm.collaboration.realtime.meeting.Meeting;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class InstantShareTest {
	final Display display = Display.getDefault();
	/**
	 * A copy-on-write list lets the contains checks inside waitFor run while listener callbacks
	 * append names from other threads. JUnit creates a new test instance per method, so each test
	 * starts with an empty list.
	 */
	final List<String> events = new CopyOnWriteArrayList<String>();

	/**
	 * Every method other than getMeetingId returns null. A Meeting method with a primitive return
	 * type would therefore throw NullPointerException from the proxy.
	 */
	final Meeting meeting = (Meeting) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Meeting.class },
			(proxy, method, args) -> method.getName().equals("getMeetingId") ? "m1" : null);

	/**
	 * The handler returns add's Boolean result, which is ignored for void listener methods; a
	 * listener method with any other return type would fail with ClassCastException.
	 */
	final AppshareSessionEventsListener listener = (AppshareSessionEventsListener) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class[] { AppshareSessionEventsListener.class },
			(proxy, method, args) -> events.add(method.getName()));

	/**
	 * Fails the test with "timed out" once 15 seconds pass. Each round dispatches one pending UI
	 * event, or sleeps when none is pending, so conditions fed by UI events or other threads are
	 * rechecked.
	 */
	void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				// The empty 20 ms timer wakes sleep. Without it, sleep could block until the next
				// OS event, and a time-based condition such as the one-second wait below would
				// never be rechecked.
				display.timerExec(20, () -> {});
				display.sleep();
			}
		}
	}

	/**
	 * Depth-first search that returns the first Button whose text equals the given text exactly,
	 * descending into nested composites. Returns null when nothing matches; text must not be null.
	 */
	static Button button(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && text.equals(((Button) c).getText()))
				return (Button) c;
			if (c instanceof Composite && button((Composite) c, text) != null)
				return button((Composite) c, text);
		}
		return null;
	}

	InstantShareHost shareApplication(String title) {
		// outside OSGi the plug-in gets its preferences and images handed in
		ImageRegistry images = new ImageRegistry(display);
		// Each getPreferenceStore call returns a new, empty PreferenceStore, so nothing written to
		// preferences survives to the next call. Every call shares the one ImageRegistry bound to
		// the test display.
		new InstantSharePlugin() {
			public IPreferenceStore getPreferenceStore() {
				return new PreferenceStore();
			}

			public ImageRegistry getImageRegistry() {
				return images;
			}
		};
		// Stays -1 when no listed window has the title; when several match, the last one in the
		// list wins.
		int handle = -1;
		for (Object w : InstantShareHost.getApplicationList())
			if (((WindowInfo) w).getWindowTitle().equals(title))
				handle = ((WindowInfo) w).getWindowHandle();
		InstantShareHost host = new InstantShareHost(meeting, 3, handle, listener, "community");
		// Returns only after the listener has recorded appShareReady, so callers can connect a
		// viewer straight away.
		waitFor(() -> events.contains("appShareReady"));
		return host;
	}

	@Test
	void anApplicationWindowSharedInAMeetingIsDrawnWithTheHostsCursorInAViewerThatJoinsAndStoppedFromTheToolbar() throws Exception {
		// A blue 300x200 shell at (20,20), with the pointer moved 100 pixels right and 50 down
		// from its outer corner, gives the viewer a known colour and cursor position to check.
		Shell app = new Shell(display);
		app.setText("Report");
		app.setBackground(display.getSystemColor(SWT.COLOR_BLUE));
		app.setBounds(20, 20, 300, 200);
		app.open();
		display.setCursorLocation(app.getBounds().x + 100, app.getBounds().y + 50);
		InstantShareHost host = shareApplication("Report");
		// the viewer joins after the share has sent its first pointer update
		long shared = System.currentTimeMillis();
		waitFor(() -> System.currentTimeMillis() > shared + 1000);

		ViewerWindow viewer = new ViewerWindow(display, meeting, "localhost:22222");
		viewer.getShell().setLocation(400, 200);
		// The first frame counts only when it is as wide as the shared shell, 300 pixels, and its
		// pixel at (150,100), inside the shell, is the system blue.
		waitFor(() -> {
			ImageData image = viewer.getCanvas().getCurrentImage();
			return image != null && image.width == app.getBounds().width
					&& image.palette.getRGB(image.getPixel(150, 100)).equals(display.getSystemColor(SWT.COLOR_BLUE).getRGB());
		});
		// the host's arrow is drawn where its pointer is: the left edge of the arrow is black
		Point arrowEdge = viewer.getCanvas().toDisplay(100, 55);
		// Reads one real screen pixel per try by copying it into a 1x1 image; the image and the GC
		// are disposed on every round, because this runs repeatedly inside waitFor.
		waitFor(() -> {
			Image shot = new Image(display, 1, 1);
			GC screen = new GC(display);
			screen.copyArea(shot, arrowEdge.x, arrowEdge.y);
			screen.dispose();
			ImageData pixel = shot.getImageData();
			shot.dispose();
			return pixel.palette.getRGB(pixel.getPixel(0, 0)).equals(new RGB(0, 0, 0));
		});

		// The host toolbar is found by its window title; if none matches, toolbar stays null and
		// the button lookup below throws.
		Shell toolbar = null;
		for (Shell s : display.getShells())
			if (Messages.hostbar_application_title.equals(s.getText()))
				toolbar = s;
		// notifyListeners runs the Selection listeners synchronously, so hostingStopped can be
		// asserted at once without waitFor.
		button(toolbar, Messages.hostbar_stopbutton_alt).notifyListeners(SWT.Selection, null);
		assertTrue(events.contains("hostingStopped"));
		host.dispose();
		viewer.getShell().dispose();
		app.dispose();
	}

	@Test
	void aWindowOfTheProgramOverAnotherOfItsWindowsReachesTheViewerAsOnScreen() throws Exception {
		// A 900x700 shell of the same program lies under the shared window, so the test checks
		// that the capture shows the orange window on top rather than the one behind it.
		Shell behind = new Shell(display);
		behind.setBounds(0, 0, 900, 700);
		behind.open();
		Shell app = new Shell(display);
		app.setText("Orange");
		app.setBackground(new Color(display, 255, 140, 0));
		app.setBounds(20, 20, 300, 200);
		app.open();
		InstantShareHost host = shareApplication("Orange");

		ViewerWindow viewer = new ViewerWindow(display, meeting, "localhost:22222");
		viewer.getShell().setLocation(400, 200);
		waitFor(() -> {
			ImageData image = viewer.getCanvas().getCurrentImage();
			return image != null && image.palette.getRGB(image.getPixel(150, 100)).equals(new RGB(255, 140, 0));
		});
		host.dispose();
		viewer.getShell().dispose();
		app.dispose();
		behind.dispose();
	}

	@Test
	void aSharedPictureLargerThanTheViewerShowsScrollBars() {
		Shell shell = new Shell(display);
		// Client area about 300x200; a canvas resized to 800x600 exceeds it in both directions, so
		// both bars must turn visible.
		Composite scroller = new Composite(shell, SWT.H_SCROLL | SWT.V_SCROLL);
		scroller.setSize(300, 200);
		SharingCanvas canvas = new SharingCanvas(scroller);
		canvas.setBounds(scroller.getClientArea());
		canvas.resizeContainer(800, 600);
		assertTrue(scroller.getHorizontalBar().getVisible() && scroller.getVerticalBar().getVisible());
		shell.dispose();
	}

	@Test
	void availabilityAskedBeforeInitGivesTheCodesForThisOS() {
		// Asked on a fresh host with empty Properties, with no session set up first.
		Host host = AppshareFactory.createHost();
		assertEquals(Host.HOSTING_PARTIALLY_SUPPORTED, host.getAvailability(new Properties()));
		assertEquals(Host.REASON_OS_NOT_SUPPORTED, host.getAvailabilityReason(new Properties()));
	}

	@Test
	void eachSubscriberOfAWrappedConnectionGetsAMessageOnce() throws Exception {
		// Listeners are registered on the wrapper but data is delivered to the delegate, so the
		// assertion checks that forwarding reaches each listener exactly once: two listeners give
		// two onStopHosting entries, not one or four.
		ASConnection delegate = new ASConnection(new PeerToPeerTransport(0));
		AbstractDelegateConnection wrapper = new AbstractDelegateConnection(delegate);
		for (int i = 0; i < 2; i++)
			wrapper.addMessageListener(Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class[] { MessageListener.class }, (proxy, method, args) -> events.add(method.getName())));
		// The message is encoded with the XML codec, turned into bytes with the platform charset,
		// and handed in as if received from sender "host".
		delegate.deliverData(MessageCodec.getXmlCodec().encode(new StopHostingMessage("host", "m1", "s1")).getBytes(), "host");
		assertEquals(List.of("onStopHosting", "onStopHosting"), events);
	}

	@Test
	void dataThatIsNoMessageIsRefused() {
		ASConnection connection = new ASConnection(new PeerToPeerTransport(0));
		// "<oops" is not well-formed XML, so decoding must throw rather than drop the data
		// quietly.
		assertThrows(MessageFormatException.class, () -> connection.deliverData("<oops".getBytes(), "viewer"));
	}
}
