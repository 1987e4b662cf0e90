package com.dalteren.util.timer;

/**
 * Runs some object's <code>run</code> method, and it allows that object
 * to stop the task (the specifics of doing this should be detailed by the
 * sub-class definition (and if it doesn't do so, its not good enough to be
 * a sub-class). Sub-classes create meaningful functionality by using the
 * <code>runImpl</code> method.
 */
public abstract class TimerTask implements Runnable {

    /**
     * A count of <code>java.lang.Long.MIN_VALUE</code>
     * makes the task execute indefinitely. A repeat period of zero
     * makes the task execute once and then it completes.
     */
    public static final long INFINITY = Long.MIN_VALUE;

    public static final int VIRGIN = 0;
    public static final int SCHEDULED = 1;
    public static final int EXECUTED = 2;
    public static final int CANCELLED = 3;
    public final long delay;
    public final long repeat;
    private final Object lock = new Object();
    private long count;
    private int state = VIRGIN;
    /**
     * Milliseconds since the epoch at which the task is due next.
     */
    private long nextExecutionTime;

    public TimerTask(long dlay) {
        this(dlay, 0, 0);
    }

    public TimerTask(long dlay, long rpt, long cnt) {
        // Arguments are in seconds and are stored in milliseconds. For example, dlay 5 gives delay
        // 5000.
        delay = dlay * 1000L;
        repeat = rpt * 1000L;
        count = cnt;
    }

    /**
     * The object will not execute for this timer->timertask if
     * the count is negative.
     */
    public void run() {
        synchronized (getLock()) {
            if (state != CANCELLED) {
                // The count of an INFINITY task is never decremented. Any other count n allows n +
                // 1 runs, because the check uses the value before the decrement. A count of 2 runs
                // three times, and the fourth call cancels. Any other negative count cancels on
                // the first call.
                if (count != INFINITY) {
                    if (count-- < 0) {
                        cancel();
                    }
                }
            }
            if (state == CANCELLED) {
                return;
            }
        }
        // runImpl is called outside the lock, so long work does not block cancel or getState.
        runImpl();
    }

    protected abstract void runImpl();

    public long nextExecutionTime() {
        return nextExecutionTime;
    }

    public void setNextExecutionTime(long time) {
        nextExecutionTime = time;
    }

    /**
     * A positive repeat period makes the task run again after each run.
     */
    public boolean repeats() {
        return repeat > 0;
    }

    public Object getLock() {
        return lock;
    }

    /**
     * Cancels the task so that <code>runImpl</code> is not
     * called again.
     */
    public void cancel() {
        synchronized (getLock()) {
            count = -1;
            state = CANCELLED;
        }
    }

    public int getState() {
        synchronized (getLock()) {
            return state;
        }
    }

    public String toString() {
        final StringBuilder buf = new StringBuilder(128);
        buf.append(super.toString()).
                append("[ delay=").append(delay).
                append(", repeat=").append(repeat).
                append(", count=").append(count).
                append(", state=");
        switch (state) {
            case VIRGIN: buf.append("VIRGIN"); break;
            case SCHEDULED: buf.append("SCHEDULED"); break;
            case EXECUTED: buf.append("EXECUTED"); break;
            case CANCELLED: buf.append("CANCELLED"); break;
            default: buf.append("<UNKNOWN>"); break;
        }
        buf.append(" ]");
        return new String(buf);
    }
}
