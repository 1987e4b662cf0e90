package com.dalteren.util.timer;

/**
 * A convenience class used to on a timed threaded task (Timer uses this).
 *
 **/
public class TimerThread extends Thread
{
    /**
     * Milliseconds; a task due within 10 ms is fired now rather than waited for.
     */
    private static final long ALLOWABLE_DRIFT = 10;
    
    private TimerTaskQueue queue;
    
    private boolean alive = true;
    
    TimerThread(TimerTaskQueue queue)
    {
        super("Timer Thread");
        this.queue = queue;
        // Daemon, so a pending timer does not keep the JVM running.
        this.setDaemon(true);
    }
    
    public void run()
    {
        try
            { doLoop(); }
        finally
        {
            synchronized (queue)
            {
                // Set under the queue lock so schedule() then sees running() false and throws.
                alive = false;
                queue.clear();
                queue = null;
            }
        }
    }
    
    public void done()
    {
        TimerTaskQueue q = queue;
        if (q == null) { alive = false; return; }
        synchronized (q)
        {
            alive = false;
            q.notifyAll();
        }
    }
    
    public boolean running()
    {
        // Both are needed: isAlive() is false before start, alive is false after done() while the
        // thread winds down.
        return super.isAlive() && alive;
    }
    
    private void doLoop()
    {
        while (true)
        {
            // An interrupt only restarts the loop; it never stops the thread.
            try
            {
                TimerTask task;
                boolean taskFired, isTimeToDie;
                long timeto;
                synchronized (queue)
                {
                    // Wait for queue to become non-empty
                    while (queue.isEmpty() && alive) queue.wait();
                    // Stop once done() was called, even with tasks still queued.
                    if (!alive || queue.isEmpty()) break; // Told to stop; die
    
                    // Queue nonempty; look at first evt and do the right thing
                    task = queue.nextTask();
                    synchronized (task.getLock())
                    {
                        if (task.getState() == TimerTask.CANCELLED)
                        {
                            queue.removeNextTask();
                            continue;
                        }

                        long currentTime = System.currentTimeMillis();
                        long executionTime = task.nextExecutionTime();
                        timeto = executionTime - currentTime;
                        isTimeToDie = (timeto <= ALLOWABLE_DRIFT);
                        if (isTimeToDie)
                        {
                            if (task.repeats())   // Repeating
                            {
                                // Next time comes from the scheduled time, not now, so lateness
                                // does not shift later runs: due at 1000 with repeat 5000, next is
                                // 6000.
                                task.setNextExecutionTime(executionTime + task.repeat);
                                queue.reschedule(task);
                            }
                            else  // Non-repeating
                            {
                                queue.removeTask(task);
                            }
                        }
                        taskFired = isTimeToDie;
                    }
                    // timeto is above ALLOWABLE_DRIFT here, so this never becomes an unbounded
                    // wait(0); waiting releases the queue so schedule() can add an earlier task.
                    if (!taskFired) queue.wait(timeto);
                }
                // run should not be called in the synchronized block.
                if (taskFired) task.run();
            }
            catch(InterruptedException i)
            { ; /* Do nothing */ }
        }
    }
}
