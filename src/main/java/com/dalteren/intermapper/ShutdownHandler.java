/*
 * Performs an orderly shutdown and then exits the application. Loading the class installs one
 * instance as the exit handler. exit() uses runNow() under a lock so that only the first call
 * schedules NormalExiter, which runs shutdown() and then System.exit on the Swing event thread.
 * shutdown() stops timers, saves helper apps and the open maps to Preferences, closes connections
 * and then frames on that thread, ends SLP and debug output, and finally decrements the semaphore
 * that runNow incremented, so hasExited() turns true only after that work finishes.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CGenericApp;
import com.dalteren.CUtils;
import com.dalteren.ExitHandler;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.AnimationTimer;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.action.RotateWindowsAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.intermapper.vertexlist.server.DeviceListWindow;
import com.dalteren.util.GenericTimer;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.Frame;
import java.awt.Window;
import java.util.Iterator;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

/**
  * Exit handler that performs an orderly shutdown before the application
  * exits. It registers itself with CGenericApp when the class is loaded.
  */
public class ShutdownHandler implements ExitHandler
{
    private static final boolean DEBUG = false;

    /**
     * Incremented by runNow when shutdown begins and decremented as the last step of shutdown();
     * hasExited treats isClear as the signal that the work is done.
     */
    private static final NonBlockingSemaphore semaphore = new NonBlockingSemaphore();
    private static final Object lock = new Object();
    /**
     * Guarded by lock; the first runNow call sets it and nothing shown resets it.
     */
    private static boolean alreadyRun = false;

    static
    {
        // Register ourself as the exit handler.
        CGenericApp.setExitHandler(new ShutdownHandler());
    }

    private ShutdownHandler()
    {
    }

    @Override
    public void exit(int error)
    {
        // Only the first call proceeds, so a later call with a different error code is ignored and
        // the first code is the one passed to System.exit.
        if (runNow())
            NormalExiter.run(error);
    }

    /**
      * Returns true once shutdown has started and has completed.
      */
    @Override
    public boolean hasExited()
    {
        boolean exited;
        synchronized (lock)
        {
            exited = alreadyRun;
        }
        // The semaphore is consulted only after alreadyRun is seen true, so before any exit call
        // this returns false even though no shutdown work is pending.
        if (exited)
            exited = semaphore.isClear();
        return exited;
    }

    /**
      * Saves state, closes connections and windows and releases resources.
      */
    public static final void shutdown()
    {
        GenericTimer.stop();
        AnimationTimer.setAnimation(false);

        HelperAppList.save();

        // Must run before ConnectionCloser disposes the connections, because it records only
        // connections that are still connected and the maps they still have open.
        saveAutoOpenInfo();

        ServerPrefsWindow.closeAllInstances();

        // Close the connections first, then the frames, each on the
        // event dispatch thread.
        invokeInEDTAndWait(new ConnectionCloser());

        WindowManager.clearModalDialogs();

        // Happens twice
        Runnable runner = new FrameCloser();
        // Each pass re-reads Frame.getFrames, so the second pass covers any frame that is still
        // displayable after the first.
        invokeInEDTAndWait(runner);
        invokeInEDTAndWait(runner);

        shutdownSLP();

        MediaManager.clearIconMemoryCaches();

        // Shut down debug output
        CDebug.shutdown();

        // Signal that the shutdown is complete.
        semaphore.decrement();
    }

    // Shutdown SLP
    public static final void shutdownSLP()
    {
        try
        {
            // Looked up by reflection so this runs even when the SLP class cannot be loaded; any
            // failure, including its absence, is swallowed.
            Class.forName("com.dalteren.slp.ServiceLocator").getMethod("finish", (Class[])null).invoke(null, (Object[])null);
        }
        catch (Throwable e)
        {
        }
    }

    public static final void shutdownKali()
    {
        IMConnection[] connections = IMConnectionFactory.getAllConnections();
        for (IMConnection connection : connections)
        {
            // A failure disposing one connection is logged and the loop goes on with the rest.
            if (connection != null)
                try
                {
                    connection.dispose();
                }
                catch (Throwable t)
                {
                    CDebug.printStackTrace(t);
                }
        }
    }

    public static final void shutdownFrames()
    {
        RotateWindowsAction.rotateMapWindows(0);

        Frame frame = Chooser.getInstanceNonBlocking();
        if (frame != null)
            frame.setVisible(false);

        Frame[] frames = Frame.getFrames();
        for (Frame f : frames)
        {
            // Frames that are already disposed are skipped; others are hidden before dispose, and
            // an exception is logged with the frame's title and ignored.
            if (f.isDisplayable())
            {
                f.setVisible(false);
                try
                {
                    f.dispose();
                }
                catch (Exception ex)
                {
                    CDebug.info("\t" + f.getTitle() +
                        "\nGot exception (IGNORED): " + ex.getMessage());
                }
            }
        }
    }

    public static final void saveWindowBounds()
    {
        // Hide the Chooser immediately...
        Window chooserWin = Chooser.getInstanceNonBlocking();
        if (chooserWin != null)
            chooserWin.setVisible(false);

        for (Frame frame : Frame.getFrames())
        {
            for (Window w : frame.getOwnedWindows())
            {
                // Owned windows are stored whenever displayable, even if hidden, while a frame's
                // own bounds are stored only when it is visible.
                if (w.isDisplayable())
                {
                    WindowPositioner.storeWindowBounds(w);
                }
            }
            // Don't store the location of invisible windows.
            if (frame.isVisible())
            {
                WindowPositioner.storeWindowBounds(frame);
            }
        }
    }

    public static final void saveAutoOpenInfo()
    {
        // Store which maps are open so they can be reopened on startup.

        String pref;
        if (AppInfo.isConsole())
            pref = "/com/dalteren/console";
        else
            pref = "/com/dalteren/autoopen";
        Preferences autoOpenPrefs = Preferences.userRoot().node(pref);

        try
        {
            // Removing and recreating the node drops entries left from the previous session; if
            // that fails, nothing is saved.
            autoOpenPrefs.removeNode();
            autoOpenPrefs = Preferences.userRoot().node(pref);
        }
        catch (Exception err)
        {
            CDebug.printStackTrace(err);
            return;
        }

        IMConnection[] connections = IMConnectionFactory.getAllConnections();

        Class<?> reverseConnectionClass;

        try
        {
            // When this class can be loaded, reverse connections are left out of the saved state;
            // if it cannot, no connection is excluded.
            reverseConnectionClass = Class.forName("com.dalteren.intermapper.net.ReverseIMConnection");
        }
        catch (Throwable t)
        {
            reverseConnectionClass = null;
        }

        int savedOpenMaps = 0;

        for (IMConnection connection : connections)
        {
            if (connection != null && connection.isConnected() &&
                (reverseConnectionClass == null ||
                 !reverseConnectionClass.isInstance(connection)))
            {
                // Each saved connection gets its own child node, keyed by its escaped hash string.
                Preferences prefs = autoOpenPrefs.node(CUtils.escapePreferenceNode(connection.getHashString()));

                prefs.put("name", connection.getName());

                UserStack userlist = connection.getUsers();
                // Not reset per user, so map keys run on across users of one connection: if user 0
                // saves keys "0" and "1", user 1 starts at "2".
                int mapIndex = 0;
                int lastUser = userlist.getUserLevel();
                User user;
                // Walks user levels 0 through getUserLevel inclusive and stops at the first null
                // user; a user whose map list is open gets a child node named by its level, such
                // as "1".
                for (int j = 0; j <= lastUser; j++)
                {
                    user = userlist.getUser(j);
                    if (user == null)
                        break;
                    if (user.mapListOpen())
                    {
                        prefs = prefs.node(String.valueOf(j));

                        String realm = user.getRealm();
                        if (realm != null)
                            prefs.put("realm", realm);
                        if (user.getAuthType() != null &&
                            user.getAuthType() != "ANONYMOUS")
                            prefs.put("name", user.getName());

                        MapList maplist = user.getMapList();
                        if (maplist != null)
                        {
                            Iterator<MapListEntry> mapIterator = maplist.iterator();
                            while (mapIterator.hasNext())
                            {
                                MapListEntry map = mapIterator.next();
                                if (connection.getOpenResource(map.getID()) != null)
                                {
                                    prefs.put(String.valueOf(mapIndex++), String.valueOf(map.getID()));
                                    savedOpenMaps++;
                                }
                            }
                        }
                        // Steps back to the connection node so the next user's node and the
                        // devicelist flag sit beside the per-user nodes.
                        prefs = prefs.parent();
                    }
                }
                prefs.putBoolean("devicelist", DeviceListWindow.getInstance(connection) != null);
            }
        }

        Window chooser = Chooser.getInstanceNonBlocking();
        // True when no maps were saved, there is no chooser, or it is visible; with three maps
        // saved and a hidden chooser it is false. This runs before ConnectionCloser hides the
        // chooser, so the visibility read here is the one the user left.
        autoOpenPrefs.putBoolean("chooser", (savedOpenMaps == 0 || chooser == null || chooser.isVisible()));
    }

    private static final boolean runNow()
    {
        boolean runImmediately;
        synchronized (lock)
        {
            // Test-and-set under the lock: exactly one caller sees true and increments the
            // semaphore before shutdown begins.
            runImmediately = !alreadyRun;
            alreadyRun = true;
            if (runImmediately)
                semaphore.increment();
        }

        return runImmediately;
    }

    /**
      * Runs the runnable on the event dispatch thread and waits for it to
      * finish; runs it directly when already on that thread.
      */
    private static final void invokeInEDTAndWait(Runnable runner)
    {
        // SwingUtilities.invokeAndWait throws if called from the event thread, so the runnable is
        // run directly there; off that thread, any failure is swallowed and shutdown goes on.
        if (SwingUtilities.isEventDispatchThread())
        {
            runner.run();
        }
        else
        {
            try
            {
                SwingUtilities.invokeAndWait(runner);
            }
            catch (Throwable e)
            {
            }
        }
    }

    private static final class FrameCloser implements Runnable
    {
        @Override
        public void run()
        {
            ShutdownHandler.shutdownFrames();
        }
    }

    private static final class ConnectionCloser implements Runnable
    {
        @Override
        public void run()
        {
            // Hide the Chooser immediately...
            Window chooserWin = Chooser.getInstanceNonBlocking();
            if (chooserWin != null)
                chooserWin.setVisible(false);

            ShutdownHandler.shutdownKali();
        }
    }

    private static final class NormalExiter implements Runnable
    {
        private final int error;
        /**
         * Set by the first run(int) call; later calls find it non-null and do nothing.
         */
        private static Runnable instance;

        private NormalExiter(int error)
        {
            this.error = error;
        }

        @Override
        public void run()
        {
            ShutdownHandler.shutdown();
            // Reached only after shutdown() returns, so every save and close above completes
            // before the process ends.
            System.exit(error);
        }

        public static void run(int error)
        {
            if (instance == null)
            {
                instance = new NormalExiter(error);
                // On the event thread the shutdown runs at once; otherwise it is queued with
                // invokeLater and exit() returns without waiting.
                if (SwingUtilities.isEventDispatchThread())
                    instance.run();
                else
                    SwingUtilities.invokeLater(instance);
            }
        }
    }
}
