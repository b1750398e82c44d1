/*
 * Runs a low-priority background thread that repeatedly gathers updates and pushes each one to
 * every registered UpdateListener. Each pass checks, in order, for a toolbar button change, a
 * tracked-window change, an image update from the subclass, and a cursor update. A toolbar or
 * window update ends the pass early. Start, stop and pause flags are read and written through
 * synchronized accessors, so the loop sees changes made from other threads. A RegionSelector must
 * be set before start().
 */
package com.ibm.collaboration.realtime.appshare.host.grabbers;

import com.ibm.collaboration.realtime.appshare.CaptureArea;
import com.ibm.collaboration.realtime.appshare.host.AppTracker;
import com.ibm.collaboration.realtime.appshare.host.Grabber;
import com.ibm.collaboration.realtime.appshare.host.RegionSelector;
import com.ibm.collaboration.realtime.appshare.host.Update;
import com.ibm.collaboration.realtime.appshare.host.UpdateListener;
import com.ibm.collaboration.realtime.appshare.spi.ASPoint;
import com.ibm.collaboration.realtime.appshare.spi.ASToolbar;
import com.ibm.collaboration.realtime.appshare.spi.MouseCapturer;
import com.ibm.sametime.appshare.model.EffectiveNetworkBandwidth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractGrabber implements Grabber, Runnable {

    protected static final Logger logger = Logger.getLogger(AbstractGrabber.class.getName());

    public static final String THREAD_NAME = "Grabber Thread";

    /**
     * Milliseconds, used both as the minimum gap between position-only cursor updates and as the
     * sleep time of each paused pass.
     */
    private static final int MOUSE_UPDATE_INTERVAL = 250;

    private boolean isRunning = true;

    private boolean paused = false;

    private List<UpdateListener> listeners = null;

    private RegionSelector regionSelector = null;

    protected long mouseUpdateTimestamp = 0;

    /**
     * Cleared when the mouse moved but the update was held back by the interval, so the last
     * position is still sent once the interval has passed.
     */
    protected boolean sentLastCursorUpdate = false;

    /**
     * Null means no cursor update has been sent since the last window update. This makes the next
     * getCursorImage call ask for the cursor image again.
     */
    protected ASPoint previousCursorPosition = null;

    protected long cursorImageId = 0;

    private ASToolbar _toolbar = null;

    private MouseCapturer _mouseCapturer = null;

    private AppTracker _windowTracker = null;

    /**
     * Last pressed states seen for toolbar buttons 1 and 2. An update is produced only when a
     * current state differs from these.
     */
    protected boolean stopSharingLastPressedState = false;

    protected boolean switchToLastPressedState = false;

    public void setMouseCapturer(MouseCapturer capturer) {
        _mouseCapturer = capturer;
    }

    public void setToolbar(ASToolbar toolbar) {
        _toolbar = toolbar;
    }

    public void setWindowTracker(AppTracker windowTracker) {
        _windowTracker = windowTracker;
    }

    public void setBandwidthTracker(EffectiveNetworkBandwidth bandwidthTracker) {
        // Do nothing in this class
    }

    public RegionSelector getRegionSelector() {
        return regionSelector;
    }

    public void start(Properties properties) {
        if (getRegionSelector() == null) {
            throw new IllegalArgumentException("RegionSelector needs to be set before calling start()");
        }
        setIsRunning(true);
        // The loop never blocks between passes while unpaused, so minimum priority keeps it from
        // starving other threads.
        final Thread t = new Thread(this, THREAD_NAME);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    public synchronized void stop() {
        if (isRunning()) {
            setIsRunning(false);
            // Wakes any thread waiting on this object's monitor. The grabber thread itself notices
            // the cleared flag at the top of its next pass.
            notifyAll();
        }
    }

    public synchronized void pause() {
        setPaused(true);
    }

    public synchronized void resume() {
        setPaused(false);
    }

    public void destroy() {
        stop();
    }

    public void run() {

        Update update = null;
        try {
            while (isRunning()) {
                if (!isPaused()) {

                    update = getToolbarUpdate();
                    if (null != update) {
                        sendUpdate(update);
                        // Restarts the loop so that image and mouse updates wait until no toolbar
                        // change is pending.
                        continue;
                    }
                    update = getWindowUpdate();
                    if (null != update) {
                        sendUpdate(update);
                        // the viewers that the new area was announced to get the cursor image too
                        previousCursorPosition = null;
                        continue;
                    }
                    update = getImageUpdate();
                    if (null != update) {
                        sendUpdate(update);
                    }
                    update = getMouseUpdate();
                    if (null != update) {
                        sendUpdate(update);
                    }
                } else {
                    // While paused, the loop polls every MOUSE_UPDATE_INTERVAL ms instead of
                    // spinning.
                    try {
                        Thread.sleep(MOUSE_UPDATE_INTERVAL);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
        } catch (IOException ioe) {
            // Any IOException from getImageUpdate leaves the loop, and the thread ends without
            // clearing isRunning.
            logger.log(Level.INFO, "run(): Error getting updates -- thread stopped", ioe);
        }
    }

    public void setRegionSelector(RegionSelector transmitter) {
        this.regionSelector = transmitter;
    }

    /**
     * Returns the next image update, or null if there is none.
     */
    public abstract Update getImageUpdate() throws IOException;

    private Update getWindowUpdate() {
        Update updateMessage = null;
        if (_windowTracker != null) {
            updateMessage = _windowTracker.getUpdate();
        }
        return updateMessage;
    }

    private Update getMouseUpdate() {
        Update updateMessage = null;
        if (_mouseCapturer != null) {

            ASPoint currentMousePosition = _mouseCapturer.getCurrentPosition();

            // A window tracker must be set whenever a mouse capturer is, because
            // ScreenToCapturedWindow calls it without a null check.
            currentMousePosition = ScreenToCapturedWindow(currentMousePosition);

            // true is passed while no cursor position has been sent since the last window update.
            final byte[] cursorImageData = _mouseCapturer.getCursorImage(previousCursorPosition == null ? true : false);
            final long currentTimestamp = System.currentTimeMillis();
            // Only send cursor update if
            // a) have a new cursor image, or
            // b) the update interval has elapsed since the last update and
            // the mouse has moved or the last position has not been sent yet

            if ((cursorImageData != null)
                    || ((mouseUpdateTimestamp + MOUSE_UPDATE_INTERVAL) <= currentTimestamp)
                    && (!currentMousePosition.equals(previousCursorPosition) || !sentLastCursorUpdate)) {
                if (cursorImageData != null)
                    cursorImageId = _mouseCapturer.getCursorId();
                updateMessage = new Update(cursorImageData, currentMousePosition.getX(), currentMousePosition.getY(),
                        cursorImageId);
                previousCursorPosition = currentMousePosition;
                sentLastCursorUpdate = true;
                mouseUpdateTimestamp = currentTimestamp;
            } else if (!currentMousePosition.equals(previousCursorPosition)) {
                sentLastCursorUpdate = false;
            }
        }
        return updateMessage;
    }

    /**
     * At most one button change is reported per call. Button 1 is checked first, and button 2 is
     * only checked when button 1 is unchanged.
     */
    private Update getToolbarUpdate() {
        Update updateMessage = null;
        if (_toolbar != null) {
            boolean currentStopSharinPressedState = _toolbar.isButtonPressed(1);

            if (currentStopSharinPressedState != stopSharingLastPressedState) {
                updateMessage = new Update(currentStopSharinPressedState, 1);
                stopSharingLastPressedState = currentStopSharinPressedState;
            } else {
                boolean currentSwitchToStated = _toolbar.isButtonPressed(2);
                if (currentSwitchToStated != switchToLastPressedState) {
                    updateMessage = new Update(currentSwitchToStated, 2);
                    switchToLastPressedState = currentSwitchToStated;
                }
            }
        }
        return updateMessage;
    }

    /**
     * Converts screen coordinates to coordinates relative to the tracked area, with inclusive
     * edges. For an area at x=100 with width 50, x=150 becomes 50 and x=151 gives (-1,-1). Without
     * a tracked area the point is returned unchanged.
     */
    private ASPoint ScreenToCapturedWindow(ASPoint pt) {
        ASPoint point;
        final CaptureArea captureArea = _windowTracker.getCurrentlyTrackedCaptureArea();
        if (captureArea == null)
            point = pt;
        else if ((pt.getX() >= captureArea.getX())
                && (pt.getX() <= (captureArea.getX() + captureArea.getWidth()))
                && (pt.getY() >= captureArea.getY())
                && (pt.getY() <= (captureArea.getY() + captureArea.getHeight())))
            point = new ASPoint(pt.getX() - captureArea.getX(), pt.getY() - captureArea.getY());
        else
            point = new ASPoint(-1, -1);

        return point;
    }

    public synchronized void addUpdateListener(UpdateListener listener) {
        getListeners().add(listener);
    }

    public synchronized void removeUpdateListener(UpdateListener listener) {
        getListeners().remove(listener);
    }

    /**
     * Always return a non-null listeners list.
     */
    protected synchronized List<UpdateListener> getListeners() {
        if (listeners == null) {
            listeners = new ArrayList<UpdateListener>(10);
        }
        return listeners;
    }

    protected void sendUpdate(Update update) {
        // Iterates over a copy, so listeners added or removed during delivery do not disturb this
        // loop.
        final Iterator iter = new ArrayList<UpdateListener>(getListeners()).iterator();
        while (iter.hasNext()) {
            final UpdateListener listener = (UpdateListener) iter.next();
            update.deliver(listener);
        }
    }

    /**
     * Synchronized so the grabber thread reads the values written by stop(), pause() and resume()
     * from other threads.
     */
    private synchronized boolean isRunning() {
        return isRunning;
    }

    private synchronized void setIsRunning(boolean b) {
        isRunning = b;
    }

    private synchronized boolean isPaused() {
        return paused;
    }

    private synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }
}
