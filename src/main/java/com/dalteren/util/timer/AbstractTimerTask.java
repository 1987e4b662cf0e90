/*
 * Wraps a Runnable as a TimerTask whose runImpl forwards each run to it; cancel clears the target,
 * so any later run cancels the task instead.
 */
package com.dalteren.util.timer;

/**
 * Runs some object's <code>run</code> method.
 */
public class AbstractTimerTask extends TimerTask {

    private Runnable target;

    public AbstractTimerTask(Runnable run, long dlay) {
        // A zero repeat period schedules a single run.
        this(run, dlay, 0, 0);
    }

    public AbstractTimerTask(Runnable runner, long dlay, long rpt, long count) {
        super(dlay, rpt, count);
        target = runner;
    }

    protected void runImpl() {
        Runnable r = target;
        if (r != null) {
            r.run();
        } else {
            cancel();
        }
    }

    public void cancel() {
        super.cancel();
        target = null;
    }
}
