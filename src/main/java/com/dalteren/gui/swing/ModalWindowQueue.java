package com.dalteren.gui.swing;

import com.dalteren.CDebug;

import java.util.LinkedList;

import javax.swing.SwingUtilities;

/** <p>This class makes sequential modal dialogs possible.
  * Dialog windows and other notifications are enqueued and run one after another on the event dispatch thread.</p> */
class ModalWindowQueue implements Runnable {

	/**
	 * This static list is also the lock and the wait/notify monitor for all queue state, including
	 * running.
	 */
	private static final LinkedList<Runnable> dialogs = new LinkedList<>();
	private static boolean running;

	/** This class is only instantiated internally to process the queue. */
	private ModalWindowQueue() {
		// Nothing
	}

	@Override
	public void run() {

		if(!SwingUtilities.isEventDispatchThread()) {
			// Re-posts itself so processing always happens on the event dispatch thread.
			SwingUtilities.invokeLater(this);
		}
		else {

			final LinkedList<Runnable> list = dialogs;
			Runnable displayer;
			boolean localRunning;

			// Synchronize, keep track of running, and allow access to first element
			synchronized(list) {
				// The head stays in the list while it runs, so showAndWait keeps waiting until the
				// task has finished.
				displayer = (!list.isEmpty() ? list.getFirst() : null);
				localRunning = (running = (displayer != null));
			}

			while(localRunning) {

				// Execute
				if(displayer != null) {

					try {
						// Already on the EDT, so run directly
						displayer.run();
					}
					catch(Throwable t) {
						CDebug.error(null, "Caught Exception in ModalWindowQueue: " + t);
						CDebug.handleError(t);
					}

					try {
						// Pauses the event dispatch thread for 75 ms between consecutive tasks.
						Thread.sleep(75L);
					}
					catch(InterruptedException ie) {
						// nothing
					}
				}

				// Remove any executed list elements and extract the next element
				synchronized(list) {
					// Removing the finished task and calling notifyAll wakes showAndWait callers.
					// If clear() emptied the list meanwhile, the loop ends.
					list.remove(displayer);
					if(!list.isEmpty()) {
						displayer = list.getFirst();
					}
					else {
						displayer = null;
					}
					localRunning = (running = (displayer != null));
					list.notifyAll();
				}
			}
		}
	}

	/** Enqueue a new rendering task at the end of the modal window queue. If the task is already queued, it is not added again.
	  * May be called from any thread.
	  * @param run The Runnable to queue, typically a JDialog wrapper.
	  * @return If the new Runnable was enqueued. */
	public static boolean showLater(Runnable run) {

		boolean enqueued = false;

		synchronized(dialogs) {
			// A task already queued is not added twice, but start() still runs.
			if(!dialogs.contains(run)) {
				dialogs.addLast(run);
				enqueued = true;
			}
			start();
		}

		return(enqueued);
	}

	/** Enqueue a new rendering task at the beginning of the modal window queue. If the task is already queued, it is moved to the front.
	  * On the event dispatch thread the task is run immediately instead.
	  * Otherwise waits for the passed in Runnable to complete.
	  * @param run The Runnable to queue, typically a JDialog wrapper. */
	public static void showAndWait(Runnable run) {

		if(SwingUtilities.isEventDispatchThread()) {
			// Runs the task directly, because waiting here would block the thread that processes
			// the queue.
			run.run();
		}
		else {
			synchronized(dialogs) {
				if(dialogs.contains(run)) {
					dialogs.remove(run);
				}
				dialogs.addFirst(run);
				start();
				try {
					// The loop tolerates spurious wakeups. An interrupt ends the wait early,
					// before the task has run.
					while(dialogs.contains(run)) {
						dialogs.wait();
					}
				}
				catch(InterruptedException ie) {
					// nothing
				}
			}
		}
	}

	/** Clear the queue. */
	public static void clear() {
		synchronized(dialogs) {
			dialogs.clear();
			dialogs.notifyAll();
		}
	}

	/** Decide if the queue is running. */
	public static boolean isRunning() {
		synchronized(dialogs) {
			return(running);
		}
	}

	/** Start rendering ModalWindowQueue dialogs. */
	private static void start() {
		synchronized(dialogs) {
			// The running flag prevents posting a second processor while one is active.
			if(!isRunning() && !dialogs.isEmpty()) {
				running = true;
				// Process the queue on the event dispatch thread
				SwingUtilities.invokeLater(new ModalWindowQueue());
			}
		}
	}
}
