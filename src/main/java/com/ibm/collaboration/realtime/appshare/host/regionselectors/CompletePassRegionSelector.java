/*
 * Selects screen regions to compare in two modes sharing one grid. In round-robin mode regions are
 * handed out in index order until a comparison reports any difference. The selector then switches
 * to a tracing mode that queues the neighbours across each changed edge and follows further
 * changes outward. Once no unchecked neighbour remains it sets endOfPass, and round robin restarts
 * at region 0. Callers alternate getNextRegion and regionCompared for the same region, and
 * isEndOfPass stays true until startNewPass, reset or init.
 */
package com.ibm.collaboration.realtime.appshare.host.regionselectors;

import com.ibm.collaboration.realtime.appshare.CaptureArea;
import com.ibm.collaboration.realtime.appshare.host.ClassConfiguration;
import com.ibm.collaboration.realtime.appshare.host.Region;
import com.ibm.collaboration.realtime.appshare.host.RegionSelector;
import com.ibm.collaboration.realtime.appshare.host.SelectorBase;
import com.ibm.collaboration.realtime.appshare.spi.ImageDifference;

import java.util.ArrayList;
import java.util.List;

public class CompletePassRegionSelector extends SelectorBase implements RegionSelector {

    /**
     * Current strategy; it only ever points at one of the two state objects created in init, and
     * regionCompared swaps between them.
     */
    private SelectorState state;

    private ChangeFoundState changeFoundState = null;
    private NoChangeFoundState noChangeFoundState = null;

    /**
     * Set only by ChangeFoundState when its queue of regions to check runs dry; cleared by init,
     * reset and startNewPass.
     */
    private boolean endOfPass = false;

    @Override
    public void init(ClassConfiguration configuration, CaptureArea captureArea) {
        super.init(configuration, captureArea);
        changeFoundState = new ChangeFoundState();
        noChangeFoundState = new NoChangeFoundState();

        // Start in round-robin mode; NoChangeFoundState.init ignores both arguments and only
        // rewinds its cursor to region 0.
        state = noChangeFoundState;
        state.init(null, null);

        endOfPass = false;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void reset(CaptureArea captureArea) {
        super.reset(captureArea);
        state = noChangeFoundState;
        state.init(null, null);

        endOfPass = false;
    }

    @Override
    public boolean supportsTransactions() {
        return true;
    }

    @Override
    public boolean isEndOfPass() {
        return endOfPass;
    }

    @Override
    public void startNewPass() {
        endOfPass = false;
    }

    @Override
    public Region getNextRegion() {
        return state.getNextRegion();
    }

    @Override
    public void regionCompared(Region region, ImageDifference difference) {
        // A true result means the current state is finished: any difference in round-robin mode,
        // or an emptied queue in tracing mode.
        if (state.regionCompared(region, difference)) {

            if (state == noChangeFoundState) {
                state = changeFoundState;
                // If the changed region has no changed edges nothing is queued, init returns false
                // with endOfPass already set, and round robin carries on from where it was.
                if (state.init(region, difference) == false) {
                    state = noChangeFoundState;
                }
            } else {
                // NoChangeFoundState.init returns true and rewinds its cursor, so after a traced
                // change the scan begins again from the first region.
                state = noChangeFoundState;
                if (state.init(region, difference) == false) {
                    state = changeFoundState;
                }
            }
        }
    }

    @Override
    public boolean isUpdateFoundThisPass() {
        return true;
    }

    private class NoChangeFoundState implements SelectorState {

        /**
         * Index of the region to hand out next; it wraps to 0 after the last region, so with 6
         * regions the order is 0 to 5, then 0 again.
         */
        private int currentRegion = 0;

        @Override
        public boolean init(Region region, ImageDifference difference) {
            currentRegion = 0;
            return true;
        }

        @Override
        public Region getNextRegion() {
            int regionId = currentRegion;

            ++currentRegion;
            if (currentRegion == regionCount) {
                currentRegion = 0;
            }
            return getRegion(regionId);
        }

        @Override
        public boolean regionCompared(Region region, ImageDifference difference) {
            // Any difference, even one touching no edge, ends round-robin mode.
            return (difference != null);
        }

    }

    private class ChangeFoundState implements SelectorState {

        /**
         * Evaluated when init constructs this object after super.init, and used only as the
         * initial capacity of the two lists.
         */
        private int regions = getRowCount() * getColumnCount();

        /**
         * Queue of indices still to compare and list of indices already compared; together they
         * keep a region from being queued twice in one trace.
         */
        private List<Integer> regionsToCheck = new ArrayList<Integer>(regions);
        private List<Integer> regionsChecked = new ArrayList<Integer>(regions);;

        @Override
        public boolean init(Region region, ImageDifference difference) {
            regionsToCheck.clear();
            regionsChecked.clear();

            // The starting region counts as checked so that a neighbour reporting a change on the
            // shared edge does not queue it again.
            regionsChecked.add(getIndexForRegion(region));

            addEdgeRegionsToToCheckList(getIndexForRegion(region), difference);

            boolean empty = regionsToCheck.isEmpty();
            if (empty) {
                CompletePassRegionSelector.this.endOfPass = true;
            }
            return !empty;
        }

        @Override
        public Region getNextRegion() {
            // Returns the queue head without removing it; it leaves the queue only when
            // regionCompared reports on it. The queue is not empty here because the selector
            // leaves this state as soon as it empties.
            int nextIndex = regionsToCheck.get(0);
            return getRegion(nextIndex);
        }

        @Override
        public boolean regionCompared(Region region, ImageDifference difference) {

            boolean result = false;

            if (difference != null) {
                addEdgeRegionsToToCheckList(getIndexForRegion(region), difference);
            }
            // Removal is by value, so the compared region need not be the queue head.
            moveRegionToCheckedList(getIndexForRegion(region));

            // An empty queue means the changed area has been traced to its borders; returning true
            // switches back to round robin.
            if (regionsToCheck.isEmpty()) {
                CompletePassRegionSelector.this.endOfPass = true;
                result = true;
            }

            return result;
        }

        /**
         * Maps changed edges to grid neighbours by row-major index arithmetic: with 4 columns,
         * region 5 changed on its north and east edges queues regions 1 and 6.
         */
        private void addEdgeRegionsToToCheckList(int currentIndex, ImageDifference difference) {
            Integer index = null;
            if (difference.isNorthChanged()) {
                index = currentIndex - getColumnCount();
                addRegionToToCheckList(index);
            }

            if (difference.isEastChanged()) {
                index = currentIndex + 1;
                addRegionToToCheckList(index);
            }

            if (difference.isSouthChanged()) {
                index = currentIndex + getColumnCount();
                addRegionToToCheckList(index);
            }

            if (difference.isWestChanged()) {
                index = currentIndex - 1;
                addRegionToToCheckList(index);
            }
        }

        private void addRegionToToCheckList(Integer index) {
            // Skips indices already compared or already queued.
            if (regionsChecked.contains(index) == false && regionsToCheck.contains(index) == false) {
                regionsToCheck.add(index);
            }
        }

        private void moveRegionToCheckedList(int region) {
            regionsChecked.add(region);
            // remove by value, not by position
            regionsToCheck.remove(Integer.valueOf(region));
        }

    }

    private interface SelectorState {

        public boolean init(Region region, ImageDifference difference);

        public Region getNextRegion();

        public boolean regionCompared(Region region, ImageDifference difference);

    }

}
