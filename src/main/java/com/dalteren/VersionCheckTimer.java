package com.dalteren;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.KaliURL;
import com.dalteren.intermapper.net.ConnectionChangeEvent;
import com.dalteren.intermapper.net.ConnectionListener;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.CGenericResourceBundle;
import com.dalteren.util.GenericTimer;
import com.dalteren.util.NonBlockingSemaphore;
import com.dalteren.util.Version;
import com.dalteren.util.VersionChecker;

import java.net.URL;
import java.util.prefs.Preferences;

/**
 * VersionCheckTimer manages a VersionCheckTimerTask that checks for available software updates.
 */
public class VersionCheckTimer
	{
	/** Defines a period of one-day, the recommended polling period. */
	public static final int DAILY = 24 * 60 * 60;
	/** Defines a period of one-week. */
	public static final int WEEKLY = 7 * DAILY;
	/** Defines a period of one-month. */
	public static final int MONTHLY = 28 * DAILY;
	/** Version URL. */
	public static final java.net.URL VERSION_URL;

	// System property used to override version URL.
	private static final String VER_URL_KEY = "download.version";
	// Default URL pointing to a shipment configuration; also used as the lock for completed checks.
	private static final String DEFAULT_URL = "https://downloads.example/product/shipment-versions.conf";

	// Listeners of the new version event.
	private static final java.util.List<NewVersionListener> listeners =
		new java.util.LinkedList<NewVersionListener>();
	// This class is a singleton, so be sure to only create one.
	private static VersionCheckTimer INSTANCE;

	// True if periodic version checks are enabled.
	private static boolean enabled;
	// True if an error was encountered checking for the latest version.
	private static boolean errorOccurred;

	private final Version localVersion = new Version(AppInfo.VERSION);
	private VersionCheckTimerTask task;

	/*
	 * Determine the version URL.
	 */
	static
		{
		// Lookup order is system property, then the downloads bundle, then DEFAULT_URL. A
		// malformed value also falls back to DEFAULT_URL.
		String url;
		try
			{
			// Test for a system property override.
			url = System.getProperty(VER_URL_KEY, null);
			}
		catch (Throwable t)
			{
			url = null;
			}
		if (url == null) // No system property, look for local override
			{
			final CGenericResourceBundle downloadSites =
				CGenericResourceBundle.getBundle("com/dalteren/resource/downloads");
			if (downloadSites == null)
				{
				CDebug.warn("com/dalteren/resource/downloads.properties not found.");
				url = DEFAULT_URL;
				}
			else
				{
				url = downloadSites.getString(VER_URL_KEY, DEFAULT_URL);
				}
			}
		CDebug.info(null, "Version URL: " + url);
		URL address;
		try
			{
			address = new URL(url);
			}
		catch (java.net.MalformedURLException err)
			{
			try
				{
				address = new URL(DEFAULT_URL);
				}
			catch (java.net.MalformedURLException err2)
				{
				CDebug.error("VersionCheckTimer", "Unable to create a URL to check for latest version.");
				address = null;
				}
			}
		VERSION_URL = address;
		// With no usable URL, class initialization fails.
		if (VERSION_URL == null)
			{
			throw new NullPointerException(
				GUIResources.getText("errors", "Cannot find a URL to check for latest version."));
			}

		// This runs after VERSION_URL is set, since a scheduled check reads it. A missing next
		// time (-1) schedules an immediate check.
		try
			{
			final Preferences vcsPrefs = Preferences.userRoot().node("/com/dalteren");
			enabled = vcsPrefs.getBoolean("version_check_enabled", false);
			if (enabled)
				{
				final long nextCheck = vcsPrefs.getLong("version_check_next", -1L);
				VersionCheckTimer.getInstance().scheduleTask(nextCheck);
				}
			}
		catch (Throwable t)
			{
			CDebug.warn("VersionCheckTimer", "Unable to load the VersionCheckTimer preferences.", t);
			}
		}

	/*
	 * Initialize the VersionCheckTimer's objects.
	 */
	private VersionCheckTimer()
		{
		// Do nothing...
		}

	/**
	 * Cancel and/or create the timer task and schedules it for later execution (if enabled).
	 * @param nextTime the time to schedule the task for execution
	 */
	private void scheduleTask(final long nextTime)
		{
		// The old task stays with the timer; clearing running makes its run() do nothing.
		if (task != null)
			{
			task.running = false;
			task = null;
			}
		// When enabled, the task reschedules itself after each check. Otherwise a single check
		// runs.
		if (isEnabled())
			{
			task = new VersionCheckTimerTask();
			}
		else
			{
			task = new OneTimeVersionCheck();
			}
		// The delay is in whole seconds and never negative. For example, a nextTime 90,500 ms
		// ahead gives 90, and a past time or -1 gives 0, which runs at once.
		GenericTimer.schedule(task, Math.max(0, (nextTime - System.currentTimeMillis()) / 1000), 0, 0);
		}

	// Returns null if unsure (errors, takes too long, etc).
	private Boolean serverIsLicensed(Version newerVersion)
		{
		// Only the console asks the local server. It blocks for up to 120 seconds and returns null
		// on timeout or when the answer is not 200 or 420.
		if (AppInfo.isConsole())
			{
			final IMConnection localhostConn =
				IMConnectionFactory.getConnection(KaliURL.getLocalHost());
			final LicenseCheckListener licChecker = new LicenseCheckListener(localhostConn, newerVersion);
			licChecker.doCheck();
			return licChecker.waitForResult(120); // 2 minutes max.
			}
		else
			{
			return null;
			}
		}

	private boolean checkVersion()
		{
		// Check for a new version once
		boolean continueToCheck = VersionCheckTimer.isEnabled();
		if (VERSION_URL != null)
			{
			Version newerVersion = null;
			try
				{
				final VersionChecker checker = new VersionChecker(VERSION_URL);

				errorOccurred = checker.wasError();
				if (!errorOccurred)
					{
					// The last-check time is recorded only when the server gave no error.
					newerVersion = checker.getAvailableNewer(localVersion);
					try
						{
						final Preferences vcsPrefs = Preferences.userRoot().node("/com/dalteren");
						vcsPrefs.putLong("version_check_last", System.currentTimeMillis());
						}
					catch (Throwable t)
						{
						CDebug.warn("VersionCheckTimer", "Unable to save the time of last version check.", t);
						}
					}

				// Enabled is read again after the fetch and again after the listeners run, because
				// either may change it. With &=, a disable at any point stops rescheduling.
				continueToCheck = isEnabled();
				if (newerVersion != null)
					{
					VersionCheckTimer.fireNewVersionEvent(newerVersion, serverIsLicensed(newerVersion));
					}
				continueToCheck &= isEnabled();
				}
			catch (Throwable t)
				{
				// Any failure turns polling off for this run only. The saved preference is left as
				// it is.
				errorOccurred = true;
				CDebug.warn("VersionCheckTimer", "Cannot check version.", t);
				enabled = false;
				}
			finally
				{
				// Waiters in checkAndWait are woken whether the check succeeds or throws.
				synchronized (DEFAULT_URL)
					{
					DEFAULT_URL.notifyAll();
					}
				}
			}
		else
			{
			// Without a URL no check is made, but waiters are still released.
			continueToCheck = false;
			synchronized (DEFAULT_URL)
				{
				DEFAULT_URL.notifyAll();
				}
			}
		return continueToCheck;
		}

	/**
	 * Cancel the running task (if any).
	 */
	private void stop()
		{
		if (task != null)
			{
			task.running = false;
			task = null;
			}
		}

	/**
	 * Return the single instance of VersionCheckTimer.
	 * @return the new VersionCheckTimer.
	 */
	public static synchronized VersionCheckTimer getInstance()
		{
		if (INSTANCE == null)
			{
			INSTANCE = new VersionCheckTimer();
			}
		return (INSTANCE);
		}

	/**
	 * Begin an immediate polling task.
	 */
	public static final void checkNow()
		{
		VersionCheckTimer.getInstance().scheduleTask(0);
		}

	/**
	 * Check for new versions and wait for complete.
	 */
	public static final void checkAndWait()
		{
		try
			{
			// checkNow runs while this lock is held. checkVersion must take the same lock before
			// it can notify, so the notify cannot come before wait() releases the lock.
			synchronized (DEFAULT_URL)
				{
				VersionCheckTimer.checkNow();
				DEFAULT_URL.wait();
				}
			}
		catch (InterruptedException err)
			{
			// Not really concerned...
			}
		}

	/**
	 * Set whether this object is actively polling, or not.
	 * @param b pass true to enable polling, false to disable
	 */
	public static final void setEnabled(final boolean b)
		{
		final boolean wasEnabled = enabled;
		enabled = b;

		VersionCheckTimer timer = INSTANCE;
		// Going from disabled to enabled triggers an immediate check. Disabling stops the task and
		// drops the instance, so getInstance builds a new one.
		if (enabled)
			{
			if (timer == null || !wasEnabled)
				{
				VersionCheckTimer.checkNow();
				}
			}
		else
			{
			if (timer != null)
				{
				timer.stop();
				}
			INSTANCE = null;
			}
		saveCheckEnabled();
		}

	/**
	 * Returns true if this object is actively polling.
	 * @return true if this object is enabled.
	 */
	public static final boolean isEnabled()
		{
		return (enabled);
		}

	/**
	 * Returns true if the last attempt to check for a new version failed due to an error.
	 * @return true if the last attempt to check for a new version failed due to an error.
	 */
	public static final boolean wasError()
		{
		return errorOccurred;
		}

	/**
	 * Set the time between polling updates.
	 * @param period seconds to wait between updates.
	 */
	public static final void setPeriod(final long period)
		{
		final long oldPeriod = VersionCheckTimer.getPeriod();
		if (oldPeriod != period)
			{
			Preferences vcsPrefs = null;
			try
				{
				vcsPrefs = Preferences.userRoot().node("/com/dalteren");
				vcsPrefs.putLong("version_check_period", period);
				}
			catch (Throwable t)
				{
				CDebug.warn("VersionCheckTimer", "Unable to set the version check period.", t);
				}
			if (VersionCheckTimer.isEnabled())
				{
				// period is in seconds. DAILY adds 86,400,000 ms to the last check. With no
				// recorded check (-1) the result is in the past, so scheduleTask runs it at once.
				final long newNextTime = VersionCheckTimer.getLastCheckTime() + (period * 1000);
				try
					{
					if (vcsPrefs == null)
						{
						vcsPrefs = Preferences.userRoot().node("/com/dalteren");
						}
					vcsPrefs.putLong("version_check_next", newNextTime);
					}
				catch (Throwable t)
					{
					CDebug.warn("VersionCheckTimer", "Unable to set the time of next version check.", t);
					}
				VersionCheckTimer.getInstance().scheduleTask(newNextTime);
				}
			}
		}

	/**
	 * Return the time between polling updates.
	 * @return the number of seconds between polling updates.
	 */
	public static final long getPeriod()
		{
		long period = DAILY;
		try
			{
			final Preferences vcsPrefs = Preferences.userRoot().node("/com/dalteren");
			period = vcsPrefs.getLong("version_check_period", DAILY);
			}
		catch (Throwable t)
			{
			CDebug.warn("VersionCheckTimer", "Unable to get the version check period.", t);
			}
		return (period);
		}

	/**
	 * Gets the time when the last successful version check was made. The system time estimate for when the
	 * version check made contact to the checking server.
	 * @return Time in milliseconds since January 1, 1970.
	 */
	public static long getLastCheckTime()
		{
		long lastCheck = -1L;
		try
			{
			final Preferences vcsPrefs = Preferences.userRoot().node("/com/dalteren");
			lastCheck = vcsPrefs.getLong("version_check_last", -1L);
			}
		catch (Throwable t)
			{
			CDebug.warn("VersionCheckTimer", "Unable to get the time of last version check.", t);
			}
		return lastCheck;
		}

	/**
	 * Adds a listener that will be notified when a new version is found.
	 * @param l listener to notify.
	 */
	public static void addNewVersionListener(final NewVersionListener l)
		{
		synchronized (listeners)
			{
			listeners.add(l);
			}
		}

	/**
	 * Removes a listener of new version events.
	 * @param l listener to be removed.
	 */
	public static void removeNewVersionListener(final NewVersionListener l)
		{
		synchronized (listeners)
			{
			listeners.remove(l);
			}
		}

	/**
	 * Notifies all listeners of the new version event that a new version is found.
	 * @param ver object of the new version of software.
	 * @param serverLicensed true if the server can run the new version.
	 */
	protected static void fireNewVersionEvent(final Version ver, final Boolean serverLicensed)
		{
		// Listeners are called on the checking thread while the list lock is held. Null entries
		// are removed.
		synchronized (listeners)
			{
			java.util.Iterator<NewVersionListener> itr = listeners.iterator();
			while (itr.hasNext())
				{
				final NewVersionListener listener = itr.next();
				if (listener != null)
					{
					listener.newVersionFound(ver, serverLicensed);
					}
				else
					{
					itr.remove();
					}
				}
			}
		}

	private static final void saveCheckEnabled()
		{
		try
			{
			// Save state for next application instance.
			final Preferences vcsPrefs = Preferences.userRoot().node("/com/dalteren");
			vcsPrefs.putBoolean("version_check_enabled", VersionCheckTimer.isEnabled());
			}
		catch (Throwable thrown)
			{
			CDebug.warn("VersionCheckTimer",
				"Unable to save the new VersionCheckTimer enabled state.", thrown);
			}
		}

	/**
	 * Asks the connected server whether it can run newVersion. The semaphore allows only one
	 * outstanding request, whether it was started directly or by a connection change.
	 */
	private static class LicenseCheckListener implements KaliEventListener, ConnectionListener
		{
		private final IMConnection conn;
		private final NonBlockingSemaphore semaphore = new NonBlockingSemaphore();
		private final Version newVersion;
		private Boolean checkResult;

		public LicenseCheckListener(final IMConnection conn, final Version newVersion)
			{
			this.conn = conn;
			this.newVersion = newVersion;

			// We may need to wait for server connection.
			conn.addConnectionListener(this);
			}

		public void connectionChanged(final ConnectionChangeEvent event)
			{
			doCheck();
			}

		protected void doCheck()
			{
			if (conn.isConnected())
				{
				boolean doCheck = false;
				synchronized (semaphore)
					{
					// The test and the increment happen under one lock, so only one caller sends
					// the request.
					doCheck = semaphore.isClear();
					if (doCheck)
						{
						semaphore.increment();
						}
					}
				if (doCheck)
					{
					// The result is cleared before sending, so a timeout returns null instead of
					// an earlier answer.
					checkResult = null;
					conn.doCheckUpgrade(newVersion, this);
					}
				}
			}

		public void handleKaliResponse(final KaliResponse evt)
			{
			switch (evt.getResponseCode())
				{
			// 420 means the server cannot run the new version, 200 means it can, and any other
			// code leaves the result unknown.
			case 420:
				checkResult = Boolean.FALSE;
				CDebug.debug("CheckUpgrade returned: NG");
				System.out.println("CheckUpgrade returned : NG");
				break;

			case 200:
				checkResult = Boolean.TRUE;
				CDebug.debug("CheckUpgrade returned: OK");
				System.out.println("CheckUpgrade returned : OK");
				break;

			default:
				CDebug.warn("Unable to check server key, response code " + evt.getResponseCode());
				checkResult = null;
				break;
				}
			synchronized (semaphore)
				{
				// Decrementing by the full count clears the semaphore, which releases
				// waitForResult.
				semaphore.decrement(semaphore.getCount());
				}
			}

		public void handleKaliUpdate(final KaliUpdate evt)
			{
			}

		public Boolean waitForResult(final int seconds)
			{
			try
				{
				semaphore.waitUntilClear(seconds * 1000L);
				}
			catch (InterruptedException stopped)
				{
				// Not going to wait any longer.
				}
			// The listener is removed so that later connection changes do not start new checks.
			conn.removeConnectionListener(this);

			return checkResult;
			}
		}

	/**
	 * This interface is used for objects that wish to be notified of new versions of software.
	 */
	public interface NewVersionListener
		{
		/**
		 * This method declares the contract to be notified when a new version of software is available.
		 * @param ver object of the new version of software.
		 * @param serverLicensed true if the server can run the new version.
		 */
		public void newVersionFound(Version ver, Boolean serverLicensed);
		}

	/**
	 * Checks for new versions, notifies listeners, then reschedules itself after the polling period.
	 */
	private static class VersionCheckTimerTask implements Runnable
		{
		// Task is running, based on version enabled and timer also.
		protected boolean running = true;

		VersionCheckTimerTask()
			{
			// Nothing to do.
			}

		public void run()
			{
			final VersionCheckTimer timer = VersionCheckTimer.getInstance();
			// Once disabled, this task stays stopped even if polling is re-enabled.
			running = running && timer != null && VersionCheckTimer.isEnabled();
			if (running && timer != null)
				{
				// Check for a new version once, then schedule next.
				if (VersionCheckTimer.getInstance().checkVersion())
					{
					final long nextTime = System.currentTimeMillis() +
						(VersionCheckTimer.getPeriod() * 1000);
					// Each pass schedules a new one-shot task, not a repeat of this one.
					timer.scheduleTask(nextTime);
					try
						{
						final Preferences vcsPrefs = Preferences.userRoot().node("/com/dalteren");
						vcsPrefs.putLong("version_check_next", nextTime);
						}
					catch (Throwable t)
						{
						CDebug.warn("VersionCheckTimer", "Unable to save the time of next version check.", t);
						}
					}
				}
			}
		}

	/**
	 * Checks for new versions once and notifies listeners; reschedules only if polling is enabled.
	 */
	private static class OneTimeVersionCheck extends VersionCheckTimerTask
		{

		OneTimeVersionCheck()
			{
			// Nothing to do.
			}

		public void run()
			{
			final VersionCheckTimer timer = VersionCheckTimer.getInstance();
			// The enabled flag is not required here, so an explicit check still runs when polling
			// is off.
			running = running && timer != null;
			if (running && timer != null)
				{
				// Check for a new version once, then check should run again if enabled
				if (VersionCheckTimer.getInstance().checkVersion())
					{
					final long nextTime = System.currentTimeMillis() +
						(VersionCheckTimer.getPeriod() * 1000);
					// Polling may have been turned on or off during the check.
					if (VersionCheckTimer.isEnabled())
						{
						timer.scheduleTask(nextTime);
						}
					try
						{
						final Preferences vcsPrefs = Preferences.userRoot().node("/com/dalteren");
						vcsPrefs.putLong("version_check_next", nextTime);
						}
					catch (Throwable t)
						{
						CDebug.warn("VersionCheckTimer", "Unable to save the time of next version check.", t);
						}
					}
				}
			}
		}
	}
