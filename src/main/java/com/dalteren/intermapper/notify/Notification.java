/*
 * Timer task that can drop exactly one upcoming run and carries a suppressed flag, with both flags
 * read and written under the lock from getLock.
 */
package com.dalteren.intermapper.notify;

import com.dalteren.util.timer.TimerTask;

public abstract class Notification extends TimerTask
{
	private boolean skipNextExecution;
	private boolean suppressed;

	public Notification(long aDelay, long aRepeat, long timeUnit)
	{
	    super(aDelay, aRepeat, timeUnit);
	}
	
	void skipNextExecution()
    {
        synchronized (getLock()) {
            skipNextExecution = true;
        }
	}
	
	public void run() 
	{
	    synchronized (getLock()) {
	        // The flag is cleared as it is read, so each call skips a single run and later runs
	        // proceed.
	        if (skipNextExecution) {
	            skipNextExecution = false;
	            return;
	        }
	    }
	    super.run();
	}
	
	public void setSuppressed(boolean b)
	{
	    synchronized (getLock())
	    {
		    suppressed = b;
	    }
	}

	public boolean isSuppressed()
	{
	    synchronized (getLock())
	    {
		    return suppressed;
	    }
	}

	public final boolean isCancelled() {
	    return getState() == CANCELLED;
	}
}
