/*
 * Gets changed events while a page loads, and completed at its end.
 */
package com.ibm.collaboration.realtime.browser;

/**
 * Told of a Browser's page loads.
 */
public interface ProgressListener {

	public void changed(ProgressEvent event);

	public void completed(ProgressEvent event);
}
