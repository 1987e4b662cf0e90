package com.dalteren.util;

/**
 * A reusable daemon thread, for internal use by the thread pool.
 * <p>
 * After a {@link Runnable target} completes, the thread returns to an idle
 * state and registers itself with <code>DefaultThreadPool</code>, waiting to
 * be given another job. If no job arrives within {@link #TIME_TO_LIVE}
 * milliseconds, it removes itself from the pool and terminates.
 * </p>
 */
public final class ReusableThread extends Thread {

  /** The number of milliseconds a thread lies dormant before it terminates. */
  public static final int TIME_TO_LIVE = 60000;

  private final String threadName;
  private final String idleThreadName;

  private Runnable target;
  private String name;

  private boolean running;


  /**
   * Creates and starts a new daemon <code>ReusableThread</code> in the given
   * group, bound to the given thread name.
   */
  public ReusableThread( ThreadGroup group, String threadname ) {

    // All fields are set before start() below, so the new thread sees them. With target still
    // null, it goes straight to the idle wait.
    super( group, threadname );

    setDaemon( true );

    threadName = threadname;
    idleThreadName = threadname + " (*IDLE*)";
    running = true;
    start();
  }


  /**
   * Sets this <code>ReusableThread</code>s name, priority, and
   * <code>target</code>, and then wakes this thread to run the job.
   *
   * @param job		the work to perform.
   * @param p		the new priority to set.
   * @param n		the new name to set.
   * @return		<code>false</code> if the thread is dead.
   */
  public synchronized boolean run( Runnable job, int p, String n ) {

    // A dead thread takes no job. A false result tells the caller to hand the job elsewhere.
    boolean alive = running && isAlive();

    if( alive ) {
      setPriority( p );
      // The name is applied once by the run loop and then reset, so a later job given a null name
      // runs under the base thread name.
      name = n;
      target = job;
      running = true;
      notifyAll();
    }

    return alive;
  }


  /** Terminates this <code>ReusableThread</code> at the soonest possible opportunity. */
  public synchronized void die() {
    // An idle thread wakes with no target and exits. A running job finishes first, and then the
    // loop ends because running is false.
    target = null;
    running = false;
    notifyAll();
  }

  public void run() {

    Runnable runner;
    boolean alive;

    do {

      synchronized( this ) {

        if( target == null ) {

          try {
            // The thread wakes when a job arrives or after TIME_TO_LIVE ms (60000, one minute). A
            // wake with no target also ends the thread.
            wait( TIME_TO_LIVE );

          } catch( InterruptedException ex ) {
            // An interrupt counts as "no job", so the thread leaves the pool.
            target = null;

          } finally {

            if( target == null ) {
              DefaultThreadPool.removeIdleDaemon( this );
              running = false;
              return;
            }
          }
        }

        if( name == null )
          setName( threadName );

        else {
          setName( name );
          name = null;
        }

        runner = target;
      }

      // The job runs outside the lock, so run(job, ...) and die() are not held up by it. If the
      // job throws, this thread ends without rejoining the idle list.
      runner.run();

      synchronized( this ) {
        target = runner = null;

        setName( idleThreadName );
        DefaultThreadPool.addIdleDaemon( this );
        // running is read after re-registering, so die() during a job still stops the loop.
        alive = running;

      } // synchronized

    } while( alive );
  }

}
