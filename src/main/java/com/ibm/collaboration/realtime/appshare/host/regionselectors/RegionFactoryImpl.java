/*
 * Creates RegionImpl instances, passing each argument straight to the constructor in the same
 * order; the factory keeps no state of its own.
 */
package com.ibm.collaboration.realtime.appshare.host.regionselectors;

import com.ibm.collaboration.realtime.appshare.host.Region;
import com.ibm.collaboration.realtime.appshare.host.RegionFactory;
import com.ibm.collaboration.realtime.appshare.spi.Neighbors;

/**
 * Factory for RegionImpl objects
 */
public class RegionFactoryImpl implements RegionFactory {

    @Override
    public Region createRegion(int x, int y, int width, int height,
            int regionID, int resizeOrderID, Neighbors neighbors)

    {
        return new RegionImpl(x, y, width, height, regionID, resizeOrderID, neighbors);
    }

}
