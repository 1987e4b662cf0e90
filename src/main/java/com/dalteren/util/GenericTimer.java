package com.dalteren.util;

import com.dalteren.util.timer.AbstractTimerTask;
import com.dalteren.util.timer.Timer;
import com.dalteren.util.timer.TimerTask;

/**
 * Shared generic timer for scheduling tasks.
 * <p>
 * Uses {@link Timer} to provide time.
 *
 * @see AbstractTimerTask
 */
public class GenericTimer
{
  /**
   * One timer shared by all callers in the JVM.
   */
  private static final Timer timer = new Timer();

  private GenericTimer() {}

  /**
   * Start new timer task.
   *
   * @param task   Put this timer task on the queue.
   */
  public static void schedule (TimerTask task)
  {
    timer.schedule (task);
  }

  /**
   * Start new generic timer task.
   *
   * @param runner The listener to receive timer updates.
   * @param delay  How long the fuse should be.
   * @param repeat How long between alarms.
   * @param count  The total number of alarms to deliver.
   */
  public static void schedule
  ( Runnable        runner
  , long            delay
  , long            repeat
  , long            count
  )
  {
    // All four values are handed unchanged to AbstractTimerTask.
    schedule (getTask (runner, delay, repeat, count));
  }

  /**
   * Stop timer.
   */
  public static void stop()
  {
    // Stops the shared timer, which affects every task scheduled through this class.
    timer.stop();
  }

  // Get a task for this object.
  private static TimerTask getTask
  ( Runnable runner
  , long     delay
  , long     repeat
  , long     count
  )
  {
    return new AbstractTimerTask (runner, delay, repeat, count);
  }

}
