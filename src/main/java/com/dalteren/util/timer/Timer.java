package com.dalteren.util.timer;

/**
 * Allows tasks to run once or several times after corresponding delays
 * or infinitely after corresponding delay periods have passed. Manages
 * all tasks using one daemon thread.
 */
public class Timer {

    /**
     * The true argument makes the timer thread a daemon, so pending tasks do not keep the JVM
     * alive.
     */
    private final java.util.Timer timer = new java.util.Timer(true);

    /**
     * Stops the timer thread when this Timer is collected without stop having been called.
     */
    protected void finalize() throws Throwable {
        stop();
    }

    /**
     * <p/>Schedules the specified task to run once after its delay or, if it
     * has a repeat period, for repeated <i>fixed-delay execution</i>.
     * Subsequent executions take place at approximately regular intervals
     * separated by the repeat period.
     * <br><br>In fixed-delay execution, each execution is scheduled
     * relative to the actual execution time of the previous execution.
     * If an execution is delayed for any reason (such as garbage collection
     * or other background activity), subsequent executions will be delayed
     * as well.
     *
     * @param task task to be scheduled.
     */
    public void schedule(TimerTask task) {
        java.util.TimerTask taskWrapper = new TimerTaskBridge(task);
        try {
            // java.util.Timer rejects a period of zero or less, so only a positive repeat selects
            // fixed-delay scheduling. Delay and repeat are already in milliseconds.
            if (task.repeat > 0) {
                timer.schedule(taskWrapper, task.delay, task.repeat);
            } else {
                timer.schedule(taskWrapper, task.delay);
            }
        } catch (IllegalStateException e) {
            // The timer has been stopped; the task is not scheduled.
        }
    }

    public void stop() {
        timer.cancel();
    }


    private static class TimerTaskBridge extends java.util.TimerTask {

        private final TimerTask target;

        public TimerTaskBridge(TimerTask task) {
            target = task;
        }

        public boolean cancel() {
            // Cancels the wrapped task as well, so its runImpl is not called again.
            target.cancel();
            return super.cancel();
        }

        public void run() {
            target.run();
            // A task that cancels itself while running, for example when its count runs out, also
            // cancels this wrapper so the timer stops scheduling it. super.cancel avoids
            // cancelling the target a second time.
            synchronized (target.getLock()) {
                if (target.getState() == TimerTask.CANCELLED) {
                    super.cancel();
                }
            }
        }
    }
}
