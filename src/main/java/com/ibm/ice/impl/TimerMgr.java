/*
 * Eagerly created singleton around one daemon Timer, so every task added runs at fixed rate on
 * that single thread, and the thread never keeps the JVM alive.
 */
package com.ibm.ice.impl;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The one timer thread that ticks the ICE work schedulers.
 */
public class TimerMgr {
	private static final TimerMgr s_instance = new TimerMgr();
	private final Timer _timer = new Timer("ICE work timer", true);

	public static TimerMgr getInstance() {
		return s_instance;
	}

	public void addTask(TimerTask task, long delay, long period) {
		_timer.scheduleAtFixedRate(task, delay, period);
	}
}
