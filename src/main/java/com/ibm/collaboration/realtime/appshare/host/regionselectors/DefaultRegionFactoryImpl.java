/*
 * Creates DefaultRegion instances, passing each argument straight to the constructor in the same
 * order; the factory keeps no state.
 */
package com.ibm.collaboration.realtime.appshare.host.regionselectors;

import com.ibm.collaboration.realtime.appshare.host.Region;
import com.ibm.collaboration.realtime.appshare.host.RegionFactory;
import com.ibm.collaboration.realtime.appshare.spi.Neighbors;

/**
 * Factory for DefaultRegion objects
 */
public class DefaultRegionFactoryImpl implements RegionFactory {

    @Override
    public Region createRegion(int x, int y, int width, int height, int index, int order, Neighbors neighbors) {
        return new DefaultRegion(x, y, width, height, index, order, neighbors);
    }

}
