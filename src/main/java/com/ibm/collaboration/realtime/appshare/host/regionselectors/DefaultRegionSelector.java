/*
 * Hands out regions in a fixed cycle and ignores comparison results. A pass never ends:
 * startNewPass does nothing and isEndOfPass always reports false.
 */
package com.ibm.collaboration.realtime.appshare.host.regionselectors;

import com.ibm.collaboration.realtime.appshare.CaptureArea;
import com.ibm.collaboration.realtime.appshare.host.ClassConfiguration;
import com.ibm.collaboration.realtime.appshare.host.Region;
import com.ibm.collaboration.realtime.appshare.host.RegionSelector;
import com.ibm.collaboration.realtime.appshare.host.SelectorBase;
import com.ibm.collaboration.realtime.appshare.spi.ImageDifference;

/**
 * This selector works purely on a round robin scheme.
 */
public class DefaultRegionSelector extends SelectorBase implements RegionSelector
{
    /**
     * Index of the region returned last; getNextIndex advances it before use.
     */
    private int nextRegion = 0;

    @Override
    public void init(ClassConfiguration configuration, CaptureArea captureArea) {
        super.init(configuration, captureArea);
        nextRegion = 0;
    }

    @Override
    public boolean isUpdateFoundThisPass() {
        return true;
    }

    @Override
    public boolean supportsTransactions() {
        return false;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void reset(CaptureArea captureArea) {
        super.reset(captureArea);
        nextRegion = 0;
    }

    @Override
    public Region getNextRegion() {
        return getRegion(getNextIndex());
    }

    /**
     * Pre-increments, so the first region after init or reset is index 1 and index 0 comes last in
     * each cycle: with 3 regions the order is 1, 2, 0, 1. With a single region it always returns
     * 0.
     */
    private int getNextIndex() {
        ++nextRegion;
        if (nextRegion >= getRegionCount()) {
            nextRegion = 0;
        }
        return nextRegion;
    }

    @Override
    public void regionCompared(Region region, ImageDifference difference) {
        // This region selector uses brute strength and comparison results are
        // meaningless.
    }

    @Override
    public void startNewPass() {
    }

    @Override
    public boolean isEndOfPass() {
        return false;
    }
}
