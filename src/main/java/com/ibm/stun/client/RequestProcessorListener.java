/*
 * Called with the processor itself, so the listener reads the response, or its absence, from it.
 */
package com.ibm.stun.client;

/**
 * Told once when a request got its response or timed out.
 */
public interface RequestProcessorListener {

	void requestProcessorDone(RequestProcessor requestProcessor);
}
