/*
 * Runs StunTimerTask callbacks on one daemon thread, which is created and started when the class
 * loads and is reached through instance(). Pending tasks sit in a TreeMap keyed by absolute expiry
 * time in milliseconds. Tasks with the same expiry form a chain through their next-task links, and
 * the map holds the head of that chain. schedule and cancel change the map under its lock and
 * notify the thread when the earliest entry changes. run waits until the earliest expiry, unlinks
 * one due task and calls its timerExpired outside the lock.
 */
package com.ibm.stun.utils;

import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StunTimer extends Thread
{
	private static final String CLASS_NAME = StunTimer.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	private static final StunTimer s_instance = new StunTimer();

	/**
	 * Guarded by its own monitor, which is also the object run waits on.
	 */
	private SortedMap<Long,StunTimerTask> _timers = null;

	public static StunTimer instance()
	{
		return s_instance;
	}

	private StunTimer()
	{
		super("StunTimer");
		_timers = new TreeMap<Long,StunTimerTask>();
		this.setDaemon(true);
		this.start();
	}

	public void schedule(StunTimerTask newTimerTask, long delay)
	{
		if (logger.isLoggable(Level.FINER))
			logger.finer("Add timerTask "
						+ newTimerTask.hashCode() + ":" + newTimerTask
						+ " delay = " + delay);
		// The task's lock is taken before _timers, in the order StunTimerTask.cancel takes them.
		synchronized (newTimerTask)
		{
			synchronized (_timers)
			{
				boolean removedFirst = false;
				boolean addedFirst = false;
				// A task that is already scheduled is taken out of its old slot first, so
				// rescheduling moves it rather than adding a second entry. If it was alone at the
				// earliest key, removing that key changes the earliest expiry, and the thread must
				// be woken.
				if (newTimerTask.isScheduled() && !_timers.isEmpty())
				{
					long firstKey = _timers.firstKey().longValue();
					if (firstKey == newTimerTask.getSchedule()
						&& _timers.get(firstKey) == newTimerTask
						&& newTimerTask.getNextTask() == null)
					{
						removedFirst = true;
						_timers.remove(firstKey);
					}
					else
					{
						removeTask(newTimerTask);
					}
				}

				long now = System.currentTimeMillis();

				// Example: now 1000 and delay 250 give schedule 1250. A delay of 0 or less gives a
				// time at or before now, so run executes the task on its next pass.
				long schedule = now + delay;

				newTimerTask.setSchedule(schedule);
				StunTimerTask existingTask = _timers.get(schedule);
				if (existingTask != null)
				{
					if (logger.isLoggable(Level.FINEST))
						logger.finest("Adding timerTask to the existing TimerTask " 
								+ newTimerTask.hashCode() + " schedule = " + schedule);
					// A task with an expiry already in the map is linked right after the head.
					// Adding A, B and C, all at 1250, gives the chain A, C, B.
					newTimerTask.setNextTask(existingTask.getNextTask());
					existingTask.setNextTask(newTimerTask);
				}
				else
				{
					if (logger.isLoggable(Level.FINEST))
						logger.finest("Added new timerTask "
									+ newTimerTask.hashCode() + " schedule = "
									+ schedule);
					newTimerTask.setNextTask(null);
					_timers.put(schedule, newTimerTask);
					// Only a new earliest key needs a wake-up; a later key is reached after the
					// thread's current timed wait.
					if (_timers.firstKey().longValue() == newTimerTask
						.getSchedule())
					{
						addedFirst = true;
					}
				}
				if (addedFirst || removedFirst)
				{
					_timers.notify();
				}
			}
		}
	}

	protected void	cancel(StunTimerTask timerTask)
	{
		if (logger.isLoggable(Level.FINER))
			logger.finer("Cancel timerTask " + timerTask.hashCode());
		if (timerTask.isCanceled()) return;
		synchronized (_timers)
		{
			// Unlinks the task, and wakes the thread if the task was alone at the earliest key,
			// since the wait target then moves.
			if (_timers.size() > 0)
			{
				long firstKey = _timers.firstKey().longValue();
				StunTimerTask firstTask = _timers.get(firstKey);
				removeTask(timerTask);
				if (firstTask == timerTask && timerTask.getNextTask() == null)
				{
					_timers.notify();
				}
			}
		}
	}

	private void	removeTask(StunTimerTask timerTask)
	{
		// Walks the chain stored under the task's current schedule. Removing the head puts the
		// next task in the map, or drops the key when no task follows. A task not found in the
		// chain leaves the map unchanged.
		StunTimerTask currTask 	= _timers.get(timerTask.getSchedule());
		StunTimerTask prevTask 	= null;

		while (currTask != null)
		{
			if (currTask == timerTask)
			{
				if (prevTask != null)
				{
					// Not first TimerTask
					prevTask.setNextTask(currTask.getNextTask());
				}
				else {// First TimerTask found
					if (currTask.getNextTask() != null)
					{
						_timers.put(currTask.getSchedule(), currTask
							.getNextTask());
						// choose next as the first
					} else {
						_timers.remove(currTask.getSchedule());
					}
				}
				if (logger.isLoggable(Level.FINEST))
				logger.finest("StunTimerTask"+timerTask.hashCode()+" has been removed = ");
				break;
			} else {
				prevTask = currTask;
				currTask = currTask.getNextTask();
			}
		}
	}

	@Override
	public void	run()
	{
		if (logger.isLoggable(Level.FINER))
		{
			logger.log(Level.FINER, "StunTimer started");
		}

		try
		{
			while (true)
			{

				StunTimerTask timerTaskToExecute = null;
				long diff;
				synchronized (_timers)
				{

					// With nothing pending, the thread blocks until schedule adds a task. A
					// wake-up that still finds the map empty is logged, and the loop waits again.
					if (_timers.size() == 0)
					{
						_timers.wait();
						if (_timers.size() == 0)
						{
							if (logger.isLoggable(Level.SEVERE))
							{
								logger.log(Level.SEVERE,
									"StunTimer awakened for no reason");
							}
							continue;
						}
					}

					long firstKey = _timers.firstKey().longValue();

					long now = System.currentTimeMillis();

					diff = firstKey - now;

					if (diff > 0)
					{

						if (logger.isLoggable(Level.FINEST))
							logger.finest(
								"Found timerTask diff>0 && !canceled schedule = " + firstKey + " Diff = "
										+ diff
								);

						// Sleeps until the earliest expiry, or until notify reports a new earliest
						// entry; either way the loop reads the map again.
						_timers.wait(diff);

						// go back to top to check if there is a new timer at
						// the beginning of the schedule
					}
					else
					{

						StunTimerTask timerTask = _timers.get(firstKey);

						
						// In a due chain, the task after the head runs first and the head runs
						// last, removing the key. With the chain A, C, B the order is C, B, A.
						timerTaskToExecute =timerTask.getNextTask();
						if (timerTaskToExecute == null) {
							timerTaskToExecute = timerTask;
						}
						
						if (logger.isLoggable(Level.FINEST))
							logger.finest("Found timerTask diff=0 || canceled "
									+ timerTaskToExecute.hashCode() + " canceled = "
									+ timerTask.isCanceled() + " Diff = " + diff
								);

						if (timerTaskToExecute == timerTask) {
							_timers.remove(firstKey);
						} else {
							timerTask.setNextTask(timerTaskToExecute.getNextTask());
						}
					}
				}
				
				// The callback runs after the lock is released, so other threads calling schedule
				// or cancel are not blocked by it; a task cancelled in the meantime is skipped.
				if (diff <= 0 && !timerTaskToExecute.isCanceled())
				{
					if (logger.isLoggable(Level.FINER))
						logger.finer("timerTask expired "
									+ timerTaskToExecute.hashCode());
					
					try
					{
						timerTaskToExecute.timerExpired();
					}
					catch (Exception e)
					{
						// A failing callback is logged, and the loop goes on with the next task.
						if (logger.isLoggable(Level.WARNING))
						{
							logger.log(Level.WARNING,
								"Got exception while handling timer expiration of task: "
										+ timerTaskToExecute + " Exception: " + e
										+ " " + e.getStackTrace());
						}
					}
				}
				
			}
		}
		catch (InterruptedException e)
		{
			// Interruption ends the loop, and after that no more tasks run.
			if (logger.isLoggable(Level.SEVERE))
			{
				logger.log(Level.SEVERE, "StunTimer thread interrupted", e);
			}
		}
		if (logger.isLoggable(Level.FINER))
		{
			logger.log(Level.FINER, "StunTimer terminated");
		}
	}
}
