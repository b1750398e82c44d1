/*
 * Picks regions in a round-robin cycle but jumps ahead to any neighbour flagged by a changed edge.
 * Each region has a priority: regionCompared flags neighbours across changed outer edges with
 * TOP_PRIORITY, sets a region with a difference to CHECKIT and one without to STARTING_PRIORITY.
 * getNextIndex serves flagged regions first and otherwise returns the round-robin region and
 * advances the cycle. init or reset must run before getNextIndex, since they allocate the priority
 * array.
 */
package com.ibm.collaboration.realtime.appshare.host.regionselectors;

import com.ibm.collaboration.realtime.appshare.CaptureArea;
import com.ibm.collaboration.realtime.appshare.host.ClassConfiguration;
import com.ibm.collaboration.realtime.appshare.host.Region;
import com.ibm.collaboration.realtime.appshare.host.RegionSelector;
import com.ibm.collaboration.realtime.appshare.host.SelectorBase;
import com.ibm.collaboration.realtime.appshare.spi.ImageDifference;

/**
 * This Selector works in the same round robin scheme as DefaultRegionSelector,
 * but regions bordering a changed edge of a compared region are checked first.
 */
public class RasterRegionSelector extends SelectorBase implements RegionSelector
{
    private int roundRobinIndex = 0;

    /**
     * One priority per region index, holding CHECKIT, TOP_PRIORITY or STARTING_PRIORITY as set by
     * the methods below.
     */
    private int [] regionPriorities = null;

    public static final byte STARTING_PRIORITY = 4;

    public final byte TOP_PRIORITY = -1;
    public static final byte CHECKIT = 0;

    @Override
    public void init(ClassConfiguration configuration, CaptureArea captureArea) {
        super.init(configuration, captureArea);
        prepareRegionPriorities();
    }

    @Override
    public void destroy() {
    }

    @Override
    public void reset(CaptureArea captureArea) {
        super.reset(captureArea);
        prepareRegionPriorities();
        this.roundRobinIndex = 0;
    }

    @Override
    public boolean supportsTransactions() {
        return false;
    }

    @Override
    public boolean isUpdateFoundThisPass() {
        return true;
    }

    @Override
    public void startNewPass() {
    }

    @Override
    public boolean isEndOfPass() {
        return false;
    }

    @Override
    public Region getNextRegion() {
        return getRegion(getNextIndex());
    }

    public int getNextIndex() {
        boolean gotRegion = false;
        /*
         * This loop finds the next region marked with top priority.
         */
        int nextRegionIndex = this.roundRobinIndex;

        // Scans from index 0, not from the round-robin position, so the lowest-indexed flagged
        // region wins; serving it leaves roundRobinIndex unchanged.
        for (int i = 0; i < getRegionCount(); i++) {
            if (regionPriorities[i] == TOP_PRIORITY) {
                regionPriorities[i] = CHECKIT;
                gotRegion = true;
                nextRegionIndex = i;
                break;
            }
        }
        if (!gotRegion) {
            // No flagged region exists here, so priorities are non-negative and the loop counts
            // the round-robin region down to CHECKIT within this call; a region at
            // STARTING_PRIORITY takes four decrements and is still returned.
            while (!gotRegion) {
                if (regionPriorities[nextRegionIndex] != CHECKIT) {
                    regionPriorities[nextRegionIndex]--;
                } else {
                    gotRegion = true;
                }
            }
            // Advances the cycle with wrap-around: with 5 regions, index 4 becomes 0.
            this.roundRobinIndex = ++this.roundRobinIndex % getRegionCount();
        }

        return nextRegionIndex;
    }

    @Override
    public void regionCompared(Region region, ImageDifference difference) {

        int regionIndex = getIndexForRegion(region);
        if (difference != null) {
            updateRegionPriorities(regionIndex, difference);
        } else {
            // no change found in this region
            regionPriorities[regionIndex] = STARTING_PRIORITY;
        }
    }

    private void prepareRegionPriorities() {
        // Every region starts at CHECKIT, so the first cycle visits regions in order 0, 1, 2 and
        // onward.
        regionPriorities = new int[getRegionCount()];
        for (int i = 0; i < getRegionCount(); i++) {
            regionPriorities[i] = CHECKIT;
        } // for
    }

    /**
     * Called after comparing region.
     *
     * @param regionIndex Index of the region just checked
     * @param difference Difference found in that region
     */
    private void updateRegionPriorities(int regionIndex, ImageDifference difference) {

        // The region itself is not flagged again once its difference has been taken.
        regionPriorities[regionIndex] = CHECKIT;

        // Only changes touching an edge flag neighbours, by row-major arithmetic: with 5 columns,
        // region 7 changed on its north and west edges flags regions 2 and 6.
        if (difference.isOuterChange()) {

            if (difference.isNorthChanged()) {
                regionPriorities[regionIndex - getColumnCount()] = TOP_PRIORITY;
            }
            if (difference.isEastChanged()) {
                regionPriorities[regionIndex + 1] = TOP_PRIORITY;
            }
            if (difference.isSouthChanged()) {
                regionPriorities[regionIndex + getColumnCount()] = TOP_PRIORITY;
            }
            if (difference.isWestChanged()) {
                regionPriorities[regionIndex - 1] = TOP_PRIORITY;
            }
        }
    }
}
