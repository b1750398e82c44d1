/*
 * Sets up a host that needs no native library. init fills every service of the configuration: one
 * RobotCapturer serves both the screen and the pointer, PixelChangeDetector compares,
 * ImageIOCompressor encodes, the default region factory, selector and grabber drive the grid, and
 * ScreenSelectionService picks targets. Availability depends only on whether AWT has a display,
 * and the OS is never preferred. createConnections opens a peer-to-peer transport on a port taken
 * from the properties.
 */
package com.ibm.collaboration.realtime.appshare.host.awt;

import com.ibm.collaboration.realtime.appshare.Host;
import com.ibm.collaboration.realtime.appshare.PropertyKeys;
import com.ibm.collaboration.realtime.appshare.connection.ASConnection;
import com.ibm.collaboration.realtime.appshare.connection.PeerToPeerTransport;
import com.ibm.collaboration.realtime.appshare.host.ClassConfiguration;
import com.ibm.collaboration.realtime.appshare.host.grabbers.DefaultRegionGrabber;
import com.ibm.collaboration.realtime.appshare.host.regionselectors.DefaultRegionFactoryImpl;
import com.ibm.collaboration.realtime.appshare.host.regionselectors.DefaultRegionSelector;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.util.Properties;

/**
 * The configuration without a native capture library: the screen is read through java.awt.Robot,
 * regions are PNG (or JPEG) encoded, and viewers connect peer to peer. It prefers no OS and is
 * partly supported wherever a display is reachable; the native AppShareLibrary is never loaded.
 */
public class AwtClassConfiguration extends ClassConfiguration {

	@Override
	public void init(Properties props) throws IOException {
		// Turning AWT's AWTException or a runtime failure into an IOException gives callers of
		// init a single failure type to handle when the screen cannot be read.
		RobotCapturer robot;
		try {
			robot = new RobotCapturer();
		} catch (AWTException | RuntimeException e) {
			throw new IOException("the screen cannot be read", e);
		}
		// The same object serves as both capturers, so screen reads and pointer reads share one
		// Robot.
		capturer = robot;
		mouseCapturer = robot;
		changeDetector = new PixelChangeDetector();
		// JPEG is chosen only when the property holds Boolean.TRUE; a missing value, or a string
		// such as "true", leaves PNG.
		compressor = new ImageIOCompressor(Boolean.TRUE.equals(props.get(PropertyKeys.PERF_FORCE_JPEG)) ? "jpeg" : "png");
		regionFactory = new DefaultRegionFactoryImpl();
		regionSelector = new DefaultRegionSelector();
		grabber = new DefaultRegionGrabber();
		selectionService = new ScreenSelectionService();
		setClassesFromProperties(props);
	}

	@Override
	public void destroy() {
		// If init failed before assigning the grabber, it is still null, so the check lets destroy
		// run after a failed init.
		if (grabber != null)
			grabber.destroy();
	}

	@Override
	protected boolean isPreferredOS(String hostOS) {
		return false;
	}

	@Override
	protected void determineAvailability(String hostOS) {
		// With no display, Robot cannot be built, so hosting is refused outright rather than
		// offered partially.
		if (GraphicsEnvironment.isHeadless()) {
			setAvailability(Host.HOSTING_NOT_SUPPORTED);
			setAvailabilityReason(Host.REASON_NOT_SPECIFIED);
		} else {
			// The reason given is the OS even on a system with a display, since this configuration
			// never treats an OS as preferred.
			setAvailability(Host.HOSTING_PARTIALLY_SUPPORTED);
			setAvailabilityReason(Host.REASON_OS_NOT_SUPPORTED);
		}
	}

	@Override
	public void createConnections(Properties props) throws IOException {
		// The port is used only when the property holds an Integer; a string such as "9000" falls
		// back to PropertyKeys.SHARING_PORT.
		Object port = props.get(PropertyKeys.START_P2P_PORT);
		setConnection(new ASConnection(new PeerToPeerTransport(
				port instanceof Integer ? ((Integer) port).intValue() : PropertyKeys.SHARING_PORT)));
	}
}
