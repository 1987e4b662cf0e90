package com.dalteren.util;

/**
 * A counting semaphore whose <code>{@linkplain #increment() increment()}</code>
 * and <code>{@linkplain #decrement() decrement()}</code> operations never
 * block. A reference holder may increment the counter when it hands out a
 * reference, and the consumer may decrement it when it is done.
 * <p>
 * When the counter becomes zero, it is <code>{@linkplain #isClear()
 * clear}</code>. Another thread may <code>{@linkplain #waitUntilClear() wait
 * until the semaphore is clear}</code> before releasing an object, closing or
 * modifying a collection, etc.
 * </p>
 * <p>
 * This class is <b>thread-safe</b>.
 * </p>
 */
public class NonBlockingSemaphore {

  /** Constant to turn off {@linkplain #setDebugLevel(int) debugging} */
  public static final int DEBUG_OFF = 0;
  /** Constant to output {@linkplain #setDebugLevel(int) debugging} to stdout */
  public static final int DEBUG_ON = 1;
  /** Constant for maximum {@linkplain #setDebugLevel(int) debugging} */
  public static final int DEBUG_TRACE = 2;

  /**
   * The
   * <code>{@linkplain #setDebugLevel(int) debugging}</code> level
   */
  private int debugLevel;

  /**
   * Current counter state
   */
  private int counter = 0;


  /**
   * Sets this semaphore's debugging level.
   *
   * @param level one of {@link #DEBUG_OFF}, {@link #DEBUG_ON}, or
   *              {@link #DEBUG_TRACE} determining how much debugging
   *              information to output to stdout
   */
  public synchronized void setDebugLevel( int level ) {
    debugLevel = level;
  }

  /**
   * Increments this {@linkplain NonBlockingSemaphore}'s counter by one.
   */
  public synchronized void increment() {
    // The counter has no lower bound, so unmatched decrements drive it negative, and only exactly
    // zero counts as clear.
    ++counter;

    if ( debugLevel >= DEBUG_ON ) {
      System.out.println( "+ 1 = " + counter );

      if ( debugLevel >= DEBUG_TRACE )
        Thread.dumpStack();
    }

    // Every change ends in check(), so waiters are woken only when this change lands on zero.
    check();
  }

  /**
   * Increments this {@linkplain NonBlockingSemaphore}'s counter.
   *
   * @param step the value to add to the counter.
   */
  public synchronized void increment( int step ) {
    counter += step;

    if ( debugLevel >= DEBUG_ON ) {
      System.out.println( "+ " + step + " = " + counter );

      if ( debugLevel >= DEBUG_TRACE )
        Thread.dumpStack();
    }

    check();
  }

  /**
   * Decrements this {@linkplain NonBlockingSemaphore}'s counter by one.
   */
  public synchronized void decrement() {
    --counter;

    if ( debugLevel >= DEBUG_ON ) {
      System.out.println( "- 1 = " + counter );

      if ( debugLevel >= DEBUG_TRACE )
        Thread.dumpStack();
    }

    check();
  }

  /**
   * Decrements this {@linkplain NonBlockingSemaphore}'s counter.
   *
   * @param step the value to subtract from the counter.
   */
  public synchronized void decrement( int step ) {
    counter -= step;

    if ( debugLevel >= DEBUG_ON ) {
      System.out.println( "- " + step + " = " + counter );

      if ( debugLevel >= DEBUG_TRACE )
        Thread.dumpStack();
    }

    check();
  }

  /**
   * Returns the current reference count.
   *
   * @return the current reference count.
   */
  public synchronized int getCount() {
    return counter;
  }

  /**
   * Returns <code>true</code> if this {@linkplain NonBlockingSemaphore}'s
   * counter is zero.
   */
  public synchronized boolean isClear() {
    return counter == 0;
  }

  /**
   * Suspends current thread execution until this {@linkplain
   * NonBlockingSemaphore} {@linkplain #isClear() is clear}.
   *
   * @throws InterruptedException is similar in behavior to its {@linkplain Object
   * #wait() wait()} method counterpart.
   */
  public synchronized void waitUntilClear()
          throws InterruptedException {

    // The loop re-tests after each wake, because another thread may move the counter off zero
    // before this one gets the lock back, and wait() can also return without a notify.
    while ( !isClear() )
      wait();
  }

  /**
   * Suspends current thread execution until this {@linkplain
   * NonBlockingSemaphore} {@linkplain #isClear() is clear} for the given
   * maximum amount of milliseconds.
   *
   * @throws InterruptedException is similar in behavior to its {@linkplain Object
   * #wait( long ) wait( long )} method counterpart.
   */
  public synchronized void waitUntilClear( long patience )
          throws InterruptedException {

    // This is a single timed wait with no re-check. It returns on notify or timeout alike, so
    // callers must test isClear() afterwards. A patience of 0 waits with no time limit, as
    // Object.wait(0) does.
    if ( !isClear() )
      wait( patience );
  }

  /**
   * Notifies the given {@linkplain Runnable} job when this {@linkplain
   * NonBlockingSemaphore} {@linkplain #isClear() is clear} by invoking that
   * job's {@linkplain Runnable#run() run} method on a daemon thread. The job
   * specified by the <code>runner</code> must take care of other concurrency
   * or use issues by itself.
   */
  public void waitUntilClear( Runnable runner ) {

    // This returns at once. The job runs later on a pool daemon thread, and only if that thread's
    // wait is not interrupted.
    ThreadPool.runDaemon( new WaitUntilClear( this, runner ),
            "Waiting until semaphore is clear: " + runner );
  }

  /**
   * Always called with the lock held from a mutator. notifyAll wakes both timed and untimed
   * waiters.
   */
  private synchronized void check() {

    if ( isClear() )
      notifyAll();
  }


  // //////////////////////////////////////////////////////////////////
  // inner classes
  // //////////////////////////////////////////////////////////////////

  private static class WaitUntilClear implements Runnable {

    private final Runnable runner;
    private final NonBlockingSemaphore semaphore;

    WaitUntilClear( NonBlockingSemaphore sema, Runnable r ) {
      semaphore = sema;
      runner = r;
    }

    /**
     * A null runner only waits. An interrupted wait drops the job without running it.
     */
    public void run() {

      try {
        semaphore.waitUntilClear();

        if ( runner != null )
          runner.run();

      } catch ( InterruptedException ex ) {
        // nop
      }
    }

  }

}
