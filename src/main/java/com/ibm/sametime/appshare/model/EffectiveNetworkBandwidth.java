package com.ibm.sametime.appshare.model;

/**
 * Measures the bandwidth a share actually gets; the grabbers may read it to pace themselves.
 */
public interface EffectiveNetworkBandwidth {
}
