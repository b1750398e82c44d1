/*
 * Visits each region once per pass in index order, and records whether any comparison saw a change
 * touching a region's outer edge. The caller fetches regions until isEndOfPass reports true, then
 * reads isUpdateFoundThisPass. It then calls startNewPass, which rewinds to region 0 and clears
 * the flag.
 */
package com.ibm.collaboration.realtime.appshare.host.regionselectors;

import com.ibm.collaboration.realtime.appshare.CaptureArea;
import com.ibm.collaboration.realtime.appshare.host.ClassConfiguration;
import com.ibm.collaboration.realtime.appshare.host.Region;
import com.ibm.collaboration.realtime.appshare.host.RegionSelector;
import com.ibm.collaboration.realtime.appshare.host.SelectorBase;
import com.ibm.collaboration.realtime.appshare.spi.ImageDifference;

/**
 * This selector works purely on a round robin scheme. This selector will send
 * region only if the frames are marked as updated.
 */
public class SimpleFrameRegionSelector extends SelectorBase implements RegionSelector {

    private int nextRegion = 0;

    /**
     * Set when a difference touches an outer edge; changes lying only inside a region do not
     * count. Cleared only by init, reset and startNewPass.
     */
    private boolean changeDetected = false;

    @Override
    public void init(ClassConfiguration configuration, CaptureArea captureArea) {
        super.init(configuration, captureArea);
        nextRegion = 0;
        changeDetected = false;
    }

    @Override
    public void reset(CaptureArea captureArea) {
        super.reset(captureArea);
        nextRegion = 0;
        changeDetected = false;
    }

    @Override
    public void regionCompared(Region region, ImageDifference difference) {
        if (difference != null && difference.isOuterChange()) {
            changeDetected = true;
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public Region getNextRegion() {
        // Post-increment: returns the current index, then advances past it.
        return getRegion(nextRegion++);
    }

    @Override
    public boolean isEndOfPass() {
        boolean endOfFrame = false;
        // With 4 regions, after four getNextRegion calls nextRegion is 4 and the pass is over; it
        // stays so until startNewPass.
        if (nextRegion == getRegionCount()) {
            endOfFrame = true;
        }
        return endOfFrame;
    }

    @Override
    public boolean isUpdateFoundThisPass() {
        return changeDetected;
    }

    @Override
    public void startNewPass() {
        nextRegion = 0;
        changeDetected = false;
    }

    @Override
    public boolean supportsTransactions() {
        return true;
    }

}
