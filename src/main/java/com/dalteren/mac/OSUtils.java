/*
 * Gives static Mac helpers: folder lookups through the Mac file manager, access to the platform
 * application object, and a Query helper. Query runs a task on the Swing event dispatch thread and
 * hands back its result or exception. safeGetPreferencesFolder runs the folder lookup through
 * Query and turns every failure into FileNotFoundException.
 */
package com.dalteren.mac;

import com.apple.eio.FileManager;
import com.dalteren.Application;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/**
 * Mac-specific utility methods.
 */
@SuppressWarnings("javadoc")
public class OSUtils {

    private OSUtils() {
        ;
    }

    public static void registerOSEventHandlers(Application app) {
    }

    /**
     * Runs body() on the event dispatch thread, either directly when already on it or by blocking
     * in invokeAndWait, and stores the result or exception for call().
     */
    private static abstract class Query<R>
        implements Callable<R>, Runnable {

        private R result = null;
        private Exception exception = null;
        private boolean executed = false;

        @Override
        public final void run() {
            try {
                if (SwingUtilities.isEventDispatchThread()) {
                    result = this.body();
                }
                else {
                    // Exceptions from body() are caught inside the posted runnable and stored as
                    // they are; the outer catch takes failures of invokeAndWait itself, such as
                    // interruption.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                result = body();
                            }
                            catch (Exception e) {
                                exception = e;
                            }
                        }
                    });
                }
            }
            catch (Exception e) {
                this.exception = e;
            }
            finally {
                // executed is set even on failure, so call() does not run the body a second time.
                executed = true;
            }
        }

        @Override
        public final R call() throws Exception {
            if (!executed) run();
            if (exception != null) throw exception;
            if (!executed) throw new IllegalStateException("Execution did not complete");
            return result;
        }

        protected abstract R body() throws Exception;
    }

    private static final class PreferencesQuery
        extends Query<File> {

        @Override
        protected final File body() throws Exception {
            return OSUtils.getPreferencesFolder();
        }
    }

    public static File safeGetPreferencesFolder()
        throws FileNotFoundException {
        try {
            PreferencesQuery query = new PreferencesQuery();
            return query.call();
        }
        catch (FileNotFoundException e) {
            throw e;
        }
        catch (Exception e) {
            // Any other exception is wrapped, keeping only its message.
            throw new FileNotFoundException("Could not get preferences folder: " + e.getMessage());
        }
    }

    public static File getPreferencesFolder()
        throws FileNotFoundException {
        final int PREF_FOLDER = 1886545254; // 'pref'
        return new File(FileManager.findFolder(PREF_FOLDER));
    }

    public static File getDocumentsFolder()
        throws FileNotFoundException {
        int docs = 1685021555; // 'docs'
        return new File(FileManager.findFolder(docs));
    }

    public static Object getMacApplication() {
        return com.apple.eawt.Application.getApplication();
    }
}
