package com.ibm.collaboration.realtime.exchange.storage.outlook;

/**
 * OutlookJNI implements this natively. It is in the proxy interface list so getProxy can check the
 * library through the proxy.
 */
public interface Validation {
    
    /**
     * Returns whether the native library is usable.
     */
    
    public abstract boolean isDllValid();

}
