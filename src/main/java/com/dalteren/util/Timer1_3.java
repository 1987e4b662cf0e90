/*
 * Adapts the Timer base class onto a daemon java.util.Timer, which replaces the inherited queue
 * and thread, wrapping each TimerTask before scheduling it.
 */
package com.dalteren.util;

import com.dalteren.util.timer.Timer;
import com.dalteren.util.timer.TimerTask;

class Timer1_3 extends Timer {
  private java.util.Timer timer = new java.util.Timer(true);

  Timer1_3() {
    queue = null;
    thread = null;
  }

  public void schedule(TimerTask task) {
    GenericTimerTask gtask = new GenericTimerTask(task);
    // A positive repeat gives fixed-delay repetition with that period; zero or negative runs the
    // task once after its delay.
    if (task.repeat > 0)
      timer.schedule(gtask, task.delay, task.repeat);
    else
      timer.schedule(gtask, task.delay);
  }

  protected void start() {}

  public void stop() {
    timer.cancel();
  }
}
