/*
 * Media quality watcher that runs between a start call and a stop call.
 */
package com.ibm.collaboration.realtime.telephony.media;

/**
 * A service that watches media quality while it runs.
 */
public interface MediaQualityServiceProvider {
    public void start();
    public void stop();
}
