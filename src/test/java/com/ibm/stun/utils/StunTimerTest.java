/*
 * Tests the shared StunTimer thread: due-time ordering, skipping canceled tasks, moving a task
 * when it is scheduled again, and surviving lock contention. Each task records its name in a
 * thread-safe list and counts down a latch. Each test waits on its latch, then checks the list.
 * All tests share the one timer thread, so a stall in one would break the tests after it.
 */
package com.ibm.stun.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StunTimerTest {

	private static StunTimerTask task(String name, List<String> ran, CountDownLatch done) {
		return new StunTimerTask() {
			public void timer() {
				ran.add(name);
				done.countDown();
			}
		};
	}

	@Test
	void runsTasksInTimeOrderAndSkipsCanceledOnes() throws Exception {
		List<String> ran = new CopyOnWriteArrayList<String>();
		CountDownLatch done = new CountDownLatch(3);
		StunTimerTask late = task("late", ran, done);
		StunTimerTask canceled = task("canceled", ran, done);
		StunTimer.instance().schedule(late, 300);
		StunTimer.instance().schedule(task("early", ran, done), 50);
		StunTimer.instance().schedule(canceled, 100);
		StunTimer.instance().schedule(task("middle", ran, done), 150);
		canceled.cancel();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The latch opens after three runs; the pause gives any extra run, such as the canceled
		// task, time to reach the list before the order is checked.
		Thread.sleep(100);
		assertEquals(List.of("early", "middle", "late"), ran);
	}

	@Test
	void rescheduledTaskRunsOnceAtItsNewTime() throws Exception {
		List<String> ran = new CopyOnWriteArrayList<String>();
		CountDownLatch done = new CountDownLatch(2);
		StunTimerTask moved = task("moved", ran, done);
		StunTimer.instance().schedule(moved, 50);
		StunTimer.instance().schedule(task("fixed", ran, done), 150);
		// Scheduling the same task again moves it from 50 to 300 ms. A run at 50 would open the
		// two-count latch with "moved" listed first.
		StunTimer.instance().schedule(moved, 300);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		assertEquals(List.of("fixed", "moved"), ran);
	}

	@Test
	void aTaskDueNowCanBeRescheduledWhileTheTimerTakesIt() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		StunTimerTask due = task("due", new CopyOnWriteArrayList<String>(), done);
		// Holding the task's monitor makes the timer thread block as it tries to run the due task.
		synchronized (due) {
			StunTimer.instance().schedule(due, 0);
			// the timer thread has taken the task off its map and waits for the task's lock
			while (StunTimer.instance().getState() != Thread.State.BLOCKED) {
				Thread.sleep(10);
			}
			// This rescheduling races the timer's pending run, and the latch confirms the task
			// still runs.
			StunTimer.instance().schedule(due, 100);
		}
		assertTrue(done.await(5, TimeUnit.SECONDS));
		CountDownLatch later = new CountDownLatch(1);
		// A fresh task proves the timer thread kept working after the contention.
		StunTimer.instance().schedule(task("later", new CopyOnWriteArrayList<String>(), later), 200);
		assertTrue(later.await(5, TimeUnit.SECONDS));
	}

	@Test
	@Order(Integer.MAX_VALUE) // last: a deadlock would leave the timer stopped for any test after it
	void aTaskCanceledOnOneThreadWhileAnotherSchedulesItKeepsBothGoing() throws Exception {
		StunTimerTask raced = task("raced", new CopyOnWriteArrayList<String>(), new CountDownLatch(1));
		long end = System.currentTimeMillis() + 2000;
		Thread canceler = new Thread(() -> { while (System.currentTimeMillis() < end) raced.cancel(); });
		// The 60-second delay keeps the task from firing while the two threads race.
		Thread scheduler = new Thread(() -> { while (System.currentTimeMillis() < end) StunTimer.instance().schedule(raced, 60000); });
		canceler.setDaemon(true);
		scheduler.setDaemon(true);
		canceler.start();
		scheduler.start();
		canceler.join(20000);
		scheduler.join(20000);
		// The loops stop after 2 seconds, so a thread still alive after the 20-second join means
		// they deadlocked.
		assertFalse(canceler.isAlive() || scheduler.isAlive(), "the two threads deadlocked");
		raced.cancel();
	}
}
