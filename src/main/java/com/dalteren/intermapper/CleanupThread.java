package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CGenericApp;
import com.dalteren.CUtils;
import com.dalteren.ExitHandler;
import com.dalteren.gui.swing.AnimationTimer;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.util.GenericTimer;
import java.util.prefs.Preferences;

import java.awt.Frame;
import java.security.Permission;

import javax.swing.SwingUtilities;

/**
 * <p><strong>Purpose:</strong> Shuts down InterMapper Remote.
 */
public class CleanupThread extends Thread implements ExitHandler {
	/**
	 * Single cleanup thread, shared by exit(), the shutdown hook and ExitSecurityManager. neverRun
	 * makes its work happen at most once.
	 */
	private static final boolean DEBUG = false;
	private static final CleanupThread singleton = new CleanupThread();
	private boolean neverRun = true;
	/** Set once the cleanup has finished. */
	private volatile boolean exited;
	private boolean exitOnDone;
	private int errCode;

	static {
		CGenericApp.setExitHandler(getCleanupThread());
		// With shutdown hooks, cleanup runs on any VM exit, not only through the exit handler.
		if (CUtils.is1_3) {
			Runtime.getRuntime().addShutdownHook(getCleanupThread());
		} else {
			// Without shutdown hooks, catch System.exit through a SecurityManager
			System.setSecurityManager(new ExitSecurityManager(System.getSecurityManager()));
		}
	}

	private CleanupThread() {
		super("Cleanup Thread");
	}

	/**
	 * Guarded so a second start neither throws nor reruns cleanup.
	 */
	public synchronized void start() {
		if (this.neverRun && !singleton.isAlive()) {
			try {
				super.start();
			} catch (IllegalThreadStateException itse) {}
		}
	}

	public static void quit(int retCode) {
		getCleanupThread().exit(retCode);
	}

	public synchronized void exit(int retCode) {
		// Ignored once cleanup has run or is running.
		if (!this.neverRun || this.isAlive()) {
			return;
		}
		// Only the first exit code is kept.
		this.setExitOnDone(retCode);
		// Remove the shutdown hook on 1.3 and later
		if (CUtils.is1_3) {
			try {
				// Removed so the VM does not start this same thread again during System.exit.
				// Failures, such as shutdown already being in progress, are ignored.
				Runtime.getRuntime().removeShutdownHook(this);
			} catch (Throwable t) {}
		}
		// On the EDT, clean up in a separate thread; otherwise run directly
		if (SwingUtilities.isEventDispatchThread()) {
			// run() calls invokeAndWait, which would throw on the event thread, so cleanup must
			// move to another thread there.
			this.start();
		} else {
			this.run();
			// Printed only if run returns without exiting.
			System.out.println(new StringBuffer("We should NEVER reach here because System.exit(").append(retCode).append(") should have already been called...").toString());
		}
	}

	private synchronized void setExitOnDone(int retCode) {
		if (!this.exitOnDone) {
			this.exitOnDone = true;
			this.errCode = retCode;
		}
	}

	/**
	 * Synchronized and one-shot. A reentrant call from checkExit during System.exit returns
	 * immediately.
	 */
	public synchronized void run() {
		if (!this.neverRun) {
			return;
		}
		this.neverRun = false;
		// Save the Preferences
		if (CUtils.is1_4) {
			Preferences prefs = Preferences.userRoot();
			if (prefs != null) {
				try {
					prefs.flush();
				} catch (Throwable t) {
					System.out.println(new StringBuffer("Error flushing user prefs: ").append(t.getMessage()).toString());
					t.printStackTrace();
				}
			}
			try {
				prefs = Preferences.systemRoot();
				if (prefs != null) {
					prefs = prefs.node("/com/dalteren");
					if (prefs != null) {
						try {
							prefs.flush();
						} catch (Throwable t) {
							System.out.println(new StringBuffer("Error flushing system prefs: ").append(t.getMessage()).toString());
							t.printStackTrace();
						}
					}
				}
			} catch (SecurityException se) {
				System.out.println(new StringBuffer("Security Error flushing system prefs: ").append(se.getMessage()).toString());
			}
		}
		// Kill the Service Locator because we are quitting
		try {
			Class slClass = Class.forName("com.dalteren.slp.ServiceLocator");
			try {
				slClass.getMethod("finish", null).invoke(null, null);
			} catch (Throwable t) {}
		} catch (Throwable t) {}
		// Close connections
		try {
			// Every step below swallows its failures so the remaining cleanup and the exit still
			// happen.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// Hide the server list window
					Chooser.getFrame().hide();

					// Close all the IMConnections for this JVM
					closeAllConnections();
				}
			});
		} catch (Throwable t) {}
		// We no longer need to handle events from the GenericTimer
		GenericTimer.stop();
		// Hide our windows...makes users feel like things are moving faster...
		try {
			AnimationTimer.setAnimation(false);
			// Hide the server list window
			Chooser.getFrame().hide();
			// Hide all frames
			Frame[] frames = Frame.getFrames();
			for (int i = 0; i < frames.length; i++) {
				frames[i].hide();
			}
		} catch (Throwable t) {}
		// Clear the icon cache because we're done with it
		MediaManager.clearIconMemoryCaches();
		// Close the Debug system
		CDebug.closeAll();
		this.exited = true;
		// Only exit() sets exitOnDone. As a shutdown hook or from checkExit the VM is already
		// exiting, so no second System.exit is made.
		if (this.exitOnDone) {
			System.exit(this.errCode);
		}
	}

	public boolean hasExited() {
		return this.exited;
	}

	public static final CleanupThread getCleanupThread() {
		return singleton;
	}

	/**
	 * Null entries are skipped, and a failing dispose is printed without stopping the loop.
	 */
	public static final void closeAllConnections() {
		IMConnection[] allConns = IMConnectionFactory.getAllConnections();
		for (int i = 0; i < allConns.length; i++) {
			IMConnection conn = allConns[i];
			if (conn != null) {
				try {
					conn.dispose();
				} catch(Throwable t) {
					System.out.println(t);
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Delegates checks to the previously installed manager and runs cleanup once exit is
	 * permitted. A check that throws prevents both the exit and the cleanup.
	 */
	private static class ExitSecurityManager extends java.lang.SecurityManager {
		SecurityManager parent;
		ExitSecurityManager(SecurityManager parent) {
			this.parent = parent;
		}
		public void checkExit(int status) {
			if (this.parent != null) {
				this.parent.checkExit(status);
			} else {
				super.checkExit(status);
			}
			// Clean up before the VM exits
			getCleanupThread().run();
		}
		/**
		 * With no previous manager every permission is granted, including the exitVM check made by
		 * super.checkExit.
		 */
		public void checkPermission(Permission perm) {
			if (this.parent != null) {
				this.parent.checkPermission(perm);
			}
		}
	}
}
