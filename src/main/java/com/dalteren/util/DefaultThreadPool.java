package com.dalteren.util;

import java.util.LinkedList;
import java.util.prefs.Preferences;

public class DefaultThreadPool extends ThreadPool
{

	private static final LinkedList<ReusableThread>	pool;
	private static int	daemonLimit;
	private static int	nextThread;

  /**
   * Pool size comes from the user preference "threadpool-limit" under /com/dalteren, default 10.
   * Any failure keeps 10.
   */
  static
  {
    pool = new LinkedList<ReusableThread>();
    int limit = 10;

    // get default pool size
    try
    {
      limit =
        Preferences.userRoot()
          .node ("/com/dalteren")
          .getInt ("threadpool-limit", limit);
    }
    catch (Throwable t)
    {
      // ignore
    }
    daemonLimit = limit;
  }

  // public interfaces
  DefaultThreadPool()
  {
  }

  // will not return until the operation has succeeded
  @Override
  public void execute (Runnable runner, int priority, String name)
  {
    // Retries until a ReusableThread accepts the work, taking another idle or new thread on each
    // try.
    while (nextIdleDaemon().run(runner, priority, name) == false) {}
  }

  @Override
  public synchronized int getPoolSize()
  {
    return daemonLimit;
  }

  @Override
  public synchronized void setPoolSize (int max)
  {
    synchronized (DefaultThreadPool.class) {
    // A changed limit is also written back to preferences, so it applies on the next start.
    if (max != daemonLimit)
    {
      daemonLimit = max;

      // shrink the pool if necessary
      if (daemonLimit == 0)
      {
        pool.clear();
      }
      else while (pool.size() > daemonLimit)
      {
        // Threads are returned with addLast and taken with removeLast, so removeFirst drops the
        // longest-idle one.
        pool.removeFirst();
      }
      Preferences.userRoot()
        .node ("/com/dalteren")
        .putInt ("threadpool-limit", daemonLimit);
    }
    }
  }

  // routines called by reusable threads -------------------------------------
  static final synchronized void addIdleDaemon (ReusableThread thread)
  {
    // A returning thread is kept only while under the limit; otherwise it is told to die.
    if (pool.size() < daemonLimit)
      pool.addLast (thread);
    else
      thread.die();
  }

  static final synchronized void removeIdleDaemon (ReusableThread thread)
  {
    pool.remove (thread);
  }

  // returns an idle thread or creates one
  static final synchronized ReusableThread nextIdleDaemon()
  {
    // check for an available daemon
    if (pool.size() > 0)
    {
      return pool.removeLast();
    }

    // create a new thread
    return new ReusableThread (
      group,
      "Daemon " + nextThread++
    );
  }
}
