/*
 * Holds the dispatch thread in processCommand() on this object's monitor while the paused flag is
 * set; unpause() clears the flag and wakes the thread with notifyAll().
 */
package com.ibm.rtccore.util;

/**
 * The mail store's command thread with pause and unpause: while paused the thread holds the next
 * command back, and the rest stay queued behind it.
 */
public class DefaultCommandDispatcher extends com.ibm.collaboration.realtime.exchange.util.DefaultCommandDispatcher implements CommandDispatcher {

	private boolean paused = false;

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void unpause() {
		paused = false;
		notifyAll();
	}

	public synchronized void stop() {
		// Clears the pause before the base class stops, so the dispatcher is not left paused.
		paused = false;
		super.stop();
	}

	protected void processCommand(Runnable command) {
		// The lock is held only while waiting, not while the command runs in the base class; an
		// interrupt during the wait returns without running that command.
		synchronized (this) {
			while (paused) {
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		super.processCommand(command);
	}
}
