/*
 * Base class for callbacks run by StunTimer. It holds the task's absolute expiry time and its link
 * to the next task with the same expiry; StunTimer edits both while holding its timers lock. A
 * schedule of -1 means not pending, which covers new, cancelled and already fired tasks.
 */
package com.ibm.stun.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task to be scheduled for execution by the <code>StunTimer</code>
 */


public abstract class StunTimerTask
{
	private static final Logger logger = Logger
		.getLogger(StunTimerTask.class.getName());

	long _schedule;
	/**
	 * Link to the next task with the same expiry in StunTimer's chain.
	 */
	StunTimerTask _nextTask = null;

	public StunTimerTask()
	{
		if (logger.isLoggable(Level.FINEST))
		{
			logger.finest("Timer task created. Timer=" + this.hashCode());
		}
		reset();
	}

	public long getSchedule()
	{
		return _schedule;
	}

	protected synchronized void setSchedule(long schedule)
	{
		if (logger.isLoggable(Level.FINEST))
		{
			logger.finest("Timer task scheduled. Timer=" + this.hashCode()
					+ " Schedule: " + schedule);
		}
		_schedule = schedule;
	}

	protected boolean isCanceled()
	{
		return _schedule == -1;
	}

	protected boolean isScheduled()
	{
		// Always the opposite of isCanceled, since both read the -1 marker.
		return _schedule != -1;
	}

	public StunTimerTask getNextTask()
	{
		return _nextTask;
	}

	public void setNextTask(StunTimerTask task)
	{
		if (task != null)
		{
			if (logger.isLoggable(Level.FINEST))
				logger.finest("Adding Next task = " + task.hashCode());
		}
		_nextTask = task;
	}

	private void	reset()
	{
		_schedule = -1;
		_nextTask = null;
	}

	/**
	 * Cancels the timer task.
	 */

	public synchronized void cancel()
	{
		if (logger.isLoggable(Level.FINEST))
		{
			logger.finest("Timer task canceled. Timer=" + this.hashCode()
					+ " Schedule: " + _schedule);
		}
		if (this.isCanceled()) return;

		// Takes this task's lock, then the timers lock inside StunTimer.cancel, the same order
		// that schedule uses.
		StunTimer.instance().cancel(this);
		reset();
	}

	protected synchronized void timerExpired()
	{
		if (logger.isLoggable(Level.FINEST))
		{
			logger.finest("Timer task expired. Timer=" + this.hashCode()
					+ " Schedule: " + _schedule);
		}
		if (this.isCanceled()) return;

		// Clearing the schedule before timer() lets the handler schedule this task again.
		reset();
		timer();
	}

	/**
	 * Timer task handlers that should be implemented in the upper logic.
	 */
	public abstract void	timer();

}
