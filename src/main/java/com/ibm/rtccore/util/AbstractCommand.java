/*
 * Bridges the base command type to process(): run() is final, so subclasses put all their work in
 * process().
 */
package com.ibm.rtccore.util;

/**
 * A command for a CommandDispatcher: the dispatcher runs it, which calls process().
 */
public abstract class AbstractCommand extends com.ibm.collaboration.realtime.exchange.util.AbstractCommand {

	public final void run() {
		process();
	}

	public abstract void process();
}
