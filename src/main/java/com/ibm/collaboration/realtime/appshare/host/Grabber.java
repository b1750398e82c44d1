/*
 * Runs the capture loop for one share. The region selector, mouse capturer, toolbar, tracker and
 * update listeners are wired in, and then start is called with the share's properties. HostImpl
 * wires all of them before start. pause and resume hold the loop, stop ends it, and destroy frees
 * it.
 */
package com.ibm.collaboration.realtime.appshare.host;

import com.ibm.collaboration.realtime.appshare.spi.ASToolbar;
import com.ibm.collaboration.realtime.appshare.spi.MouseCapturer;

import java.util.Properties;

/**
 * The capture loop: takes regions from the selector and hands their updates to the listeners.
 */
public interface Grabber {
	void setRegionSelector(RegionSelector selector);

	void setMouseCapturer(MouseCapturer capturer);

	void setToolbar(ASToolbar toolbar);

	void setWindowTracker(AppTracker tracker);

	void addUpdateListener(UpdateListener listener);

	void removeUpdateListener(UpdateListener listener);

	void start(Properties properties);

	void stop();

	void pause();

	void resume();

	void destroy();
}
