/*
 * Provides one process-wide worker pool for background tasks. The static initializer builds the
 * instance once: it tries a wrapper around ConcurrentThreadPool and falls back to
 * DefaultThreadPool when that construction throws, then records the chosen class with CDebug. The
 * static runDaemon, getPoolLimit and setPoolLimit methods forward to that instance. Pool threads
 * belong to a shared group that reports uncaught failures through CDebug.
 */
package com.dalteren.util;

import com.dalteren.CDebug;

public abstract class ThreadPool {
	/**
	 * Thread group.
	 */
    protected static final ThreadGroup group = new ThreadGroup("Reusable Daemons") {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // ThreadDeath is left to the default group handling, and any other throwable goes to
            // CDebug.
            if (e instanceof ThreadDeath) {
                super.uncaughtException(t, e);
            } else {
                CDebug.handleUncaughtException(t, e);
            }
        }
    };
    private static final ThreadPool instance;

	static {
		ThreadPool pool = null;
		try {
			pool = new ConcurrentThreadPoolWrapper();
		} catch (Throwable t) {
			CDebug.warn(ThreadPool.class.getSimpleName(), "Could not instantiate ConcurrentThreadPool.", t);
			pool = null;
		}
		if (pool == null) {
			pool = new DefaultThreadPool();
		}
		instance = pool;
		CDebug.addProfileDetail("ThreadPool implementation is " + instance.getClass());
	}
	
	/**
	 * Runs the task on a pooled thread.
	 */
	public abstract void execute(Runnable task, int priority, String description);
	
	/**
	 * Returns the pool size.
	 */
	public abstract int getPoolSize();
	
	/**
	 * Sets the pool size.
	 */
	public abstract void setPoolSize(int numPoolWorkers);
	
	/**
	 * Runs the task on the shared pool.
	 */
	public static final void runDaemon(Runnable task, String description) {
		instance.execute(task, Thread.NORM_PRIORITY, description);
	}
	/**
	 * Returns the pool size.
	 */
	public static final synchronized int getPoolLimit() {
		return instance.getPoolSize();
	}
	/**
	 * Sets the pool size.
	 */
	public static final synchronized void setPoolLimit(int limit) {
		instance.setPoolSize(limit);
	}

    private static class ConcurrentThreadPoolWrapper extends ThreadPool {
        private final ConcurrentThreadPool pool;

        private ConcurrentThreadPoolWrapper() {
            pool = new ConcurrentThreadPool(group);
        }

        @Override
        public void execute(Runnable task, int priority, String description) {
            // Priority and description are dropped here, so only the task reaches the concurrent
            // pool.
            pool.execute(task);
        }

        @Override
        public int getPoolSize() {
            return pool.getPoolSize();
        }

        @Override
        public void setPoolSize(int numPoolWorkers) {
            pool.setPoolSize(numPoolWorkers);
        }
    }
}
