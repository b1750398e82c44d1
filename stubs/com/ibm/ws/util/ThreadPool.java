/* Stand-in for the servlet engine's thread pool: a bounded java.util.concurrent pool. */
package com.ibm.ws.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {

	private final ThreadPoolExecutor executor;

	public ThreadPool(final String name, int minThreads, int maxThreads) {
		final AtomicInteger n = new AtomicInteger();
		// the queue is unbounded, so the pool runs maxThreads threads and queues the rest
		executor = new ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
			Thread t = new Thread(r, name + "." + n.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		executor.allowCoreThreadTimeOut(true);
		for (int i = 0; i < Math.min(minThreads, maxThreads); i++) executor.prestartCoreThread();
	}

	public void execute(Runnable r) {
		executor.execute(r);
	}

	public void shutdown() {
		executor.shutdownNow();
	}
}
