/*
 * Wraps a cached thread pool and acts as its thread factory, so every pool thread is a
 * normal-priority daemon in the given group named "Worker N".
 */
package com.dalteren.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class ConcurrentThreadPool implements ThreadFactory
{
	private final ThreadPoolExecutor pool;
	private final ThreadGroup        group;
	private int                      nextThread = 0;

	ConcurrentThreadPool(ThreadGroup tg)
	{
		this.pool = (ThreadPoolExecutor) Executors.newCachedThreadPool (this);
		this.group = tg;
	}

	public void execute(Runnable runner)
	{
		pool.execute(runner);
	}

	public int getPoolSize()
	{
		return pool.getMaximumPoolSize();
	}

	public void setPoolSize(int max)
	{
		pool.setMaximumPoolSize(max);
	}

	@Override
	public Thread newThread(Runnable runner)
	{
		final int threadID;
		// The counter is updated under the lock, so concurrent thread creation still yields
		// distinct numbers: Worker 0, Worker 1, and so on.
		synchronized (this) {threadID = nextThread++;}
		final String name = "Worker " + threadID;
		final int priority = Thread.NORM_PRIORITY;
		final Thread t = new Thread(group, runner, name);
		// Daemon threads do not keep the JVM alive.
		t.setDaemon(true);
		t.setPriority(priority);
		return t;
	}

}
