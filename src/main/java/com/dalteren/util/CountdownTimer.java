package com.dalteren.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Timer;

/**
 * A CountdownTimer allows to specify a total time limit that can be split in multiple parts using start()/stop() methods.
 * The time limit is set in constructor, and the code to be executed on exiration on timer is assigned via method <code>start(Runnable)</code><br>
 * Note that the timer will only run if the time limit is not exceeded and if at least one start method is currently active (we didn't call pairing stop() yet).<br>
 * A merely starting the timer having <code>ZERO</code> time remaining will immediately trigger firing expiration listeners and the timer will not run.<br>
 * The timer will also not run (but will absorb the total time on next start call) if small time remains that is less than <code>minTime</code> threshold (default is 10 seconds)
 * <p>
 * A new CountdownTimer instance starts with zero elapsed time.  If the timer is stopped it retains the elapsed time, which is used
 * when the timer is started again.
 * 
 *
 */
public class CountdownTimer implements ActionListener
{
	/**
	 * One hour in milliseconds: 60*60*1000 = 3,600,000.
	 */
	private static final int                DEFAULT_TIME = 60*60*1000;
	private static final long               MIN_TIME = 10 * 1000;
	private final NonBlockingSemaphore      semaphore;
	private final List<Runnable>            listeners;
	private final long                      timeLimit;
	private final Timer                     timer;
	private       long                      timeElapsed;
	private       long                      startTime;
	private       long                      minTime;

	public CountdownTimer()
	{
		this(DEFAULT_TIME);
	}
	public CountdownTimer(int maxTime)
	{
		semaphore = new NonBlockingSemaphore();
		listeners = new LinkedList<>();
		timeElapsed = 0L;
		// -1 marks "not timing". isRunning and getRemainingTime rely on startTime > 0.
		startTime = -1L;
		minTime = MIN_TIME;
		timeLimit = maxTime;
		// The Swing timer fires once on the event dispatch thread. Its delay is replaced by the
		// remaining time on each start.
		timer = new Timer(maxTime, this);
		timer.setCoalesce(false);
		timer.setRepeats(false);
	}

	public synchronized void setMinimumTime(long t) { minTime = t; }

	public synchronized long getMinimumTime() { return minTime; }

	/**
	 * Starts the countdown timer.
	 * <p>
	 * If the timer is running the countdown time is not reset.
	 */
	public synchronized void start() { start(null); }
	/**
	 * Starts the countdown timer.
	 * If a expiration listener is specified it is added to the timer current listeners.
	 * When the timer time expires the timer is stopped and
	 * all listeners are notified including the just specified one.
	 *
	 * @param listener notified when the timer time expires
	 */
	public synchronized void start(Runnable listener)
	{
		boolean wasRunning = isRunning();
		// Each start adds one to the count, and only the matching last stop pauses the countdown.
		// wasRunning is read before the increment.
		semaphore.increment();
		addExpirationListener(listener);
		if (!wasRunning)
		{
			long timeLeft = getRemainingTime();
			// If the remaining time is at or below minTime, the timer expires now. Example: a 60 s
			// limit with 52 s used leaves 8 s, under the 10 s default.
			if (timeLeft > minTime)
			{
				// The cast is safe because the remaining time never exceeds timeLimit, which is an
				// int.
				timer.setInitialDelay((int) timeLeft);
				timer.start();
				startTime = System.currentTimeMillis();
			}
			else
			{
				// remaining time is less then threshold: consider time over and trigger timer actions now
				timeElapsed = timeLimit;
				fireTimerExpired();
			}
		}
	}

	/**
	 * Stops the timer and records the time elapsed since the timer was started.
	 * The next time the timer is started the countdown starts from this point forward.
	 */
	public synchronized void stop()
	{
		// A stop without a pending start is ignored, so the count never goes negative.
		boolean wasRunning = semaphore.getCount() > 0;
		if (wasRunning)
		{
			semaphore.decrement();
		}
		// Only the stop that clears the count halts the Swing timer and banks the elapsed time.
		if (semaphore.isClear() && wasRunning)
		{
			timer.stop();
			stopTimer();
		}
	}

	public synchronized boolean isRunning()
	{
		// Both checks are needed: the count can be non-zero while startTime is -1 after an
		// immediate expiry.
		return startTime > 0L && !semaphore.isClear();
	}

	/**
	 * Returns the number of milliseconds remaining until the timer time limit expires.
	 *
	 * @return milliseconds remaining until the timer expires
	 */
	public synchronized long getRemainingTime()
	{
		long timeSpent = timeElapsed;
		if (isRunning())
		{
			timeSpent += System.currentTimeMillis() - startTime;
		}
		// Goes negative once the limit has passed.
		return timeLimit - timeSpent;
	}

	public synchronized void addExpirationListener(Runnable r)
	{
		// Duplicates are ignored. Listeners are never removed, so they fire again on any later
		// expiry.
		if (r != null && !listeners.contains(r))
		{
			listeners.add(r);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		synchronized (this)
		{
			// An expiry that arrives after a stop, or after a later start rescheduled the timer, is stale.
			if (!isRunning() || timer.isRunning())
			{
				return;
			}
			// Clears every pending start so listeners already see isRunning() == false.
			semaphore.decrement(semaphore.getCount());
			stopTimer();
			fireTimerExpired();
		}
	}

	private synchronized void fireTimerExpired()
	{
		// Listeners run on the calling thread while the timer's lock is held.
		for (Runnable r : listeners)
		{
			r.run();
		}
	}

	private synchronized void stopTimer()
	{
		timeElapsed += System.currentTimeMillis() - startTime;
		startTime = -1L;
	}

////////////////////////////////////  TEST
public static class Test implements Runnable
{
	/**
	 * Runs four timing scenarios that take several minutes. The checks use assert and need -ea.
	 */
	Test ()
	{
		test0();
		test1();
		test2();
		test3();
	}
	public static void main(String[] args)
	{
		new Test ();
	}
	@Override
	public void run()
	{
		System.out.println("Timer fired: " + new Date());
	}
	private void test0()
	{
		final int timeLimit = 60*1000;
		final CountdownTimer timer = new CountdownTimer(timeLimit);
		System.out.println("Started timer: " + new Date());
		timer.start(new Runnable()
		{
			@Override
			public void run()
			{
				Test.this.run();
				assert !timer.isRunning();
			}
		});
		// Sleeps 2999 ms past the limit so expiry has surely fired before the checks.
		try { Thread.sleep(timeLimit+2999);} catch (InterruptedException ignore) {ignore.printStackTrace();}
		synchronized(timer)
		{
			System.out.println(new Date() + "\talive = " + timer.isRunning() + "\t" + timer.getRemainingTime() + "ms left");
			assert !timer.isRunning();
			timer.stop();
			System.out.println(new Date() + "\talive = " + timer.isRunning() + "\t" + timer.getRemainingTime() + "ms left");
			assert !timer.isRunning();
		}
	}
	private void test1()
	{
		// Three 20 s slices make up the 60 s limit.
		final int timeLimit = 3 * 20*1000;
		final int numParts = 3;
		System.out.println("--------------------------");
		final CountdownTimer timer = new CountdownTimer(timeLimit);
		timer.addExpirationListener(new Runnable()
		{
			@Override
			public void run()
			{
				Test.this.run();
				assert !timer.isRunning();
			}
		});
		System.out.println("Started loop: " + new Date());
		int i = 0;
		do
		{
			timer.start(null);
			try { Thread.sleep(timeLimit/numParts);} catch (InterruptedException ignore) {ignore.printStackTrace();}
			timer.stop();
			i++;
			System.out.println(new Date() + "\t" + i + ": stopped after 20s\talive = " + timer.isRunning() + "\t" + timer.getRemainingTime() + "ms left");
			assert i <= 3;
			try { Thread.sleep(timeLimit/numParts);} catch (InterruptedException ignore) {ignore.printStackTrace();}
		}
		while (timer.getRemainingTime() > 0L);
		synchronized(timer)
		{
			System.out.println(new Date() + "\talive = " + timer.isRunning() + "\t" + timer.getRemainingTime() + "ms left");
			assert !timer.isRunning();
		}
	}
	// test without the stop between start()'s
	private void test2()
	{
		final int timeLimit = 3 * 20*1000;
		final int numParts = 3;
		System.out.println("--------------------------");
		final CountdownTimer timer = new CountdownTimer(timeLimit);
		timer.addExpirationListener(new Runnable()
		{
			@Override
			public void run()
			{
				Test.this.run();
				assert !timer.isRunning();
			}
		});
		System.out.println("Started loop: " + new Date());
		timer.start(null);
		do
		{
			timer.start(null);
			try { Thread.sleep(timeLimit/numParts);} catch (InterruptedException ignore) {ignore.printStackTrace();}
			timer.stop();
			System.out.println(new Date() + "\tstopped after 20s");
		}
		while (timer.getRemainingTime() > 0L);
		synchronized(timer)
		{
			System.out.println(new Date() + "\talive = " + timer.isRunning() + "\t" + timer.getRemainingTime() + "ms left");
			assert !timer.isRunning();
		}
	}

	// test without stop at all
	private void test3()
	{
		final int timeLimit = 3 * 20*1000;
		final int numParts = 3;
		System.out.println("--------------------------");
		final CountdownTimer timer = new CountdownTimer(timeLimit);
		timer.addExpirationListener(new Runnable()
		{
			@Override
			public void run()
			{
				Test.this.run();
				assert !timer.isRunning();
			}
		});
		System.out.println("Started loop: " + new Date());
		int i = 0;
		timer.start(null);
		do
		{
			try { Thread.sleep(timeLimit/numParts);} catch (InterruptedException ignore) {ignore.printStackTrace();}
			i++;
			System.out.println(new Date() + "\t" + i + ": stopped after 20s\talive = " + timer.isRunning() + "\t" + timer.getRemainingTime() + "ms left");
			assert timer.isRunning();
			assert i <= 3;
		}
		while (timer.getRemainingTime() > 0L);
		synchronized(timer)
		{
			System.out.println(new Date() + "\talive = " + timer.isRunning() + "\t" + timer.getRemainingTime() + "ms left");
			assert !timer.isRunning();
		}
	}
}
////////////////////////// END TEST

}
