/*
 * Adds pause() and unpause() to the base dispatcher; held commands are released only by unpause().
 */
package com.ibm.rtccore.util;

/**
 * A command dispatcher whose processing can be held back: commands posted while paused wait, in
 * order, until unpause.
 */
public interface CommandDispatcher extends com.ibm.collaboration.realtime.exchange.util.CommandDispatcher {

	public void pause();

	public void unpause();
}
