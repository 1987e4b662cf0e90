/*
 * Static entry points log through one implementation object chosen when the class loads, and the
 * same class loading installs uncaught-exception handlers and heap-usage thresholds. Errors flow
 * from handleException, handleError or those handlers into bugFound, which records them, filters
 * known environment problems in canIgnoreBug1, and otherwise writes an Errors_ report file and
 * shows a message or opens the interactive bug reporter. Reports are assembled from
 * ProfileDetailLogger objects kept sorted by their order, plus the debug window's text, earlier
 * errors and stack traces, and submitBug sends them as multipart form data or writes them to a
 * local file. configure registers the standard detail loggers and reads the implementation's
 * configuration, while subclasses supply the abstract logging operations and inherit the client
 * log file switching in setLogPath.
 */
package com.dalteren;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.MessageDisplayer;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.NoticeWindow;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.action.URLHandler;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.io.BufferedInputStream;
import com.dalteren.io.PassthroughOutputStream;
import com.dalteren.util.StringUtils;
import com.dalteren.util.logging.FileLogger;
import com.dalteren.util.logging.GenericDebug;
import com.dalteren.util.logging.LogCreationEvent;
import com.dalteren.util.logging.LogCreationListener;
import com.dalteren.util.logging.ProfileDetailLogger;
import com.dalteren.util.logging.StyledLog;
import com.dalteren.util.logging.StyledLogger;
import com.dalteren.util.logging.jul.JavaUtilLoggingDebug;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.lang.ref.Reference;
import java.lang.reflect.Method;
import java.net.FileNameMap;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlException;
import java.security.Provider;
import java.security.Security;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Abstract wrapper around the logging implementation.  The default
 * implementation is based on the java.util.logging package; if that cannot
 * be used, a generic implementation is used instead.
 */
public abstract class CDebug {

    /** Resources to use for all error/debug messages. */
    public static final String ERROR_MSG_RESOURCES =
            "com/dalteren/resource/errors";


    /**
     * Severity levels passed to the implementation; larger numbers are more severe, from DEBUG at
     * 0 up to FATAL at 4, and internHandleError only tells FATAL apart from every other level.
     */
    public static final int FATAL = 4;
    public static final int ERROR = 3;
    public static final int WARN = 2;
    public static final int INFO = 1;
    public static final int DEBUG = 0;

    /** The foreground color for Fatal Exceptions. */
    public static final Color FATAL_FG = Color.black;
    /** The background color for Fatal Exceptions. */
    public static final Color FATAL_BG = Color.red;

    /** Color to use for error messages. */
    public static final Color ERROR_COLOR = Color.red;
    /** Color to use for warning messages. */
    public static final Color WARN_COLOR = new Color(250, 125, 0);
    /** Color to use for informational messages. */
    public static final Color INFO_COLOR = Color.black;
    /** Color to use for debug messages. */
    public static final Color DEBUG_COLOR = Color.gray;

    /**
     * Name of the client log file that setLogPath creates inside a log directory, and against
     * which it compares the current path to decide that a directory request changes nothing.
     */
    public static final String CLIENT_LOG_FILE = "Client.log";

    /**
     * Bounds in percent that saveMemoryThreshold clamps a requested threshold into;
     * getMemoryThreshold also uses the maximum as its default when no preference is stored and
     * raises stored values below the minimum.
     */
    public static final int MEMORY_PERCENT_THRESHOLD_MAX = 99;
    public static final int MEMORY_PERCENT_THRESHOLD_MIN = 1;

    private static final boolean WARN_USER_ABOUT_LOW_MEMORY = false;

    /**
     * Percentage of each heap pool's maximum at which usage warnings fire; the static initializer
     * sets it to -1 so getMemoryThreshold reloads it from preferences, so the 95 here is replaced
     * before any pool threshold is set.
     */
    private static int MEMORY_PERCENT_X_THRESHOLD = 95;

    private static final boolean RESET_UI_ON_WINDOWS_THEME_BUG = false;

    public static final boolean DEBUG_LOG_CONVERTED_FILES = false;
    public static final boolean DEBUG_LOG_CHECKBOX_RADIO_ICONS = false;

    /** The logging implementation to use. */
    private static final CDebug instance;

    /**
     * These lists are initialized above the static block because that block calls
     * addProfileDetail, which locks and appends to profileDetails; declared below it they would
     * still be null during class initialization.
     */
    private static final List<LogCreationListener> listeners = new LinkedList<>();
    /**
     * Free-form lines added by addProfileDetail, such as pool thresholds and notes about handled
     * errors, printed in insertion order by DynamicDetailsLogger in every report.
     */
    private static final List<String> profileDetails = new LinkedList<>();
    /**
     * Kept sorted by ProfileDetailLoggerComparator through binary-search insertion;
     * printSystemProfile copies it under its own lock before calling the loggers.
     */
    private static final List<ProfileDetailLogger> profileDetailLoggers = new ArrayList<>(20);

     static {

        // set default exception handler for EDT
        try {
            // Must be public so that we can instantiate it.
            System.setProperty("sun.awt.exception.handler", AWTExceptionHandler.class.getName());
        } catch (SecurityException ignoreIt) {
        }

        // discover implementation
        instance = createInstance();

        // Windows 95/98
        final String OS;
        // The assignment to OS happens inside the condition, so os.name is only read on Windows; a
        // name containing "95" or "98" sends System.err output to System.out for the rest of the
        // run.
        if (CUtils.isWindows &&
                (((OS = System.getProperty("os.name")).indexOf("95", 0) >= 0) ||
                OS.indexOf("98", 0) >= 0)) {

            System.setErr(System.out);
        }

        // Set default uncaught exception handler
        try {
            // The constructor registers the new object as the JVM-wide default handler, so
            // creating it is the whole installation; a security manager may refuse, and the
            // refusal is only printed to System.err.
            new DefaultExceptionHandler();
        } catch (AccessControlException err) {
            System.err.println("Cannot use DefaultExceptionHandler: " + err);
        }

        // Set warning when memory is low.
        try {

            // Setting -1 first makes getMemoryThreshold read the stored preference instead of
            // returning the value already in the field.
            MEMORY_PERCENT_X_THRESHOLD = -1;
            MEMORY_PERCENT_X_THRESHOLD = getMemoryThreshold();


            // The platform memory bean is also a NotificationEmitter; the listener is added with
            // no filter, so LowMemoryWarning receives every notification and picks the
            // threshold-exceeded type itself.
            MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
            NotificationEmitter emitter = (NotificationEmitter) mbean;
            NotificationListener listener = new LowMemoryWarning();
            emitter.addNotificationListener(listener, null, null);

            List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
            long alert;
            for (MemoryPoolMXBean pool : pools) {
                // Only heap pools that support usage thresholds get one; non-heap pools and pools
                // without support are left untouched.
                if (pool.getType() == MemoryType.HEAP &&
                        pool.isUsageThresholdSupported()) {

                    // The threshold is a share of the pool's maximum, computed in long arithmetic
                    // before dividing: a 1,000,000,000-byte maximum at 95 percent gives
                    // 950,000,000 bytes.
                    alert = pool.getUsage().getMax() * MEMORY_PERCENT_X_THRESHOLD /
                            100L;
                    addProfileDetail("Usage warning for pool: " + pool.getName() +
                            " @ " + alert);
                    pool.setUsageThreshold(alert);

                    // Collection-usage thresholds apply to usage measured after a garbage
                    // collection and use the maximum from the collection usage figure in the same
                    // percent formula.
                    if (pool.isCollectionUsageThresholdSupported()) {
                        alert = pool.getCollectionUsage().getMax() * MEMORY_PERCENT_X_THRESHOLD /
                                100L;
                        addProfileDetail("Collection warning for pool: " + pool.getName() +
                                " for: " + alert);
                        pool.setCollectionUsageThreshold(alert);
                    }
                }
            }

        } catch (AccessControlException err) {
            // An AccessControlException escaping a static initializer would fail class
            // initialization; catching it here skips only the low-memory setup.
            System.err.println("Cannot set up Low Memory Warning: " + err);
        }
    }

    /**
     * Computes the debug directory once: the first call appends "imdebug" directly to the settings
     * directory, creates it when absent and falls back to java.io.tmpdir if mkdir fails; later
     * calls return the stored value because it is no longer empty.
     */
    public static String getDebugDirectory() {
        if (DEBUG_FILE_DIRECTORY.isEmpty()) {
            DEBUG_FILE_DIRECTORY = AppInfo.getSettingsDirectory() + "imdebug";
            // Create the debug directory if needed
            File testDir = new File(DEBUG_FILE_DIRECTORY);
            // An existing path is used as it stands, whether or not it is a directory; only a path
            // that does not exist is created.
            if (!testDir.exists()) {
                if(!testDir.mkdir())
                    DEBUG_FILE_DIRECTORY = System.getProperty("java.io.tmpdir");
            }
        }
        return DEBUG_FILE_DIRECTORY;
    }

    // Classes used to sort files before deleting, oldest first
    static class FileTimeComparator implements Comparator<File> {
        /**
         * Orders files by last-modified time ascending, so after sorting the oldest file comes
         * first; a file whose time cannot be read reports 0 and sorts earliest.
         */
        public int compare(File f1, File f2) {
                long time0 = f1.lastModified();
                long time1 = f2.lastModified();
                return Long.compare(time0, time1);
        }
    }

    /** A Map of object types that are used in Exceptions for looking up
     * distictive information about the exception and/or user/machine/etc. */
    private static Map<String,Object> exceptionObjMap = new HashMap<>();

    /** How many Exceptions that 'handleException()' has seen, total. */
    private static int exceptionCount = 0;
    /**  The debug frame, if any. */
    private static Frame sDebugFrame;


    /**
     * Empty until getDebugDirectory fills it; the empty string marks the value as not yet
     * computed.
     */
    private static String DEBUG_FILE_DIRECTORY = "";

    /**
     * Key and node path, under the user preferences root, that hold a log directory chosen by the
     * user.
     */
    private static final String LOG_DIRECTORY_KEY = "logDirectory";
    private static final String PREFERENCES_PATH = "com/dalteren";

    // Settings for purging old error files
    private static final long OLDFILE_ONE_MONTH = 1000L*60*60*24*30;
    /**
     * purgeOldLogFiles always leaves at least this many Errors_ report files in place.
     */
    private static final int BUGFILES_MIN_TO_KEEP = 30;
    /**
     * Prefix and extension that identify report files; the same pair is handed to BugReporter to
     * name each new report.
     */
    private static final String BUGFILE_STARTS = "Errors_";
    private static final String BUGFILE_EXT = ".txt";
    /**
     * Hint messages keyed by "class.method()" or by the class-only form "class.", set by
     * setDebugHintMessage and consumed once each by formatStackTraceMessage.
     */
    private static Map<String, String> debugHintsMap = new HashMap<>();

    /**
     * Every Throwable passed to bugFound, in arrival order; created lazily and guarded by the
     * CDebug class lock.
     */
    private static List<SeenBug> bugList;
    /**
     * Set the first time the Windows theme warning is requested, so resetSwingLAF shows it at most
     * once per run.
     */
    private static boolean windowsThemeWarningShown = false;

    /**
     * The file logger writing the client log, or null when not logging to disk; setLogPath swaps
     * it and getLogPath derives the current path from it.
     */
    protected FileLogger defaultFileLogger;

    /**
     * Logs and reports an exception that was not caught by thread 't'.
     */
    public static final void handleUncaughtException(Thread t, Throwable e) {
        // Logs once with the thread name and throwable at ERROR, then handleError logs a second,
        // numbered entry and passes the error on to bugFound for reporting.
        error(null, "Caught Exception in " + t, e);
        handleError(e);
    }

    /**
     * Convenience method that uses the "ERROR" logger and logs all the
     * error information for all of the messages.
     */
    public static final void handleException(Throwable err) {
         handleException("ERROR", err);
    }

    /**
     * Logs at WARN rather than ERROR; a null message falls back to the class name, so a bare
     * NullPointerException is reported as "java.lang.NullPointerException", and bugFound then
     * records it and may show the bug window at WARN level.
     */
    public static final void handleException(String logger, Throwable err) {
        String  msg = err.getMessage();
        if (msg == null)
            msg = err.getClass().getName();

        StringBuilder   sb = new StringBuilder(64);
        // exceptionCount is incremented before it is printed, so the first exception is #1; the
        // same counter is shared with internHandleError and printed by writeLog.
        sb.append("Caught Exception #").append(++exceptionCount).append('\n').append(msg);

        warn(logger, sb.toString(), err);
        bugFound(logger, WARN, msg, err);
    }

    /**
     * Convenience method that uses the "ERROR" logger and logs all the
     * error information for all of the messages.
     */
    public static final void handleError(Throwable err) {
        handleError("ERROR", err);
    }


    /**
     * ERROR variant; the message is logged without the throwable attached, unlike the FATAL
     * variant below.
     */
    public static final void handleError(String logger, Throwable err) {
        internHandleError(logger, err, ERROR);
    }

    public static final void handleFatalError(String logger, Throwable err) {
        internHandleError(logger, err, FATAL);
    }

    /**
     * Builds a short readable message from the throwable, logs it as ERROR or FATAL, and hands it
     * to bugFound; any level other than FATAL is treated as ERROR here.
     */
    final static void internHandleError(String logger, Throwable err, int errorLevel) {
        String      msg = "";
        if (err != null) {
            // The package is stripped for use in the rewritten messages, so
            // "java.lang.ArrayIndexOutOfBoundsException" becomes "ArrayIndexOutOfBoundsException".
            String  errorClassName = err.getClass().getName();
            int lastIndex = errorClassName.lastIndexOf('.');
            if (lastIndex >= 0)
                errorClassName = errorClassName.substring(lastIndex + 1);

            msg = err.getMessage();
            if (msg == null) {
                msg = err.getClass().getName();
            } else if (StringUtils.isDecimalNumber(msg)) {
                if (err instanceof IndexOutOfBoundsException)
                    msg = errorClassName + ":  index = " + msg;
                else
                    msg = errorClassName + ": " + msg;
            } else if (err instanceof IndexOutOfBoundsException && msg.indexOf(">=") >= 0) {
                // Handles messages shaped like "5 >= 3": it scans left from ">=" over spaces and
                // digits to find the index text, then right over spaces and digits to find the
                // size.
                int k = msg.indexOf(">=");
                int index = k - 1;
                while (index >= 0 &&
                        (Character.isSpaceChar(msg.charAt(index)) ||
                        Character.isDigit(msg.charAt(index)))) {
                    index--;
                }
                // Only rewrites when at least one space or digit lay before ">="; for "5 >= 3", k
                // is 2, the scan stops at -1, index becomes 0 and strIndex is "5".
                if (++index < k) {
                    String strIndex = msg.substring(index, k).trim();
                    // k now points just past ">=" and the right-hand scan starts one character
                    // further, past the expected space; for "5 >= 3" it stops at length 6, giving
                    // "IndexOutOfBoundsException: index = 5, size = 3".
                    k += ">=".length();

                    index = k + 1;
                    while (index < msg.length() &&
                            (Character.isSpaceChar(msg.charAt(index)) ||
                                Character.isDigit(msg.charAt(index)))) {
                        index++;
                    }
                    // When ">=" ends the message, index starts beyond the length and only the
                    // index is reported.
                    if (index <= msg.length()) {
                        String strSize = msg.substring(k, index).trim();
                        msg = errorClassName + ": index = " + strIndex + ", size = " + strSize;
                    } else {
                        msg = errorClassName + ": index = " + strIndex;
                    }
                }
            } else if (err instanceof StringIndexOutOfBoundsException) {
                // Looking for 'String index out of range: 17'
                int k = msg.lastIndexOf(':');
                // Only a numeric text after the last colon is rewritten, so "String index out of
                // range: 17" becomes "String index out of range: index = 17"; other messages stay
                // as they are.
                if (k >= 0) {
                    String indedStr = msg.substring(k + 1).trim();
                    if (StringUtils.isDecimalNumber(indedStr)) {
                        // Found the index.
                        msg = msg.substring(0, k+1) + " index = " + indedStr;
                    }
                }
            }
        } else {
            // A null throwable is still counted, logged and passed to bugFound with this text.
            msg = "Unknown error";
        }

        // The prefix and the logging call both follow the level: FATAL logs the throwable with its
        // trace through fatal, while ERROR logs only the text through error.
        final String errorType = (errorLevel == ERROR ? "ERROR: " : "FATAL ERROR: ");
        StringBuilder   sb = new StringBuilder(64);
        sb.append("Caught Exception #").append(++exceptionCount).append("\n" + errorType).append(msg);
        if (errorLevel == FATAL) {
            fatal(logger, sb.toString(), err);
        } else {
            error(logger, sb.toString());
        }
        bugFound(logger, errorLevel, msg, err);
    }

    /**
     * Each level has overloads that default the logger name and the throwable to null; all of them
     * end in logImpl with the matching level constant.
     */
    public static final void debug(String msg) { debug(null, msg); }
    public static final void debug(String logger, String msg) { debug(logger, msg, null); }

    public static final void debug(String logger, String msg, Throwable t) {
        logImpl(logger, DEBUG, msg, t);
    }

    public static final void info(String msg) { info(null, msg); }
    public static final void info(String logger, String msg) { info(logger, msg, null); }

    public static final void info(String logger, String msg, Throwable t) {
        logImpl(logger, INFO, msg, t);
    }

    public static final void warn(String msg) { warn(null, msg); }
    public static final void warn(String logger, String msg) { warn(logger, msg, null); }

    public static final void warn(String logger, String msg, Throwable t) {
        logImpl(logger, WARN, msg, t);
    }

    public static final void error(String msg) { error(null, msg); }
    public static final void error(String logger, String msg) { error(logger, msg, null); }

    public static final void error(String logger, String msg, Throwable t) {
        logImpl(logger, ERROR, msg, t);
    }

    public static final void fatal(String msg) { fatal(null, msg); }
    public static final void fatal(String logger, String msg) { fatal(logger, msg, null); }

    public static final void fatal(String logger, String msg, Throwable t) {
        logImpl(logger, FATAL, msg, t);
    }


    /**
     * Single funnel to the implementation chosen in the static initializer; the logger name may be
     * null and is interpreted by the implementation.
     */
    private static final void logImpl(String logger, int level, String msg, Throwable t) {
        instance.log(logger, level, msg, t);
    }

    /**
     * Logs 'msg' as an error if 'obj' is <code>null</code>.
     *
     * @return <code>true</code> if 'obj' is not <code>null</code>.
     */
    public static final boolean ASSERT(String logger, Object obj, String msg) {
        // Turns the null check into the boolean form, so a null obj logs msg at ERROR under logger
        // and returns false.
        return ASSERT(logger, obj != null, msg);
    }

    /**
     * Logs 'msg' as an error if 'condition' is <code>false</code>.
     *
     * @return 'condition'.
     */
    public static final boolean ASSERT(String logger, boolean condition, String msg) {
        // Logging happens only on failure, and the condition is returned unchanged so callers can
        // branch on the result.
        if (!condition) {
            error(logger, msg);
        }
        return condition;
    }

    /**
     * Asks the implementation whether a message at this level would be written for the named
     * logger; level is one of the constants above.
     */
    public static final boolean isEnabledFor(String logger, int level) {
        return instance.isEnabled(logger, level);
    }

    /**
     * The level text must match one of the names returned by getAllLevels.
     */
    public static final void setLevelFor(String logger, String level) {
        instance.setLevel(logger, level);
    }

    public static final void setLevelFor(String logger, int level) {
        instance.setLevel(logger, level);
    }


    /**
     * Returns one of the five level constants for the named logger.
     */
    public static final int getLevelFor(String logger) {
        return instance.getLevel(logger);
    }

    public static final String[] getAllLevels() {
        return instance.getAllLevelNames();
    }

    /**
     *
     * @param level A level as specified in the static members of this class.
     * @return The String name that corresponds to the specified level, or <code>null</code>
     * if no String name has been associated with the specified level.
     */
    public static final String getLevel(int level) {
        return instance.getLevelName(level);
    }

    public static final Iterator<String> getLoggers() {
        return instance.getCurrentLoggers();
    }

    /**
     * Each call asks the implementation for a new file logger; setLogPath uses the same call for
     * the client log.
     */
    public static FileLogger createFileLogger(File f) throws IOException {
        return instance.getFileLogger(f);
    }

    public static StyledLogger createStyledLogger(StyledLog log) {
        return instance.getStyledLogger(log);
    }


    /**
     * Renders the whole profile into one string, starting with a "-" line, and logs it as a single
     * INFO message; the StringWriter starts with room for 3600 characters.
     */
    public static final void printSystemProfile() {
        StringWriter out = new StringWriter(3600);
        PrintWriter printer = new PrintWriter(out);
        printer.println('-');
        printSystemProfile(printer);
        printer.flush();
        info(null, out.toString());

        printer.close();
        // Closing a StringWriter has no effect, so the catch only satisfies the declared
        // IOException.
        try {
            out.close();
        } catch (IOException ioerr) {
            printStackTrace("Error printing system profile information.", ioerr);
        }
    }

    public static final void printSystemProfile(final PrintWriter out) {
        ProfileDetailLogger[] loggers;
        // Copies the list under its lock so the loggers run without holding it, letting other
        // threads add or remove loggers meanwhile.
        synchronized (profileDetailLoggers) {
            loggers = profileDetailLoggers.toArray(new ProfileDetailLogger[profileDetailLoggers.size()]);
        }

        // Loggers run in their sorted order, each preceded by a "-" separator line; null entries
        // are skipped.
        for (ProfileDetailLogger logger : loggers) {
            if (logger != null) {
                out.println('-');
                logger.logProfileDetails(out);
            }
        }
    }

    /**
     * Reading exceptionCount without the lock is a quick exit when nothing was ever counted; the
     * list itself is read under the CDebug class lock that bugFound also takes.
     */
    public static final void printPreviousErrors(PrintWriter out, Throwable current) {
        if (exceptionCount > 0) {
            synchronized (CDebug.class) {
                if (bugList != null && !bugList.isEmpty()) {
                    out.println("Previous Errors: ");
                    Iterator<SeenBug> itr = bugList.iterator();
                    while (itr.hasNext()) {
                        SeenBug bug = itr.next();
                        Throwable t = bug.error;
                        // The current error is left out because writeLog prints its trace
                        // separately at the end of the report.
                        if (t != current) {
                            out.println(bug);
                            t.printStackTrace(out);
                        }
                    }
                    out.println();
                }
            }
        }
    }


    /**
     * Collects every property name, including inherited defaults, and sorts them ignoring case, so
     * "Java.x" and "java.y" interleave alphabetically.
     */
    protected final static String[] getPropertyKeys(Properties properties) {
        List<String> names = new LinkedList<>();
        CUtils.addToCollection(names, properties.propertyNames());

        String[] propNames = names.toArray(new String[names.size()]);
        Arrays.sort(propNames, String.CASE_INSENSITIVE_ORDER);
        return propNames;
    }

    /**
     * Sets the Frame used as the debug window.
     */
    public static final void setDebugFrame(Frame frame) {
        // The frame whose log pane getEvents reads by reflection; null means there is no debug
        // window.
        sDebugFrame = frame;
    }

    public static Frame getDebugFrame() {
        return sDebugFrame;
    }

    /**
     * Does nothing when no debug frame has been set.
     */
    public static final void setVisible(boolean visible) {
        if (getDebugFrame() != null)
            getDebugFrame().setVisible(visible);
    }

    public static final boolean isVisible() {
        return (getDebugFrame() != null && getDebugFrame().isVisible());
    }

    /**
     * Configures the current implementation.  The current implementation
     * probably will not call log statements until this method is invoked.
     */
    public static final void configure(String filename) throws IOException {

        // Registers the six standard profile loggers; their getOrder values (0, 10, 20, 30, 60 and
        // 700) decide the printed order, not the order of these calls.
        addProfileDetailLogger(new SystemPropertiesLogger());
        addProfileDetailLogger(new DynamicDetailsLogger());
        addProfileDetailLogger(new MiscDetailsLogger());
        addProfileDetailLogger(new JVMVersionLogger());
        addProfileDetailLogger(new MemoryLogger());
        addProfileDetailLogger(new ThreadLogger());

        // The finally block runs whether or not reading the configuration throws, so the reporter
        // class is loaded and the implementation recorded before an IOException reaches the
        // caller.
        try {
            // do configuration
            instance.readConfiguration(filename);
        } finally {
            try {
                // Constructing a BugSubmitter loads the class and runs its static lookup of the
                // reporting method now, so a failure there is logged here; the object itself is
                // discarded without being run.
                new BugSubmitter(null, null);
            } catch (Throwable t) {
                error(null, "Cannot use bug-reporting GUI: " + t, t);
            }

            // Records the implementation class among the profile details shown in every report.
            addProfileDetail("Logging performed by: " + String.valueOf(instance.getClass()));
        }
    }

    /**
     * Uses the default prefs directory.
     *
     * @return full path to the preferred logging directory.
     */
    public static String getLogDirectoryFromPrefs() {

        String result;
        // Reads the stored directory from the "com/dalteren" node under the user root.
        final Preferences prefs = Preferences.userRoot().node(PREFERENCES_PATH);
        result = prefs.get(LOG_DIRECTORY_KEY, null);
        // A stored path is kept only if it is an existing, writable directory; otherwise the
        // default below is built. A stored empty string is neither checked nor replaced and is
        // returned as it is.
        if (result != null && !result.isEmpty()) {
            // ensure we can write to specified log dir
            File f = new File(result);
            if (!f.exists() || !f.isDirectory() || !f.canWrite()) {
                result = null;
            }
        }

        // The default is the settings directory, except on macOS where the
        // java.util.prefs.userRoot system property is preferred when set; "Logs" is appended after
        // a "/" when the path lacks a trailing separator, so "/home/u/.app" gives
        // "/home/u/.app/Logs".
        if (result == null) {
            final boolean mac = CUtils.isMac;
            final String defaultDir = AppInfo.getSettingsDirectory();
            result = (mac ? System.getProperty("java.util.prefs.userRoot", defaultDir) : defaultDir);

            if (result != null) {
                if (!result.endsWith(File.separator)) {
                    result += "/";
                }

                result += "Logs";
                prefs.get(LOG_DIRECTORY_KEY, result);
            }
        }

        return result;
    }

    /**
     * Stores the path for later calls to getLogDirectoryFromPrefs, which still rejects it unless
     * it is a writable directory; a null path is not stored.
     */
    public static void putLogDirectoryToPrefs(String path) {
        final Preferences prefs = Preferences.userRoot().node(PREFERENCES_PATH);

        if (prefs != null && path != null) {
            prefs.put(LOG_DIRECTORY_KEY, path);
        }
    }

    /**
     * Determines if the log messages are being logged to disk or not.
     *
     * @return {@code true} if logging to disk, {@code false} otherwise.
     */
    public static final boolean isLoggingToDisk() {
        // True exactly when a default file logger is active, since getLogPath returns null
        // otherwise.
        return instance.getLogPath() != null;
    }

    /**
     * Used to set whether we are logging to disk or not.
     *
     * @param enable if {@code true}, log to the log file directory,
     * otherwise pass a {@code null} path to the implementation.
     */
    public static final void setLoggingToDisk(boolean enable) {
        // Enabling resolves the directory through getLogFileDirectory; disabling passes null,
        // which stops the current file logger in setLogPath.
        String path;

        if (enable) {
            // full path to the location where the log file should be kept
            path = getLogFileDirectory();
        } else {
            path = null;
        }

        setLoggingToDisk(path);
    }

    public static final void setLoggingToDisk(String path) {
        instance.setLogPath(path);
    }

    /**
     * Determines where log files should be placed.
     *
     * @return where the log file should be kept, or {@code null} if there was
     * none.
     */
    public static final String getLogFileDirectory() {
        // A usable preference path is returned without appending "Logs"; only the default path
        // receives the "Logs" subdirectory.
        String prefsPath = getLogDirectoryFromPrefs();

        String path;
        final boolean appendLogs;

        // A null or empty result from the preferences falls back to the same default rule, so both
        // methods agree on a path such as ".../Logs" when nothing valid is stored.
        if ((prefsPath == null) || (prefsPath.isEmpty())) {
            // no log dir pref - use the default (old behavior)
            final boolean mac = CUtils.isMac;
            final String defaultDir = AppInfo.getSettingsDirectory();
            path = (mac ? System.getProperty("java.util.prefs.userRoot", defaultDir)
                    : defaultDir);

            appendLogs = true;
        } else {
            path = prefsPath;
            appendLogs = false;
        }

        if ((path != null) && appendLogs) {
            // add a "Logs" subdir if older style
            path = path.endsWith(File.separator) ? path : (path + "/");
            path += "Logs";
        }

        return path;
    }

    /**
     * Absolute path of the current client log file, not its directory, or null when not logging to
     * disk.
     */
    public static final String getLogFilePath() {
        return instance.getLogPath();
    }

    /**
     * Lets the logger clean itself up and removes all log creation listeners.
     */
    public static final void shutdown() {
        // Flush out the logging system and close it
        instance.close();

        // Listeners are removed only after the implementation has closed.
        listeners.clear();
    }


    /** Displays the full StackTrace, including 'message'. */
    public static final void printStackTrace(Throwable t) {
        // A null throwable prints an empty message line and no trace.
        printStackTrace(t != null ? t.getMessage() : "", t);
    }

    /** Displays the full StackTrace, including 'message'. */
    public static final void printStackTrace(String message, Throwable t) {
        printStackTrace(message, t, System.err);
    }

    /** Displays the full StackTrace, including 'message'. */
    public static final void printStackTrace(Throwable t, PrintStream s) {
        printStackTrace(t != null ? t.getMessage() : "", t, s);
    }

    /** Displays the full StackTrace, including 'message'. */
    public static final void printStackTrace(String message, Throwable t, PrintStream s) {
        // The message line is written first, stamped by out with the date and application name,
        // then the trace follows on the same stream.
        out(message, s);
        if (t != null)
            t.printStackTrace(s);
    }

    /** Displays the full StackTrace, including 'message'. */
    public static final void printStackTrace(String message, Throwable t, PrintWriter s) {
        out(message, s);
        if (t != null)
            t.printStackTrace(s);
    }


    /** Displays the message in System.out... */
    public static final void out(Object message) { out(String.valueOf(message)); }

    /** Displays the message in the given stream. */
    public static final void out(Object message, PrintStream s) { out(String.valueOf(message), s); }

    /** Displays the message in System.out... */
    public static final void out(String message) { out(message, System.out); }


    /** Displays the message in the given stream. */
    public static final void out(String message, PrintStream s) {
        // Each line has the form "<date>  <app name>: <message>"; a null message prints only the
        // date and the application name.
        s.print(new Date());
        s.print("  ");
        s.print(AppInfo.getAppName());
        if (message != null) {
            s.print(": ");
            s.print(message);
        }
        s.println();
    }


    /** Displays the message in the given writer. */
    public static final void out(String message, PrintWriter s) {
        s.print(new Date());
        s.print("  ");
        s.print(AppInfo.getAppName());
        if (message != null) {
            s.print(": ");
            s.print(message);
        }
        s.println();
    }


    /**
     * Capable of beeping, displaying a window, or performing any other operations
     * that are appropriate under the current Look and Feel.
     */
    public static final void provideErrorFeedback(final Component c) {
        // Lets the current look and feel give its error feedback, then moves focus to the
        // component only if it can take focus and does not already have it; a null component gets
        // just the feedback.
        UIManager.getLookAndFeel().provideErrorFeedback(c);
        if (c != null && !c.isFocusOwner() && c.isFocusable()) {
            c.requestFocusInWindow();
        }
    }


    /**
     * Shows an error dialog now: the status line, the reason below it, the title, and the
     * JOptionPane message type.
     */
    public static final void showErrorDialog(String status, String reason, String title, int type) {
        showErrorDialog((Component) null, status, reason, title, type);
    }

    public static final void showErrorDialog(Component parent, String status, String reason, String title, int type) {
        OptionDialogFactory.showMessageDialog(parent, status, reason, title, type);
    }

    /** The dialog goes over the map's window. */
    public static final void showErrorDialog(com.dalteren.intermapper.Map map, String status, String reason, String title, int type) {
        // Uses the map's window as the dialog's parent; a null map gives no parent.
        showErrorDialog((map != null) ? map.getWindowAncestor() : null, status, reason, title, type);
    }

    /** Like showErrorDialog, but queued to show on the event thread later. */
    public static final void showErrorDialogLater(String status, String reason, String title, int type) {
        showErrorDialogLater((Component) null, status, reason, title, type);
    }

    public static final void showErrorDialogLater(Component parent, String status, String reason, String title, int type) {
        OptionDialogFactory.showMessageDialogLater(parent, status, reason, title, type);
    }

    /**
     * Closes the debug system: the logging implementation, its log files, and the listeners.
     */
    public static final void closeAll() {
        // Same as shutdown.
        shutdown();
    }


    /**
     * Writes the events of the debug window, followed by 'errorMessage',
     * to 'writer'.
     */
    public static final void writeClientLog(Writer writer, String errorMessage) {
        // The debug window's text is written first, or a placeholder line when there is no debug
        // frame or no text; a null or empty errorMessage adds nothing after it.
        try {
            String events;
            events = getEvents();
            if (events != null) {
                writer.write(events);
            } else {
                writer.write("No events in log.\r\n");
            }
            if (errorMessage != null && !errorMessage.isEmpty()) {
                writer.write(errorMessage);
            }
        } catch (IOException e) {
            // Write failures are logged at WARN and not rethrown; the writer is left open for the
            // caller.
            warn(null, "Cannot write Client Debug Log: " + e);
        }
    }

    /**
     * A big report containing the message, enviromental details,
     * exceptions seen so far, the client log and the stack trace
     * (if one exists).
     *
     * @param error The Exception that triggered this writeLog() action.
     * May be <code>null</code>.
     */
    public static final void writeLog(String errorMsg, Throwable error, Writer writer) {
        // Includes the debug window's events by default.
        writeLog(errorMsg, error, writer, true);
    }


    /**
     * A big report containing the message, enviromental details,
     * exceptions seen so far, the client log and the stack trace
     * (if one exists).
     *
     * @param error The Exception that triggered this writeLog() action.
     * May be <code>null</code>.
     * @param includeClientLog <code>true</code> if the contents of the
     * Filtered Client Log should be included (if the GUI is present).
     */
    public static final void writeLog(String errorMsg, Throwable error, Writer writer,
            boolean includeClientLog) {

        // Events are fetched before anything is written; a failure inside getEvents comes back as
        // text that is included in the report.
        String events;
        if (includeClientLog) {
            events = getEvents();
        } else {
            events = null;
        }


        // Closing this PrintWriter at the end also closes the BufferedWriter and the caller's
        // writer, so the writer cannot be reused after this call.
        final PrintWriter out = new PrintWriter(new BufferedWriter(writer));

        out.println("----------------------------------------------------------------------------------");
        out.println(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date()));

        // Profile sections come first, followed by the thread name, uptime, exception count,
        // earlier errors, the message, the debug events and the trace.
        printSystemProfile(out);

        // generate the error log
        out.println();
        out.println();
        out.println("In Thread " + Thread.currentThread().getName());
        // Uptime is measured from CGenericApp.START_TIME.
        final long uptime = System.currentTimeMillis() -
                CGenericApp.START_TIME;
        out.println("Running for " + uptime + "ms");

        long temp = uptime;
        // Breaks the uptime into days, hours, minutes and whole seconds, dropping leftover
        // milliseconds; 90,061,001 ms gives 1 day, 1 hour, 1 minute and 1 second with 1 ms
        // discarded.
        final long days = temp / (24 * 60 * 60 * 1000);
        temp %= (24 * 60 * 60 * 1000);
        final long hours = temp / (60 * 60 * 1000);
        temp %= (60 * 60 * 1000);
        final long minutes = temp / (60 * 1000);
        temp %= (60 * 1000);
        final long seconds = temp / 1000;
        temp %= 1000;

        final String uptimeStr = MessageFormat.format("  {0,number,integer} days, " +
                "{1,number,integer} hours, " +
                "{2,number,integer} minutes, " +
                "{3,number,integer} seconds",
                days, hours, minutes, seconds);
        out.println(uptimeStr);

        out.println();
        out.print(exceptionCount);
        out.println(" exception(s) caught.");
        out.println();

        // Earlier errors are listed without the current one, whose trace follows at the end.
        printPreviousErrors(out, error);

        out.println("Error Message: ");
        out.println(errorMsg);
        out.println();
        if (events != null && events.length() > 0) {
            out.println("Preceding events in debug window:");
            out.print(events);
            out.println();
        }

        // Without a throwable the report ends with "No cause specified." instead of a trace.
        if (error != null) {
            out.println("Stack Trace: ");
            error.printStackTrace(out);
        } else {
            out.println("No cause specified.");
        }

        out.flush();
        out.close();
    }


    /**
     * Submits a bug report to the given URL.
     *
     * @param file A file to be sent along with the submission.
     * @return <code>true</code> if the bug is successfully submitted.
     */
    public static final boolean submitBug(URL form_url, String name, String email, String phone,
            String subject, String steps_to_reproduce, String crash_report, File file,
            boolean allowContinue) {

        // Wraps the single file in a one-element array; a null file sends no attachment, and no
        // extra text or exports are passed.
        return submitBug(form_url, name, email, phone, subject, steps_to_reproduce, crash_report,
                null, (file != null ? new File[] { file } : null), null, allowContinue);
    }

    /**
     * Submits a bug report to the given URL.
     *
     * @param files The array of files that will be returned at <code>file_0,
     * file_1, ...</code> in the POST request.  If you only want to pass a supplied
     * set of raw text to the server, then pass <code>null</code> for this parameter.
     *
     * @return <code>true</code> if the bug is successfully submitted.
     */
    public static final boolean submitBug(URL initial_url, String name, String email, String phone,
            String subject, String steps_to_reproduce, final String crash_report, final String[] otherText,
            File[] files, Map<String, OutputStream> exports, boolean allowContinue) {

        // Flow: pick a local file or an HTTP POST as destination, write each form field and
        // attachment as a multipart part, read and show the response, and on IOException ask for
        // an alternate destination and retry with it.
        boolean success;
        URL form_url = initial_url;
        try {
            // generate the boundary
            final Random rng = new Random();
            // Builds a boundary of 16 letters, each chosen from 'A' to 'Z'.
            int len = 16;
            final StringBuilder boundary = new StringBuilder(len);
            for (int i=0;  i < len;  i++) {
                final int ch = rng.nextInt(26);
                boundary.append((char)(ch + 'A'));
            }

            String MIMEboundary = new String(boundary);

            final OutputStream out;
            URLConnection conn = null;
            HttpURLConnection http = null;

            // A file: URL receives the whole multipart body in that local file, overwriting it,
            // instead of contacting a server; a URL that is not a valid URI falls back to its
            // unescaped path.
            if ("file".equalsIgnoreCase(form_url.getProtocol())) {
                File f;
                try {
                    f = new File(form_url.toURI());
                } catch (URISyntaxException uriErr) {
                    f = new File(CUtils.unescapeURL(form_url.getFile()));
                }

                out = new FileOutputStream(f, false);

            } else {
                // Redirects are resolved by separate requests first, so the POST is sent straight
                // to the final location with automatic redirects off.
                form_url = followRedirects(form_url);


                // contact the web server
                conn = form_url.openConnection();
                // Only HTTP connections get the POST method; other URL connections just have
                // output enabled.
                if (conn instanceof HttpURLConnection) {
                    http = (HttpURLConnection)conn;
                    http.setInstanceFollowRedirects(false);
                    http.setRequestMethod("POST");
                }

                conn.setAllowUserInteraction(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // Accept-Language is built as language-country, such as "en-US"; a locale without
                // a country gives "en-".
                final Locale defaultLocale = Locale.getDefault();
                final String lang = defaultLocale.getLanguage() + '-' + defaultLocale.getCountry();
                conn.setRequestProperty("Accept-Language", lang);
                // The header carries the bare boundary; delimiters in the body carry "--" in front
                // of it, added further down.
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + MIMEboundary);

                conn.connect();

                out = conn.getOutputStream();
            }


            MIMEboundary = "--" + MIMEboundary;

            // Text parts go through the writer over this buffered stream while raw file bytes go
            // straight to out, so the writer must be flushed before each raw write to keep the
            // parts in order.
            final OutputStream bufOut = new BufferedOutputStream(out);
            Writer  wr;
            try {
                // The charset and encoding parts are sent only when a UTF-8 writer can be created;
                // on UnsupportedEncodingException the writer uses the platform default encoding
                // and those two parts are left out.
                wr = new OutputStreamWriter(bufOut, "UTF-8");
                wr.write(MIMEboundary);
                wr.write("\r\nContent-Disposition: form-data; name=\"charset\"\r\n\r\n");
                wr.write("utf-8");
                wr.write("\r\n");
                wr.write(MIMEboundary);
                wr.write("\r\nContent-Disposition: form-data; name=\"encoding\"\r\n\r\n");
                wr.write("8bit");
                wr.write("\r\n");

            } catch (UnsupportedEncodingException noUTF) {
                wr = new OutputStreamWriter(bufOut);
            }
            // Each field part is a delimiter, a Content-Disposition header, a blank line and the
            // value; null values are sent as empty parts, so the server always receives all six
            // named fields.
            wr.write(MIMEboundary);
            wr.write("\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n");
            if (name != null)
                wr.write(name);
            wr.write("\r\n");
            wr.write(MIMEboundary);
            wr.write("\r\nContent-Disposition: form-data; name=\"email\"\r\n\r\n");
            if (email != null)
                wr.write(email);
            wr.write("\r\n");
            wr.write(MIMEboundary);
            wr.write("\r\nContent-Disposition: form-data; name=\"phone\"\r\n\r\n");
            if (phone != null)
                wr.write(phone);
            wr.write("\r\n");
            wr.write(MIMEboundary);
            wr.write("\r\nContent-Disposition: form-data; name=\"subject\"\r\n\r\n");
            if (subject != null)
                wr.write(subject);
            wr.write("\r\n");
            wr.write(MIMEboundary);
            wr.write("\r\nContent-Disposition: form-data; name=\"steps_to_reproduce\"\r\n\r\n");
            if (steps_to_reproduce != null)
                wr.write(steps_to_reproduce);
            wr.write("\r\n");
            wr.write(MIMEboundary);
            wr.write("\r\nContent-Disposition: form-data; name=\"crash_report\"\r\n\r\n");
            // No line break follows the crash_report value here; each later part begins with
            // "\r\n" before its delimiter, which ends the previous value.
            if (crash_report != null)
                wr.write(crash_report);

            // Non-empty entries become parts named by their array position, so index 2 becomes
            // "text_2"; null or empty entries are skipped but still use up their index.
            if (otherText != null && otherText.length > 0) {
                for (int i = 0;  i < otherText.length;  i++) {
                    final String text = otherText[i];
                    if (text != null && text.length() > 0) {
                        wr.write("\r\n");
                        wr.write(MIMEboundary);
                        wr.write("\r\nContent-Disposition: form-data; name=\"text_");
                        wr.write(String.valueOf(i));
                        wr.write("\"\r\n\r\n");
                        wr.write(text);
                    }
                }
            }

            // numFiles numbers attachments file_0, file_1 and so on; it counts only files actually
            // attached and keeps counting through the exports below.
            int numFiles = 0;
            if (files != null && files.length > 0) {
                final byte[] buffer = new byte[4096];
                OutputStream uploadStream = out;
                ZipOutputStream zipOut = null;
                for (File file : files) {
                    if (file != null) {
                        // Files that are not regular readable files are logged at ERROR and
                        // skipped without using a number.
                        if (file.isFile() && file.canRead()) {
                            final boolean zip =
                                    writeMIMEAttachmentHeader(wr, MIMEboundary, numFiles++, file.getName(), file.length());

                            // Pushes the header text out of the writer and buffer before the file
                            // bytes are written directly to out.
                            wr.flush();

                            final InputStream file_input = new BufferedInputStream(new FileInputStream(file));


                            // Large text or log files, as decided by writeMIMEAttachmentHeader,
                            // are wrapped in a one-entry zip written over out; others are copied
                            // unchanged.
                            if (zip) {
                                uploadStream = zipOut = new ZipOutputStream(out);
                                zipOut.putNextEntry(new ZipEntry(file.getName()));

                            } else {
                                uploadStream = out;
                            }

                            // copy the file into the upload stream
                            int bytesIn = 0;
                            // Copies in 4096-byte blocks until read returns -1.
                            while ((bytesIn=file_input.read(buffer, 0, buffer.length)) >= 0)
                                uploadStream.write(buffer, 0, bytesIn);

                            // finish writes the zip's closing records without closing out, so
                            // later parts can still be written; zipOut is reset so the next file
                            // starts unzipped unless it also qualifies.
                            if (zipOut != null) {
                                zipOut.closeEntry();
                                zipOut.flush();
                                zipOut.finish();
                                zipOut = null;
                            }

                            file_input.close();

                            out.flush();

                        } else {
                            error(null, "Could not attach file to bug report: " + file.getName() +
                                    "\n\tisFile: " + file.isFile() +
                                    "\n\tcanRead: " + file.canRead());
                        }
                    }
                }
            }

            // Each export stream must be a PassthroughOutputStream; its drain becomes a
            // MIMEAttachmentOutputStream that writes the part header at the first byte, so an
            // export that writes nothing adds no part.
            if (exports != null && !exports.isEmpty()) {
                List<PassthroughOutputStream> exportStreams = new LinkedList<>();
                for (Map.Entry<String, OutputStream> entry : exports.entrySet()) {
                    final String filename = entry.getKey();
                    final OutputStream exportOut = entry.getValue();
                    if (exportOut instanceof PassthroughOutputStream) {
                        PassthroughOutputStream passThru = (PassthroughOutputStream)exportOut;
                        passThru.setDrain(new MIMEAttachmentOutputStream (
                                out, wr, MIMEboundary, numFiles++, filename));

                        exportStreams.add(passThru);

                    } else if (exportOut != null) {
                        error(null, "Could not attach export to bug report: " + filename +
                                "\n\tStream class: " + String.valueOf(exportOut.getClass()));
                    }

                    out.flush();
                }

                // make sure all the streams are closed before we write the last part of the MIME message
                for (PassthroughOutputStream passthru : exportStreams) {
                    // Blocks on each export in turn, so the submission waits here for every export
                    // to close.
                    passthru.blockUntilClosed();
                }
            }

            // write metadata x name
            wr.write("\r\n");
            wr.write(MIMEboundary);
            wr.write("\r\nContent-Disposition: form-data; name=\"x\"\r\n\r\n");
            wr.write("Submitted by ");
            wr.write(AppInfo.getAppName());

            // write an end boundary, and flush & close
            wr.write("\r\n--");
            wr.write(MIMEboundary);
            wr.write("\r\n\r\n");
            wr.flush();
            wr.close();
            out.close();

            Reader reader;

            final StringBuilder message = new StringBuilder(400);
            String contentType = "text/html";
            // For a file: destination the confirmation is built locally as plain text naming the
            // file's path; for a connection the whole response body is read and shown as HTML.
            if ("file".equalsIgnoreCase(form_url.getProtocol())) {
                contentType = "text/plain";
                message.append(
                        MessageFormat.format(GUIResources.getText("label", "The information was successfully written to\n{0}"),
                        form_url.getPath()));

            } else if (conn != null) {
                final InputStream in = conn.getInputStream();
                reader = new InputStreamReader(new BufferedInputStream(in));

                // Reads the response in 400-character chunks; len is reused here because the
                // boundary length is no longer needed.
                final char[] buffer = new char[400];
                len = 0;
                while ((len=reader.read(buffer)) >= 0)
                    message.append(buffer, 0, len);

                reader.close();
                in.close();
            }

            // The response dialog is queued as a modal dialog, so this method returns before the
            // user answers; allowContinue decides whether the user may keep running.
            WindowManager.showModalDialogLater(new SubmitResponseDisplayer(
                    contentType, new String(message), allowContinue));

            if (http != null)
                http.disconnect();

            // success means the body was sent and a response read; the server's verdict is only
            // shown to the user, not checked.
            success = true;

        } catch (IOException e) {
            if (form_url == null) {
                error(null, "form_url is null in CDebug.submitBug!");
            } else {
                error(null, "Error while submitting bug to " + form_url.toString(), e);
            }

            // The reason shown to the user: for a file: destination the exception's message or
            // "<class> occurred."; otherwise two lines naming the URL and the support contact from
            // the imremote.support property or its default.
            String reason = e.getLocalizedMessage();


            if (form_url != null && "file".equalsIgnoreCase(form_url.getProtocol())) {
                if (reason == null) {
                    reason = GUIResources.getText("errors", "{0} occurred.");
                    reason = MessageFormat.format(reason, e.getClass().getName());
                }

            } else {
                final String supportEmail = System.getProperty("imremote.support", "support@helpdesk.example");
                final String line1 = GUIResources.getText("errors", "Could not connect to {0}.");
                final String line2 = GUIResources.getText("errors", "Please save the information to a file and send it to {0}.");
                reason = MessageFormat.format(line1, form_url) + '\n' + MessageFormat.format(line2, supportEmail);
            }

            // attempt to provide an alternative location to hold the report
            final URL url = getAlternateBugURL(reason, form_url);
            if (url != null) {
                success = submitBug(url, name, email, phone, subject, steps_to_reproduce,
                                crash_report, otherText, files, exports, allowContinue);

            } else {
                success = false;
            }
        }

        return success;
    }


    /**
     * Passes the failure text and the URL that failed to BugReporter.SaveBugDialog.
     */
    private static URL getAlternateBugURL(final String text, final URL form_url) {
        return BugReporter.SaveBugDialog.getAlternateURL1(text, form_url);
    }


    /**
     * Writes one file part's headers and returns whether its body must be zipped; the filename in
     * the header gains ".zip" in that case, and a length of -1, as used for exports, never zips.
     */
    private static boolean writeMIMEAttachmentHeader(Writer wr, String MIMEboundary, int fileNum,
            String fileName, long fileLen) throws IOException {

        wr.write("\r\n");
        wr.write(MIMEboundary);
        wr.write("\r\nContent-Disposition: form-data; name=\"file_");
        wr.write(String.valueOf(fileNum));
        wr.write("\"; filename=\"");

        boolean zip;
        // Zips when longer than 204,800 bytes and the name ends in .txt, .log or a single-digit
        // extension, ignoring case; a 300,000-byte "Client.log.1" is sent as "Client.log.1.zip", a
        // 100,000-byte one unchanged.
        if (fileLen > 200 * 1024L && fileName.matches("(?i).+\\.(?:[0-9]|txt|log)")) {
            zip = true;
            fileName = fileName + ".zip";

        } else {
            zip = false;
        }

        wr.write(fileName);
        wr.write("\"\r\n");
        // find the content type of the files.
        FileNameMap nameMap = URLConnection.getFileNameMap();
        if (nameMap != null) {
            String type = nameMap.getContentTypeFor(fileName);

            // The nameMap doesn't have a file type for most files, so we are checking for them ourselves to fix it.
            if (type == null) {
                // Fallbacks when the platform map knows no type: .bmp as image/bmp, and .log or
                // .log followed by one digit as text/plain; otherwise no Content-Type line is
                // written.
                String fileNameLC = fileName.toLowerCase();
                if (fileNameLC.endsWith(".bmp"))
                    type = "image/bmp";
                else if (fileNameLC.endsWith(".log") || fileName.matches("(?i).+\\.log(?:\\.[0-9])?"))
                    type = "text/plain";
            }

            if (type != null && type.length() > 0) {
                wr.write("Content-Type: ");
                wr.write(type);
                wr.write("\r\n");
            }
        }
        // The blank line ends the part headers; the caller writes the body next.
        wr.write("\r\n");

        return zip;
    }


    /**
     * Wraps the shared multipart output for one export and emits that export's part header lazily,
     * just before its first byte reaches the underlying stream.
     */
    private static class MIMEAttachmentOutputStream extends FilterOutputStream {
        private final Writer headerWriter;
        private final String MIMEboundary;
        private final int fileNum;
        private final String fileName;

        /**
         * Set once the header is written, so the header appears a single time however many writes
         * follow.
         */
        private boolean headerWritten = false;


        MIMEAttachmentOutputStream(OutputStream output, Writer wr, String boundary,
                int num, String name) {
            super(output);
            this.headerWriter = wr;
            this.MIMEboundary = boundary;
            this.fileNum = num;
            this.fileName = name;
        }


        public void write(int b) throws IOException {
            checkHeader();
            super.write(b);
        }


        /**
         * FilterOutputStream routes array writes through the single-byte write, so checkHeader
         * runs on every byte; the flag makes every call after the first a no-op.
         */
        public void write(byte[] b) throws IOException {
            checkHeader();
            super.write(b);
        }


        public void write(byte[] b, int off, int len) throws IOException {
            checkHeader();
            super.write(b, off, len);
        }


        /**
         * Synchronized so two threads writing the first bytes cannot both emit the header; the
         * writer is flushed so the header text precedes the raw bytes in the shared stream.
         */
        private synchronized void checkHeader() throws IOException {
            if (!headerWritten) {
                writeMIMEAttachmentHeader(headerWriter, MIMEboundary, fileNum, fileName, -1L);

                headerWriter.flush();
                headerWritten = true;
            }
        }
    }


    /**
     * Two throwables count as equal when they are the same object or have stack traces of the same
     * length with equal elements at each position; types and messages are not compared. Two nulls
     * are equal, one null is not.
     */
    public static boolean equals(Throwable err1, Throwable err2) {
        boolean equal = (err1 == err2);
        if (!equal && err1 != null && err2 != null) {
            // check the stack trace
            final Object[] stack1 = err1.getStackTrace();
            final Object[] stack2 = err2.getStackTrace();
            if (stack1.length == stack2.length) {
                // possible
                equal = true;
                for (int i=0;  equal && i < stack1.length;  i++) {
                    // check each element in the stack trace
                    equal = (stack1[i] != null ? stack1[i].equals(stack2[i])
                                    : stack2[i] == null);
                }
            }
        }

        return equal;
    }

    /** Whether a given throwable is a known environmental problem that does not
     * need a bug report.  The user may be warned about it.
     */
    public static boolean canIgnoreBug1(String logger, Throwable err) {
        // Returns true when the error matches a known environment problem and the user did not ask
        // to report it; a match may show a warning dialog first, and a few cases return true with
        // no dialog at all.
        boolean handled = false;

        String warningKey = null;
        String warningTitle = null;
        String warningMsg = null;

        // Every OutOfMemoryError is treated as known and gets the low-memory warning text.
        if (err instanceof OutOfMemoryError) {
            warningKey = "outofmemoryerror";
            warningTitle = GUIResources.getText("errors", "Low Memory");
            warningMsg = LowMemoryWarning.createWarningMessage();
            handled = true;

            warn(logger, "Warning user about OOME.", err);

        } else {

            // This block applies only to Java 6.0 before update 2; the else-if chain below is
            // tried only on other versions.
            if (CUtils.JAVA_VERSION_MAJOR == 6 && CUtils.JAVA_VERSION_MINOR == 0 &&
                    CUtils.JAVA_VERSION_UPDATE < 2) {

                if (err instanceof ArrayIndexOutOfBoundsException) {
                    // Dual Monitor bug
                    final StackTraceElement[] trace = err.getStackTrace();
                    if (trace != null && trace.length > 0) {
                        // Looks at no more than the top three frames; the DisplayChangedListener
                        // class is loaded once, at the first displayChanged frame, and a load
                        // failure leaves this check unable to match.
                        final int maxDepth = Math.min(3, trace.length);
                        StackTraceElement methodCall;
                        // check top three methods on stack for "displayChanged".
                        boolean loadedDisplayChangedListenerClass = false;
                        Class<?> displayChangedListenerClass = null;
                        Class<?> throwingClass;
                        for (int i=0;  i < maxDepth && !handled;  i++) {
                            methodCall = trace[i];
                            if ("displayChanged".equals(methodCall.getMethodName())) {
                                // now check to see which class
                                if (!loadedDisplayChangedListenerClass) {
                                    // First time through, load the DisplayChangedListener class
                                    try {
                                        displayChangedListenerClass = Class.forName("sun.awt.DisplayChangedListener");
                                        loadedDisplayChangedListenerClass = true;
                                    } catch (Throwable t) {
                                        // Could not be loaded.
                                        displayChangedListenerClass = null;
                                        loadedDisplayChangedListenerClass = true;
                                    }
                                }

                                if (displayChangedListenerClass != null) {
                                    try {
                                        // Matches only when the frame's class can be loaded and
                                        // implements sun.awt.DisplayChangedListener; loading
                                        // errors leave handled false.
                                        throwingClass = Class.forName(methodCall.getClassName());
                                        // does the throwing class implement the displayChanged
                                        handled = displayChangedListenerClass.isAssignableFrom(throwingClass);
                                    } catch (Throwable t) {
                                        // Leave handled as is.
                                    }

                                    if (handled) {
                                        addProfileDetail("Handled a displayChanged AIOOBE.");
                                    }
                                }
                            }
                        }
                    }

                } else if (err instanceof RuntimeException && CUtils.isMac) {
                    final String msg = err.getMessage();
                    if (msg != null) {
                        final String lower = msg.toLowerCase();
                        // Requires the lowered message to start with "non-java exception raised"
                        // and contain a phrase like "index (3) beyond bounds (2)" with single
                        // digits, then a frame among the top three whose class starts with
                        // apple.awt.CGraphics.
                        if (lower.startsWith("non-java exception raised") &&
                                lower.matches(".*\\bindex\\s*\\(\\d\\)\\s*beyond\\b\\s*\\bbounds\\s*\\(\\d\\).*")) {

                            final StackTraceElement[] trace = err.getStackTrace();
                            if (trace != null && trace.length > 0) {
                                final int maxDepth = Math.min(3, trace.length);
                                String className = "apple.awt.CGraphics*";  // just something to initialize
                                for (int i=0;  i < maxDepth && !handled;  i++) {
                                    final StackTraceElement methodCall = trace[i];
                                    className = methodCall.getClassName();
                                    handled =
                                            className.startsWith("apple.awt.CGraphics");
                                }

                                if (handled) {
                                    addProfileDetail("Handled a " + className + " RuntimeException.");
                                }
                            }
                        }
                    }
                }

            } else if (err instanceof ArrayIndexOutOfBoundsException) {

                // On other Java versions an ArrayIndexOutOfBoundsException whose top frame is
                // getDefaultScreenDevice is handled, and on macOS so is one whose top frame is
                // displayChanged.
                if (!handled) {
                    final StackTraceElement[] trace = err.getStackTrace();
                    if (trace != null && trace.length > 0) {
                        StackTraceElement methodCall = trace[0];
                        if ("getDefaultScreenDevice".equals(methodCall.getMethodName())) {
                            handled = true;

                            if (handled) {
                                addProfileDetail("Handled a getDefaultScreenDevice AIOOBE.");
                            }
                        }
                    }
                }

                if (!handled && CUtils.isMac) {
                    final StackTraceElement[] trace = err.getStackTrace();
                    if (trace != null && trace.length > 0) {
                        StackTraceElement methodCall = trace[0];
                        if ("displayChanged".equals(methodCall.getMethodName())) {
                            handled = true;

                            if (handled) {
                                addProfileDetail("Handled a displayChanged AIOOBE for OS X Java 6.");
                            }
                        }
                    }
                }
            }

            // All of the display-related matches above share this warning text and its suppression
            // key.
            if (handled) {
                warn(logger, "Exception suspected of being known Dual Monitor bug (15811): " + err.toString());
                warningKey = "displaychangedbug";
                warningTitle = GUIResources.getText("errors", "{0} Displays Changed");
                warningTitle = MessageFormat.format(warningTitle, AppInfo.getAppName());
                warningMsg = GUIResources.getText("errors",
                        "{0} has detected that the available displays have changed.\n" +
                        "This occurs if you add or remove a monitor while the application is running.\n" +
                        "\n" +
                        "Please quit and restart {0} or submit a bug report if you believe that the " +
                        "displays have not changed.");
                warningMsg = MessageFormat.format(warningMsg, AppInfo.getAppName());
            }

            // On Java 6.0 update 10 or later, a specific text-measuring trace reached from a mouse
            // press or drag is accepted silently, returning true without any dialog.
            if (!handled && CUtils.JAVA_VERSION_MAJOR == 6 && CUtils.JAVA_VERSION_MINOR == 0 &&
                    CUtils.JAVA_VERSION_UPDATE >= 10) {

                if (err instanceof ArrayIndexOutOfBoundsException) {
                    final StackTraceElement[] trace = err.getStackTrace();
                    // Needs at least two frames: charsWidth of sun.font.FontDesignMetrics on top
                    // and getTabbedTextOffset of javax.swing.text.Utilities directly below it.
                    if (trace != null && trace.length > 1) {
                        StackTraceElement methodCall = trace[0];
                        // first method is charsWidth of FontDesignMetrics
                        handled = "sun.font.FontDesignMetrics".equals(methodCall.getClassName()) &&
                                "charsWidth".equals(methodCall.getMethodName());

                        if (handled) {
                            // next method is getTabbedTextOffset of Utilities
                            methodCall = trace[1];
                            handled = "javax.swing.text.Utilities".equals(methodCall.getClassName()) &&
                                    "getTabbedTextOffset".equals(methodCall.getMethodName());

                            if (handled) {
                                // after this, must find DefaultCaret mouse event
                                handled = false;
                                int i = 2;
                                while (i < trace.length && !handled) {
                                    methodCall = trace[i];

                                    // The pattern accepts names such as mousePressed and
                                    // mouseDragged on DefaultCaret anywhere below the first two
                                    // frames.
                                    handled = "javax.swing.text.DefaultCaret".equals(methodCall.getClassName()) &&
                                            methodCall.getMethodName().matches("mouse[PD][a-z]+ed");

                                    i++;
                                }
                            }
                        }
                    }

                    if (handled) {
                        addProfileDetail("Handled an AIOOBE in DesignMetrics.charsWidth (73707).");
                        warn(logger, "AIOOBE in DesignMetrics.charsWidth (73707): " + err.toString());
                        return true;
                    }
                }
            }

            if (!handled) {
                // UnsatisfiedLinkError gets a warning with no key, so its dialog shows no
                // suppression checkbox and cannot be silenced.
                if (err instanceof UnsatisfiedLinkError) {
                    warn(logger, "Problem with Java installation (78964): " + err.toString());
                    warningTitle = GUIResources.getText("errors", "Java Installation Error");
                    warningMsg = GUIResources.getText("errors",
                            "There appears to be a problem with the Java installation.\n" +
                            "This may occur if a Java update is installed while the program is running.\n" +
                            "\n" +
                            "Please quit and restart {0} or submit a bug report if you believe this diagnosis is incorrect.");
                    warningMsg = MessageFormat.format(warningMsg, AppInfo.getAppName());
                    handled = true;
                }
            }

            if (!handled) {
                if (CUtils.isWindows) {
                    if (err instanceof IllegalArgumentException) {
                        final String msg = err.getMessage();
                        // A Windows IllegalArgumentException whose message starts with
                        // "noncontiguous" and later contains "mask", with a displayChanged frame
                        // anywhere in the trace, gets the remote desktop warning.
                        if (msg != null && msg.matches("(?i)noncontiguous\\b.+\\bmask\\b.*")) {
                            final StackTraceElement[] trace = err.getStackTrace();
                            if (trace != null && trace.length > 0) {
                                int i = 0;
                                while (i < trace.length && !handled) {
                                    final StackTraceElement methodCall = trace[i];
                                    handled = "displayChanged".equals(methodCall.getMethodName());

                                    i++;
                                }
                            }

                            if (handled) {
                                addProfileDetail("Handled a displayChanged IAE (52399): " + err.toString());
                                warn(logger, "Exception suspected of being known RDP Conflict bug (52399): " + err.toString());
                                warningKey = "rdpconflictbug";
                                warningTitle = GUIResources.getText("errors", "Windows Remote Desktop Conflict");
                                warningMsg = GUIResources.getText("errors",
                                        "There appears to be a conflict with Windows Remote Desktop.\n" +
                                        "This may occur if an RDP connection is made while the application is running.\n" +
                                        "\n" +
                                        "Please quit and restart {0} or submit a bug report if you believe " +
                                        "that RDP was not the cause of this error.");
                                warningMsg = MessageFormat.format(warningMsg, AppInfo.getAppName());
                            }
                        }

                    } else if (err instanceof NullPointerException) {
                        final StackTraceElement[] trace = err.getStackTrace();
                        if (trace != null && trace.length > 0) {
                            int i = 0;
                            while (i < trace.length && !handled) {
                                StackTraceElement methodCall = trace[i];
                                handled = "com.sun.java.swing.plaf.windows.XPStyle$Skin".equals(methodCall.getClassName()) &&
                                        "getWidth".equals(methodCall.getMethodName());

                                i++;
                            }
                        }

                        // This case and the theme case below return straight after resetSwingLAF,
                        // which shows its own one-time dialog instead of the warning dialog.
                        if (handled) {
                            addProfileDetail("Handled a NPE in XPStyle$Skin.getWidth (55582): " + err.toString());
                            warn(logger, "NPE in XPStyle$Skin.getWidth (55582): " + err.toString());
                            resetSwingLAF();
                            return true;
                        }

                    } else if (err instanceof InternalError) {
                        final String msg = err.getMessage();
                        // Matches an InternalError starting with "HTHEME is null", case ignored,
                        // with sun.awt.windows.ThemeReader.paintBackground anywhere in the trace.
                        if (msg != null && msg.matches("(?i)HTHEME is null.*")) {
                            final StackTraceElement[] trace = err.getStackTrace();
                            if (trace != null && trace.length > 0) {
                                int i = 0;
                                while (i < trace.length && !handled) {
                                    StackTraceElement methodCall = trace[i];
                                    handled = "sun.awt.windows.ThemeReader".equals(methodCall.getClassName()) &&
                                            "paintBackground".equals(methodCall.getMethodName());

                                    i++;
                                }
                            }

                            if (handled) {
                                addProfileDetail("Handled 'HTHEME is null' (53509, 53817): " + err.toString());
                                warn(logger, "'HTHEME is null' (53509, 53817): " + err.toString());
                                resetSwingLAF();
                                return true;
                            }
                        }

                    } else if (err instanceof IllegalStateException) {
                        final String msg = err.getMessage();
                        // The message alone decides this case; no frames are checked and no dialog
                        // is shown.
                        if (msg != null && msg.matches("(?i)Buffers have not been created.*")) {
                            handled = true;
                            addProfileDetail("Handled a 'Buffers have not been created' IllegalStateException (69905): " + err.toString());
                            warn(logger, "Exception suspected of being known video driver bug (69905): " + err.toString());
                            return true;
                        }
                    }
                }
            }

            if (!handled && err instanceof NullPointerException) {
                final String msg = err.getMessage();
                // A NullPointerException whose message contains "Failed to retrieve atom name"
                // gets a warning with its own key; that warning text is used as it is, without the
                // application name filled in.
                if (msg != null && msg.matches("(?i).*Failed to retrieve atom name.*")) {
                    handled = true;

                    if (handled) {
                        addProfileDetail("Handled a Synergy 'atom name' NPE (62332): " + err.toString());
                        warn(logger, "Known bug in Synergy: " + err.toString());
                        warningKey = "atomnamebug";
                        warningTitle = GUIResources.getText("errors", "Synergy Error");
                        warningMsg = GUIResources.getText("errors",
                                "You appear to be experiencing a bug in Synergy.\n" +
                                "This is a known bug that may be fixed in newer versions of Synergy.\n" +
                                "\n" +
                                "Please submit a bug report if you believe that " +
                                "Synergy was not the cause of this error.");
                    }
                }
            }
        }


        // The dialog is modal, so setVisible blocks until a button or the close box is used; if a
        // warning is already showing, getInstance returns it and this error is still treated as
        // handled with no second dialog.
        if (handled) {
            final BugWarningDialog warning = BugWarningDialog.getInstance(warningKey, warningTitle, warningMsg);

            if (warning != null && !warning.isShowing()) {
                warning.setVisible(true);

                // Quit ends the application with status 0; choosing to report resets handled, so
                // bugFound goes on to the bug window.
                if (warning.quitNow()) {
                    CGenericApp.exit(0);
                }

                if (warning.submitBug()) {
                    // hide it, and allow submission to continue
                    handled = false;
                }
            }
        }
        return handled;
    }


    /**
     * Runnable that opens the bug reporter for a message, throwable, optional screenshot and
     * files, falling back to the older bug window when the reporter method cannot be found or
     * fails.
     */
    protected static class BugSubmitter implements Runnable {
        private final String msg;
        private final Throwable err;
        private final File[] files;
        private final File screenshot;

        protected BugSubmitter(String m, Throwable t, File ss, File... fs) {
            msg = m;
            err = t;
            files = fs;
            screenshot = ss;
        }

        /**
         * The varargs call passes a single null File, so files becomes a one-element array holding
         * null rather than a null array.
         */
        protected BugSubmitter(String m, Throwable t) {
            this(m, t, null, (File)null);
        }


        /**
         * Resolved once when the class initializes; null when BugReporter or its static
         * logError(String, Throwable, File, File[]) cannot be found.
         */
        private static final Method displayMethod;
        static {
            Method method;
            try {
                method = Class.forName("com.dalteren.BugReporter").getMethod("logError",
                    new Class[] { String.class, Throwable.class, File.class, File[].class });

            } catch (Throwable t) {
                method = null;
            }

            displayMethod = method;

            if (displayMethod == null) {
                // try to load the old display class
                try {
                    // Refers to BugWindowDisplayer so that class is loaded for the fallback; any
                    // error from that is ignored.
                    BugWindowDisplayer.class.getName();
                } catch (Throwable ignoreError) {
                }
            }
        }


        /**
         * The reporter is used only when BugReporter.BUG_REPORT_URL is non-null; otherwise, or
         * when the reflective call throws, the old bug window is queued instead.
         */
        public void run() {
            boolean success = false;
            if (displayMethod != null) {
                try {
                    if (BugReporter.BUG_REPORT_URL != null) {
                        // logError is static, so it is invoked with a null target and the
                        // arguments in declaration order.
                        displayMethod.invoke(null, new Object[] { msg, err, screenshot, files });
                        success = true;
                    }

                } catch (Throwable t) {
                    error(null, "Could not invoke Bug Reporter.", t);
                    success = false;
                }
            }

            if (!success) {
                // try to use the old one
                error(null, "Cannot display BugReporter.  Displaying old BugWindow instead.");
                CDebug.displayOldBugWindow(msg, err);
            }
        }

        /**
         * Prints the message and trace to System.err.
         */
        public void print() {
            CDebug.printStackTrace(msg, err);
        }
    }

    protected static class BugWindowDisplayer implements Runnable {
        private final String msg;
        private final Throwable t;

        /**
         * When the old window's method cannot be found, the details are printed to System.err at
         * once, since run then does nothing.
         */
        protected BugWindowDisplayer(String message, Throwable throwable) {
            this.msg = message;
            this.t = throwable;

            if (displayMethod == null) {
                print();
            }
        }

        /**
         * Static logError(String, Throwable) of com.dalteren.BugWindow, or null when that class or
         * method cannot be found.
         */
        private static final Method displayMethod;
        static {
            Method method;
            try {
                method = Class.forName("com.dalteren.BugWindow").getMethod("logError",
                        new Class[] { String.class, Throwable.class });

            } catch (Throwable t) {
                method = null;
            }
            displayMethod = method;
        }

        /**
         * With no method nothing happens here, as the constructor already printed the details; a
         * failed call prints its own trace and then the original details.
         */
        public void run() {
            if (displayMethod != null) {
                try {
                    displayMethod.invoke(null, new Object[] { msg, t });

                } catch (Throwable err) {
                    // Don't use handleError here or it loops too.
                    CDebug.printStackTrace("Could not display old bug window.", err);
                    print();
                }
            }
        }

        public void print() {
            CDebug.printStackTrace(msg, t);
        }
    }

    /**
     * Queues the old window as a modal dialog rather than showing it immediately.
     */
    private static void displayOldBugWindow(String msg, Throwable t) {
        WindowManager.showModalDialogLater(new CDebug.BugWindowDisplayer(msg, t));
    }


    /**
     * Shows a submission result, server HTML or a plain-text confirmation, under a question to
     * continue or quit, and exits when quitting is chosen or continuing is not allowed.
     */
    private static class SubmitResponseDisplayer implements Runnable {
        private final String contentType;
        private final String message;
        private final boolean recoverable;

        protected SubmitResponseDisplayer(String cType, String msg, boolean allowContinue) {
            this.contentType = cType;
            this.message = msg;
            this.recoverable = allowContinue;
        }

        public void run() {
            final JEditorPane responsePane = new JTextPane();
            responsePane.setContentType(contentType);
            responsePane.setText(message);
            // A null background makes the pane take its parent's color.
            responsePane.setBackground(null);
            responsePane.setEditable(false);
            // An HTML response's title becomes the dialog title; plain text, or HTML without a
            // title, uses the localized default.
            Object titleObj = responsePane.getDocument().getProperty("title");
            if (titleObj == null) {
                titleObj = GUIResources.getText("title", "Bug Report Submission");
            }
            final String title = titleObj.toString();

            responsePane.addHyperlinkListener(URLHandler.getHandler());
            // A NoticeWindow is never used as the parent; the dialog then has none.
            Component c = WindowManager.getActiveWindow(null);
            if (c != null && c.getClass() == NoticeWindow.class) {
                c = null;
            }

            try {
                Component    msg = responsePane;
                int optionType;

                final String quitText = GUIResources.getText("button", "Quit");
                final String continueText = GUIResources.getText("button", "Continue");
                final Object[] options;
                final Object   defaultOption;
                final int quitOption;
                String confirmationText;
                // Button order follows the platform: on macOS Continue is option 0 and Quit option
                // 1, matching NO_OPTION, elsewhere Quit is option 0, matching YES_OPTION; Quit is
                // the default in both.
                if (recoverable) {
                    confirmationText = GUIResources.getText("errors", "Continue running {0}?");
                    confirmationText = MessageFormat.format(confirmationText, AppInfo.getAppName());

                    optionType = JOptionPane.OK_CANCEL_OPTION;
                    if (CUtils.isMac) {
                        // Mac button order
                        options = new Object[] { continueText, quitText };
                        quitOption = JOptionPane.NO_OPTION;

                    } else {
                        options = new Object[] { quitText, continueText };
                        quitOption = JOptionPane.YES_OPTION;
                    }
                    defaultOption = quitText;

                } else {
                    confirmationText = GUIResources.getText("errors", "{0} will now quit.");
                    confirmationText = MessageFormat.format(confirmationText, AppInfo.getAppName());

                    // Without recovery only a Quit button is offered.
                    optionType = JOptionPane.DEFAULT_OPTION;
                    options = new Object[] { quitText };
                    defaultOption = quitText;
                    quitOption = JOptionPane.YES_OPTION;
                }

                // The response pane sits above a row holding the confirmation question pushed to
                // the trailing side, with a 12-pixel gap between them.
                final Container pane = new Box(BoxLayout.PAGE_AXIS);
                pane.add(msg);
                pane.add(Box.createVerticalStrut(12));

                Container   row = new Box(BoxLayout.LINE_AXIS);
                row.add(Box.createHorizontalGlue());
                row.add(new JLabel(confirmationText));

                pane.add(row);
                msg = pane;

                final int option = JOptionPane.showOptionDialog(c, msg, title, optionType,
                        JOptionPane.INFORMATION_MESSAGE, null, options, defaultOption);
                // showOptionDialog returns the chosen option's index, or -1 when closed; closing a
                // recoverable dialog continues, while a non-recoverable one exits whatever the
                // result.
                if (option == quitOption || !recoverable) {
                    CGenericApp.exit(0);
                }

            } catch (HeadlessException err) {
                // log this for debugging purposes.
                warn(null, responsePane.getText());

            } finally {
                // The shared hyperlink handler is detached again whether the dialog returned or
                // threw.
                responsePane.removeHyperlinkListener(URLHandler.getHandler());
            }
        }
    }

    /**
     * Allow the application to do something if the exception hasn't already been
     * caught.
     */
    private static class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Registering in the constructor means the static initializer installs the handler just by
         * creating one; the JVM calls uncaughtException for threads that have no handler of their
         * own.
         */
        DefaultExceptionHandler() {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }


        public void uncaughtException(Thread t, Throwable e) {
            CDebug.handleUncaughtException(t, e);
        }
    }


    /**
     * Logs memory usage when a heap pool exceeds its usage threshold.
     */
    private static class LowMemoryWarning implements NotificationListener {

        /**
         * Notifications within two minutes, 120,000 ms, of the last warning are ignored, and
         * issueWarning checks the same window.
         */
        private static final long MIN_TIME_BETWEEN_WARNINGS = 120000L;  // 2 minutes
        /**
         * Updated only by WarningDisplayer when a pool is confirmed over the threshold; it starts
         * at 0, so the first notification always passes the check.
         */
        private static long lastWarningTime = 0L;


        public void handleNotification(Notification notification, Object handback) {
            // Uses <=, so a notification exactly 120,000 ms after the last warning is still
            // ignored.
            if (System.currentTimeMillis() - lastWarningTime <= MIN_TIME_BETWEEN_WARNINGS) {
                // not warning too often
                return;
            }

            final String type = notification.getType();
            // Only usage-threshold notifications are handled; collection-threshold notifications
            // from the same emitter do nothing here.
            if (type.equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)) {
                final CompositeData cd = (CompositeData)notification.getUserData();
                final MemoryNotificationInfo memInfo = MemoryNotificationInfo.from(cd);
                error(null, "Low Memory: " + type + ' ' + memInfo.getCount() + '\t' + memInfo.getPoolName());
                final MemoryUsage memUsage = memInfo.getUsage();
                error(null, memUsage.getUsed() + " / " + memUsage.getCommitted() +
                        " (" + memUsage.getMax() + " max)");

                // Rechecks against the current percentage: with a maximum of 1,000,000 bytes at 95
                // percent, used must exceed 950,000 before issueWarning is called.
                if (memUsage.getUsed() > (memUsage.getMax() * MEMORY_PERCENT_X_THRESHOLD / 100L)) {
                    warn(null, "Memory usage > " + MEMORY_PERCENT_X_THRESHOLD + "%: " + memUsage);

                    issueWarning();
                }
            }
        }


        /**
         * Composes three lines: a status line, advice to close windows or quit, and a contact line
         * using the imremote.support system property or its default.
         */
        public static String createWarningMessage() {
            final String email = System.getProperty("imremote.support", "support@helpdesk.example");
            final String status = MessageFormat.format(GUIResources.getText("errors",
                    "{0} is low on memory with usage of {1}%."),
                    MEMORY_PERCENT_X_THRESHOLD);
            final String line1 = GUIResources.getText("errors",
                    "Please close some windows or quit the application.");
            final String line2 = GUIResources.getText("errors",
                    "Contact {0} for information on how to increase the amount of available memory.");

            return MessageFormat.format(status, AppInfo.getAppName()) + '\n' +
                    line1 + '\n' +
                    MessageFormat.format(line2, email);
        }


        /**
         * Posts the pool check to the event thread; the timestamp itself is only updated when that
         * check finds a pool over the threshold.
         */
        private static void issueWarning() {
            if (System.currentTimeMillis() - lastWarningTime > MIN_TIME_BETWEEN_WARNINGS) {
                SwingUtilities.invokeLater(new WarningDisplayer());
            }
        }


        /**
         * Finds the first heap pool that reports its threshold exceeded and is above the current
         * percentage of its maximum, logs it at WARN, and starts the two-minute quiet period.
         */
        private static class WarningDisplayer implements Runnable {

            public void run() {
                List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
                MemoryPoolMXBean pool;

                MemoryPoolMXBean shallowPool = null;
                // wrap each check in try/catch so that any pool can fail without stopping the others
                final Iterator<MemoryPoolMXBean> poolItr = pools.iterator();
                MemoryUsage memUsage;
                // Stops at the first matching pool; an exception from one pool is logged at INFO
                // and the next pool is still checked.
                while (poolItr.hasNext() && shallowPool == null) {
                    pool = poolItr.next();

                    try {
                        if (pool != null && pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported() &&
                                pool.isUsageThresholdExceeded()) {

                            memUsage = pool.getUsage();
                            if (memUsage != null &&
                                    memUsage.getUsed() > (memUsage.getMax() * MEMORY_PERCENT_X_THRESHOLD / 100L)) {

                                shallowPool = pool;
                            }
                        }

                    } catch (Throwable t) {
                        info(null, "Cannot check memory pool (" + (pool != null ? pool.getName() : pool) +
                                ") due to exception.", t);
                    }
                }

                if (shallowPool != null) {
                    warn(null, "Warning user about memory usage: " + shallowPool.getName());
                    lastWarningTime = System.currentTimeMillis();
                }
            }
        }
    }


    /** Handles exceptions thrown on the event dispatch thread. */
    public static class AWTExceptionHandler {

        // Must be a public constructor.
        public AWTExceptionHandler() {
        }


        /**
         * Called from the event dispatch thread for exceptions it catches when the
         * sun.awt.exception.handler property names this class; logs the current event and active
         * window, then reports through handleError.
         */
        public void handle(Throwable e) {
            error(null, "Caught an Exception in EventDispatchThread!");
            error(null, "Current event is: " + EventQueue.getCurrentEvent());
            error(null, "Active Window is: " +
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
            CDebug.handleError(e);
        }
    }


    /**
     * Modal warning for a known environment problem, offering Report Bug, Continue and Quit and,
     * when it has a key, a checkbox to suppress that warning from then on.
     */
    protected static final class BugWarningDialog extends JDialog
            implements ActionListener {
        /**
         * One dialog at a time: getInstance reuses the instance while it is showing and dispose
         * clears it.
         */
        private static BugWarningDialog INSTANCE;

        public static BugWarningDialog getInstance(final String key, final String title, final String msg) {
            synchronized (BugWarningDialog.class) {
                // A dialog that exists but is not showing is replaced, so a hidden one's key,
                // title and text are never reused.
                if (INSTANCE == null || !INSTANCE.isShowing()) {
                    INSTANCE = new BugWarningDialog(key, title, msg);
                }

                return INSTANCE;
            }
        }

        private static void disposeInstance() {
            synchronized (BugWarningDialog.class) {
                INSTANCE = null;
            }
        }


        private final JButton cancel;
        private final JButton quit;
        private final JButton report;
        private final JCheckBox suppress;

        private final String warningKey;

        /**
         * submitBug is set by Report Bug; cancelled starts true and is cleared only by Quit, so
         * Continue and the close box both leave the application running.
         */
        private boolean submitBug;
        private boolean cancelled;


        private BugWarningDialog(final String key, final String title, final String msg) {
            super((Frame)null, title, true);
            warningKey = key;
            cancelled = true;

            cancel = new JButton(GUIResources.getText("button", "Continue"));
            quit = new JButton(GUIResources.getText("button", "Quit"));
            report = new JButton(GUIResources.getText("button", "Report Bug..."));
            suppress = new JCheckBox(GUIResources.getText("button", "Do not show this message again"), false);

            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            final Box contentPane = new Box(BoxLayout.PAGE_AXIS);

            // Lays out for the default locale's direction, such as right to left, unless
            // GUIResources says orientation is ignored.
            if (!GUIResources.ignoreComponentOrientation()) {
                contentPane.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
            }

            contentPane.setBorder(BorderFactory.createEmptyBorder(12, 18, 14, 18));
            Box row = new Box(BoxLayout.LINE_AXIS);
            LabelPane   label = new LabelPane(msg);
            row.add(label);
            row.add(Box.createHorizontalGlue());
            contentPane.add(row);
            contentPane.add(Box.createVerticalStrut(12));

            // Only keyed warnings offer suppression, since the user's choice is stored under the
            // key.
            if (warningKey != null) {
                row = new Box(BoxLayout.LINE_AXIS);
                row.add(suppress);
                row.add(Box.createHorizontalGlue());
                contentPane.add(row);
                contentPane.add(Box.createVerticalStrut(8));
            }

            row = new Box(BoxLayout.LINE_AXIS);
            row.add(report);
            Dimension   minSize = new Dimension(16, 0);
            // The filler keeps at least 16 pixels between Report Bug and the other buttons and
            // stretches to push Continue and Quit to the far side.
            row.add(new Box.Filler(minSize, minSize, new Dimension(Short.MAX_VALUE, 0)));

            row.add(cancel);
            row.add(Box.createRigidArea(new Dimension(6, 0)));
            row.add(quit);
            contentPane.add(row);
            setContentPane(contentPane);

            report.addActionListener(this);

            cancel.addActionListener(this);
            quit.addActionListener(this);

            // Giving the label a size before pack gives it a width to wrap at, about 480 pixels.
            label.setSize(480, 200);  // makes the preferred size about 480 wide
            pack();
            WindowPositioner.setLocationRelativeTo(null, this);
            setResizable(false);

            // Enter presses Quit.
            getRootPane().setDefaultButton(quit);
        }

        /**
         * Records which button was pressed, saves the checkbox state under the key for any button,
         * then hides and disposes, which frees the single-instance slot.
         */
        public void actionPerformed(ActionEvent e) {
            final Object source = e.getSource();
            if (source == report) {
                submitBug = true;
            } else if (source == quit) {
                cancelled = false;
            }

            if (warningKey != null) {
                WindowManager.setUserSuppressed(warningKey, suppress.isSelected());
            }

            setVisible(false);
            dispose();
        }

        public boolean quitNow() {
            return !cancelled;
        }

        public boolean submitBug() {
            return submitBug;
        }

        /**
         * Clears the single-instance slot first so a later getInstance builds a fresh dialog.
         */
        public void dispose() {
            disposeInstance();
            super.dispose();
        }

        /**
         * Shows the dialog unless the user has suppressed this warning.
         */
        @Override
        @Deprecated
        public void show() {
            // don't do anything if this message is suppressed.
            if (warningKey != null && WindowManager.isUserSuppressed(warningKey)) {
                // setVisible(true) ends in this show, so a suppressed warning returns at once as
                // if Continue had been pressed, without quitting or reporting.
                cancelled = true;
                submitBug = false;
            } else {
                super.show();
            }
        }
    }


    /**
     * Listeners are notified by fireLogCreationEvent; shutdown removes them all.
     */
    public static void addLogCreationListener(LogCreationListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }


    public static void removeLogCreationListener(LogCreationListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /** Warns the user once that the Windows Theme changed, and quits the
     * application if the user chooses to.
     */
    protected static void resetSwingLAF() {
        // Reads and sets the flag in one locked step, so concurrent callers show the dialog only
        // once.
        boolean warningShown;
        synchronized (CDebug.class) {
            warningShown = windowsThemeWarningShown;

            windowsThemeWarningShown = true;
        }

        if (!warningShown) {
            final String quitText = GUIResources.getText("button", "Quit");
            // Blocks until answered, with Quit listed first and preselected; a YES_OPTION result
            // exits with status 0.
            final int   option = OptionDialogFactory.getOptionNow(
                    null,
                    GUIResources.getText("errors", "The Windows Theme changed.  It is suggested that you quit and restart the application."),
                    GUIResources.getText("errors", "Changes to the Windows Theme while running may cause errors to occur."),
                    GUIResources.getText("errors", "Windows Theme Changed"),
                    -1,
                    JOptionPane.YES_NO_OPTION,
                    new String[] { quitText, GUIResources.getText("button", "Continue") },
                    quitText,
                    CGenericDialog.APPLICATION_MODAL,
                    false);
            addProfileDetail("Windows Theme Change warning displayed.");

            if (option == JOptionPane.YES_OPTION) {
                CGenericApp.exit(0);
            }
        }
    }


    /**
     * Every error is recorded before filtering, so later reports list it among earlier errors even
     * when it was ignored here.
     */
    protected static void bugFound(String logger, int level, String msg, Throwable err) {
        synchronized (CDebug.class) {
            if (bugList == null) {
                bugList = new LinkedList<>();
            }

            bugList.add(new SeenBug(err));
        }


        // Known environment problems stop here; everything else, including ones the user chose to
        // report, goes to displayBugWindow with the same level and message.
        if (!canIgnoreBug1(logger, err)) {
            displayBugWindow(logger, level, msg, err);
        }
    }


    /**
     * Creates one event only when a non-null listener exists and hands the same object to every
     * listener; null entries are removed while iterating, all under the list lock.
     */
    protected static void fireLogCreationEvent(String logName) {
        LogCreationEvent event = null;
        LogCreationListener listener;
        synchronized (listeners) {
            Iterator<LogCreationListener> itr = listeners.iterator();
            while (itr.hasNext()) {
                listener = itr.next();
                if (listener != null) {
                    if (event == null) {
                        event = new LogCreationEvent(instance, logName);
                    }
                    listener.logCreated(event);

                } else {
                    // remove null listeners
                    itr.remove();
                }
            }
        }
    }


    /**
     * Appends a line that DynamicDetailsLogger prints in every later report; nothing here removes
     * details.
     */
    public static void addProfileDetail(final String detail) {
        synchronized (profileDetails) {
            profileDetails.add(detail);
        }
    }

    /**
     * Inserts at the binary-search position to keep the list sorted; a logger comparing equal to
     * one present is not added. With orders 0, 10 and 20, a logger of order 15 gets -3 from the
     * search and is inserted at index 2.
     */
    public static void addProfileDetailLogger(final ProfileDetailLogger logger) {
        synchronized (profileDetailLoggers) {
            int index = Collections.binarySearch(profileDetailLoggers,
                    logger, ProfileDetailLoggerComparator.getInstance());
            if (index < 0) {
                // add at the right position
                index = -(index + 1);
                profileDetailLoggers.add(index, logger);
            }
        }
    }

    /**
     * Removal uses equals rather than the comparator.
     */
    public static void removeProfileDetailLogger(final ProfileDetailLogger logger) {
        synchronized (profileDetailLoggers) {
            profileDetailLoggers.remove(logger);
        }
    }


    /**
     * Pairs an error with the time it was recorded; toString gives that date and the error's
     * message.
     */
    protected static class SeenBug {
        private final Throwable error;
        private final long timestamp;

        SeenBug(Throwable t) {
            this.error = t;
            this.timestamp = System.currentTimeMillis();
        }

        public String toString() { return new Date(timestamp) + ": " + error.getMessage(); }
    }


    /**
     * Writes one message at the given level, with an optional throwable, through the named logger;
     * most callers in this class pass null as the logger name.
     */
    public abstract void log(String logger, int level, String msg, Throwable t);


    public abstract boolean isEnabled(String logger, int level);


    /**
     * configure calls this with the filename it received.
     */
    public abstract void readConfiguration(String filename) throws IOException;

    /**
     * Sets the logging level for the specified logger by level name.
     *
     * @param level A String that matches one of the Strings returned from
     * <code>getAllLevels()</code>.
     */
    public abstract void setLevel(String logger, String level);


    /**
     * Same as the text form, using the level constants.
     */
    public abstract void setLevel(String logger, int level);

    /**
     * Gets the current logging level for the specified logger.
     *
     * @param logger The name of the logger within the logging implementation to
     * get the level of.
     *
     * @return One of the values defined in this class: FATAL, ERROR, WARN,
     * INFO, or DEBUG.
     */
    public abstract int getLevel(String logger);


    /** Gets an array containing all of the possible levels. */
    public abstract String[] getAllLevelNames();


    /**
     *
     * @param level A level as specified in the static members of this class.
     * @return The String name that corresponds to the specified level, or <code>null</code>
     * if no String name has been associated with the specified level.
     */
    public abstract String getLevelName(int level);


    /**
     * Names of the loggers the implementation currently knows about.
     */
    public abstract Iterator<String> getCurrentLoggers();


    /**
     * Returns a Logger that writes to the given file.
     *
     * @param f The file to log to.
     * @return A Logger capable of writing Output to the file.
     */
    public abstract FileLogger getFileLogger(File f) throws IOException;

    /**
     * Returns a logger that writes styled output to the given log.
     */
    public abstract StyledLogger getStyledLogger(StyledLog log);


    /** Cleans up all references which the logging implemenation manages. */
    public abstract void close();


    /**
     * Replaces the client log file when the requested path differs from the current one; a path
     * naming the current file, or the directory holding its Client.log, counts as unchanged and
     * nothing happens.
     */
    protected void setLogPath(String path) {
        String oldPath = getLogPath();
        // oldPath is the absolute path of the current log file, while path is usually a directory,
        // so a directory is compared by the log file it would hold.
        if ((oldPath == null) || !(oldPath.equals(path) || (path != null && oldPath.equals(new File(path, CLIENT_LOG_FILE).getAbsolutePath())))) {
            // disable the old path
            final FileLogger oldFileLogger = this.defaultFileLogger;
            // The field is cleared before the new logger is made, so getLogPath returns null
            // during the switch; the old logger object is kept in oldFileLogger to be stopped
            // afterwards.
            if (defaultFileLogger != null) {
                defaultFileLogger = null;
            }

            // A null path only stops the old logger, leaving logging to disk off.
            if (path != null) {
                File logFile = null;
                File logDirectory = new File(path);
                // A writable existing file is used directly as the log file; an unwritable one is
                // replaced by its parent directory.
                if (logDirectory.isFile()) {
                    if (logDirectory.canWrite()) {
                        // allow user to specify file instead of directory
                        logFile = logDirectory;

                    } else {
                        // use this file's parent directory
                        logDirectory = logDirectory.getParentFile();
                    }
                }

                if (logFile == null) {
                    // A missing directory is created with all its parents; if that fails or the
                    // directory is not writable, a warning is logged and no new logger is started.
                    if (!logDirectory.isDirectory() && !logDirectory.mkdirs()) {
                        warn(null, "Could not store Client Debug Log in " + logDirectory + "\nIs not a directory.");

                    } else if (logDirectory.canWrite()) {
                        logFile = new File(logDirectory, CLIENT_LOG_FILE);

                    } else {
                        warn(null, "Could not store Client Debug Log in " + logDirectory + "\nDirectory is not writable.");
                    }
                }

                if (logFile != null) {
                    try {
                        // A failure to create or start the new logger is logged at WARN, and the
                        // old logger is still stopped below.
                        defaultFileLogger = getFileLogger(logFile);
                        defaultFileLogger.start();

                        info(null, new Date() + ": Starting log file " + logFile);
                    } catch (IOException e) {
                        warn(null, "Could not store Client Debug Log at " + logFile, e);

                    }
                }
            }

            // stop the old one after starting the new one
            if (oldFileLogger != null) {
                // The stop is logged before stopping, and happens only after the new file is
                // running.
                info(null, new Date() + ": Stopping log file " + oldFileLogger.getFile());
                oldFileLogger.stop();
            }
        }
    }


    /**
     * Absolute path of the current log file, or null when no file logger is set.
     */
    protected String getLogPath() {
        final String logPath;
        if (this.defaultFileLogger != null) {
            final File logFile = this.defaultFileLogger.getFile();
            logPath = logFile.getAbsolutePath();
        } else {
            logPath = null;
        }

        return logPath;
    }


    /**
     * Returns the debug frame's log text through getLogPane and getText called by reflection; null
     * when there is no debug frame, the frame is another type, or its pane is null.
     */
    private static String getEvents() {
        // the debug frame is accessed by reflection, since CDebugFrame is not referenced here
        Object logPane;
        String events = null;
        final Frame f;
        if ((f = getDebugFrame()) != null) {
            try {
                Class<?> cDebugFrameClass = Class.forName("com.dalteren.gui.swing.CDebugFrame");
                if (cDebugFrameClass != null && cDebugFrameClass.isInstance(f)) {
                    // if the methods used here are changed, this will break at runtime
                    logPane = cDebugFrameClass.getMethod("getLogPane", (Class[])null).invoke(f, (Object[])null);

                    if (logPane != null) {
                        events = (String)logPane.getClass().getMethod("getText", (Class[])null).invoke(
                                logPane, (Object[])null);
                    }
                }

            } catch (Throwable t) {
                // Any reflection failure becomes report text holding the failure and its trace,
                // and is also printed to System.err.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                pw.print("Unable to get Client Log events: "); pw.println(t);
                t.printStackTrace(pw);
                pw.flush();
                pw.close();
                events = sw.toString();
                printStackTrace(t);
            }
        }

        if (events != null) {
            // Converts line breaks to the platform separator, so with "\r\n" the text "a\nb"
            // becomes "a\r\nb".
            final String lineSeparator = System.getProperty("line.separator", "\n");
            if (!"\n".equals(lineSeparator)) {
                // replace each \n in the logged events with the platform line separator
                int len = events.length();
                StringBuilder   buff = new StringBuilder(len + 100);
                buff.append(events);
                char ch;
                int i = 0;
                int j = 0;
                while (i < len) {
                    ch = events.charAt(i);
                    if (ch == '\n') {
                        // replace this character with 'lineSeparator'
                        buff.replace(j++, j, lineSeparator);
                    }

                    i++;
                    // i walks the original text and j the builder; replace(j++, j, sep) swaps the
                    // '\n' at j, and with this increment j moves past both characters of "\r\n",
                    // so for "a\nb" j goes from 1 to 3, the position of 'b'.
                    j++;
                }

                events = buff.toString();
                buff.setLength(0);
                buff = null;
            }
        }

        return events;
    }



    /**
     * Short form with no screenshot and no extra files.
     */
    public static final void displayBugWindow(String logger, int level, String msg, Throwable t) {
        displayBugWindow(logger, level, msg, t, (File[])null);
    }


    public static final void displayBugWindow(String logger, int level, String msg, Throwable t, File... f) {
        displayBugWindow(logger, level, msg, t, null, f);
    }

    /** Show a window allowing the user to submit a screenshot as a bug. */
    public static final void submitScreenShot(final String msg, final File screenshot) {
        // Queues the bug reporter on the event thread with no throwable and no files, so the user
        // describes the problem around the screenshot.
        SwingUtilities.invokeLater(new BugSubmitter(msg, null, screenshot, (File[])null));
    }

    /**
     * Formats each frame on its own indented line and returns the text; ptRet.x receives the index
     * of the first frame with a line number, or -1 when none has one, and ptRet.y is only reset to
     * -1.
     */
    private static String formatStackTraceMessage(StackTraceElement[] elements, Point ptRet) {
         // A line break followed by eight spaces, 10 characters in all.
         final String ERR_MSG_INDENT = "\r\n        ";
         if ( ptRet != null ) {
             ptRet.x = -1;
             ptRet.y = -1;
         }

         if (elements != null && elements.length > 0) {

             String extraHintMsg = "";
             StringBuilder   builder = new StringBuilder();
             for (int i=0;  i < elements.length;  i++) {
                 int lineNumber = elements[i].getLineNumber();
                 // Frames with line numbers print as "class.method(): line N" and may pick up a
                 // hint; a later frame's hint replaces an earlier one, and each hint used is
                 // cleared so it appears once.
                 if (lineNumber >= 0) {
                     if ( ptRet != null && ptRet.x < 0 ) {
                         ptRet.x = i;
                     }

                     builder.append(ERR_MSG_INDENT + elements[i].getClassName() + '.' +
                                elements[i].getMethodName() + "(): " +
                                "line " + lineNumber);
                     // See if we have an extra err message for this(class, method)
                     String hintMessage = CDebug.getDebugHintMessage(elements[i].getClassName(), elements[i].getMethodName());
                     if ( hintMessage != null && ! hintMessage.isEmpty() ) {
                         extraHintMsg = hintMessage;

                         // Reset the hintMessage for  this(class, method)
                         clearDebugHintMessage(elements[i].getClassName(), elements[i].getMethodName());
                     }
                 } else {
                      // Frames without line numbers are listed, with no line, while no numbered
                      // frame has been seen yet or when the class name starts with "sun.".
                      if ( ( ptRet != null && ptRet.x < 0  )
                          || !elements[i].getClassName().startsWith("java.")
                          && !elements[i].getClassName().startsWith("javax.")
                          && elements[i].getClassName().startsWith("sun.")) {

                         builder.append(ERR_MSG_INDENT + elements[i].getClassName() + '.' +
                                            elements[i].getMethodName() + "()");
                     }
                 }
             }

             // See if we have an extra error message
             if ( ! extraHintMsg.isEmpty() ) {
                 // The hint is re-indented with an indent of 9, the indent string's length minus
                 // one, and appended once in brackets after all frames.
                 extraHintMsg = StringUtils.setUniformLineIndent(extraHintMsg, ERR_MSG_INDENT.length()-1, "\r\n", ' ' );
                 builder.append("\n" + ERR_MSG_INDENT + "[Addtional info: " + extraHintMsg + ERR_MSG_INDENT + "]");
             }

             return builder.toString();
         }

         // Empty when there are no frames.
         return "";
    }
    /**
     * Writes the error details to a file in the log file directory and shows
     * a message to the user.  If <code>t</code> is <code>null</code>,
     * <code>msg</code> is <code>null</code> or empty and no files are given,
     * then this method displays a UI allowing the user to enter a bug report.
     */
    public static final void displayBugWindow(String logger, int level, String msg, Throwable t, File screenshot, File... files) {

        // A null array, as passed on by the five-argument form, becomes an empty one.
        if ( files == null ) {
            files = new File[0];
        }

        // get the connection-backtrace file(s)
        final LinkedList<File> backtraces = new LinkedList<>();
        // Every connection from the factory, and recursively its child connections, writes its
        // backtrace to a temporary file before either branch below runs.
        for (IMConnection conn : IMConnectionFactory.getAllConnections()) {
            logAllBackTraces(conn, backtraces);
        }

        // the given files first, followed by the backtrace files
        final int fileCount = (files != null && files.length > 0 ? files.length : 0);
        final File[] attachments = new File[fileCount + backtraces.size()];
        if (attachments.length > 0 && fileCount > 0) {
            System.arraycopy(files, 0, attachments, 0, files.length);
        }
        for (int i = fileCount;  backtraces.size() > 0;  i++) {
            attachments[i] = backtraces.removeFirst();
        }


        // Any throwable, non-empty message or given file selects the automatic path: write a
        // report file and show a message; only an empty call opens the interactive reporter.
        if (t != null || (msg != null && !msg.isEmpty()) || fileCount > 0) {

            // The dialog shows the caller's message; the screenshot note and stack frames go only
            // into the report file.
            final String savedOriginalMsg = msg;
            String firstPlace = "";
            Object registerObj = null;

            if ( screenshot != null ) {
                msg += "\n(Screenshot is at " + screenshot.getAbsolutePath() + ")";
            }

            if (t != null) {
                StackTraceElement[] elements = t.getStackTrace();
                if (elements != null && elements.length > 0) {
                    Point ptRet = new Point();
                    msg += formatStackTraceMessage(elements, ptRet);

                    // The first numbered frame names where the error happened and selects a
                    // registered object matching its class, used as the dialog's parent when it is
                    // a Component.
                    if (ptRet.x >= 0 && ptRet.x < elements.length ) {
                        int lineNumber = elements[ptRet.x].getLineNumber();
                        firstPlace = elements[ptRet.x].getClassName() + '.' +
                                    elements[ptRet.x].getMethodName() + "(): " +
                                    "line " + lineNumber;

                        registerObj = findRegisterObject(elements[ptRet.x].getClassName());
                    }
                }
            }

            // Write current VM bug error recods to a file
            String localFilePath = getLogFileDirectory();
            // A new report file name is made by BugReporter from the Errors_ prefix and .txt
            // extension, inside the log file directory.
            String bugFile = BugReporter.getBugFileName(BUGFILE_STARTS, BUGFILE_EXT);

            // When the report file cannot be written, the full message goes to the logging
            // implementation at the caller's level instead.
            if ( ! writeBugToFile(msg, localFilePath, bugFile) ) {
                instance.log(logger, level, msg, t);
            }

            Component parent = null;
            if ( registerObj != null && registerObj instanceof Component ) {
                parent = (Component) registerObj;
            }
            String mesgDetails = "";
            if ( firstPlace.isEmpty() ) {
                mesgDetails = savedOriginalMsg + "\nSee details in " + localFilePath + File.separator + bugFile;
            } else {
                mesgDetails = savedOriginalMsg + "\nAt " + firstPlace + "\nSee details in " + localFilePath + File.separator + bugFile;
            }
            // Shows the message with the report file's location, plus the failing place when one
            // was found, titled with the application name.
            MessageDisplayer.displayMessage(parent, mesgDetails, savedOriginalMsg, AppInfo.getAppName() + " Error",
                    0, true);
        } else {
            // In this branch msg and t carry nothing, so the user writes the report; the
            // attachments still include any backtraces.
            SwingUtilities.invokeLater(new BugSubmitter(msg, t, screenshot, attachments));
        }

    }

    // Date and time format; only the time part is used in messages
    private static SimpleDateFormat MSG_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Formats date and time, then keeps the text after the first space, which is the HH:mm:ss
     * time.
     */
    private static String getCurrentTimeStr() {
        String dateTime = MSG_DATE_FORMAT.format(new Date());
        int index = dateTime.indexOf(' ');
        return dateTime.substring(index+1);
    }

    /**
     * Deletes Errors_ report files, oldest first, until BUGFILES_MIN_TO_KEEP remain; any exception
     * returns false without rethrowing.
     */
    private static boolean purgeOldLogFiles(String localFilePath)
    {
        try {
            if (!localFilePath.endsWith(File.separator))
                localFilePath += File.separator;
            File f = new File(localFilePath);
            if (! f.isDirectory())
                return false;
            // No work unless the directory holds more than 30 entries of any kind and more than 30
            // report files.
            File[] files = f.listFiles();
            // Nothing to do
            if (files == null || files.length <= BUGFILES_MIN_TO_KEEP)
                return false;
            // Count the number of garbage  log files (.txt files that start with "Errors_")
            int txtFileCount = 0;
            int index = 0;
            for (index = 0; index < files.length; index++) {
                String fileName = files[index].getName();
                if (StringUtils.startsWithSubstr(fileName, BUGFILE_STARTS, false) &&
                        StringUtils.endsWithSubstr(fileName, BUGFILE_EXT, false)) {
                    txtFileCount++;
                }
            }
            // Little to do if there are too few garbage txt files, anyway
            if (txtFileCount <= BUGFILES_MIN_TO_KEEP)
                return false;
            // Purge oldest garbage files, one month old first
            Arrays.sort(files, new FileTimeComparator());
            // The first pass deletes report files at least 30 days (2,592,000,000 ms) old, the
            // second the oldest remaining ones; with 40 report files of which 4 are older than a
            // month, the first pass leaves 36 and the second removes the 6 oldest, leaving 30.
            long currentTime = System.currentTimeMillis();
            int fileRemain = txtFileCount;
            for (index = 0; index < files.length && fileRemain > BUGFILES_MIN_TO_KEEP; index++) {
                String fileName = files[index].getName();
                if (StringUtils.startsWithSubstr(fileName, BUGFILE_STARTS, false) &&
                        StringUtils.endsWithSubstr(fileName, BUGFILE_EXT, false)) {
                    long fileTime = files[index].lastModified();
                    if (currentTime - fileTime >= OLDFILE_ONE_MONTH) {
                        files[index].delete();
                        // Nulling the entry keeps the second pass from seeing a file already
                        // deleted.
                        files[index] = null;
                        fileRemain--;
                    }
                }
            }
            // If still too many garbage log files remaining, Purge oldest garbage files leaving BUGFILES_MIN_TO_KEEP behind
            for (index = 0; index < files.length && fileRemain > BUGFILES_MIN_TO_KEEP; index++) {
                if (files[index] != null) {
                    String fileName = files[index].getName();
                    if (StringUtils.startsWithSubstr(fileName, BUGFILE_STARTS, false) &&
                            StringUtils.endsWithSubstr(fileName, BUGFILE_EXT, false)) {
                            files[index].delete();
                            fileRemain--;
                    }
                }
            }
            // reduced file count - OK
            return (fileRemain < files.length);
        } catch (Exception err) {
            // Can't purge old log file but that's OK
            return false;
        }

    } // End of purgeOldLogFiles()


    /**
     * Writes a new report file holding the debug window's events followed by a newline, the
     * current time and the message; false means an IOException occurred.
     */
    private static boolean writeBugToFile(String message, String localFilePath, String bugFile) {
        // Write to a file for later sending
        try {
            if (!localFilePath.endsWith(File.separator)) {
                localFilePath += File.separator;
            }
            File file = new File(localFilePath);
            // Old reports are purged only when the directory already existed.
            if (!file.exists()) {
                file.mkdirs();
            } else {
                // Purge old error files
                purgeOldLogFiles(localFilePath);
            }
            localFilePath += bugFile;
            // Add the current time as a short prefix string to the file log
            String dateTime = getCurrentTimeStr();

            // FileWriter replaces any existing file with the same name.
            FileWriter writer = new FileWriter(localFilePath);
            writeClientLog(writer, '\n' + dateTime + ' ' + message);
            writer.flush();
            writer.close();
            return true;
        } catch (IOException err) {
            return false;
        }
    }



    /**
     * Provides a hint to an developer who is viewing a CDebug.displayBugWindow()
     * message (which includes a stack trace, to the developer, at least) for
     * what  function probably caused the bug.
     * <br> It is exactly the same as if the developer prepended the hint message to
     * the CDebug.displayBugWindow() message, only the
     * message is, generally speaking, not appended where this hintMsg call appears in the
     * code, but at a  place in the errorMessage that will match a place in the stack trace.
     */
    public static void setDebugHintMessage(Class clazz, String method, String hintMessage) {

        // Builds the key "package.Class.method()": text from the first '(' on is dropped and "()"
        // added, so (Foo.class, "bar(int)") gives "pkg.Foo.bar()"; a null or empty method leaves
        // the class-only key "pkg.Foo.", and a null class gives just "bar()".
        String key = "";
        if ( clazz != null ) {
            key = clazz.getName() + ".";
        }
        if ( method != null && ! method.isEmpty() ) {
             if( ! method.endsWith("()")) {
                int k = method.indexOf('(');
                // Remove everything after the open bracket if neccessary
                if ( k > 0 ) {
                    method = method.substring(0, k);
                 }
                 // Append "()" to the method stub
                 method += "()";
            }
             key += method;
        }

        // A later hint for the same key replaces the earlier one.
        debugHintsMap.put(key , hintMessage );
    }

    /**
     * Tries the exact class-and-method key, then the class-only key; a frame's method name such as
     * "bar" gets "()" appended, matching keys made by setDebugHintMessage.
     */
    public static String getDebugHintMessage(String className, String method) {
        String key = "";
        if ( className != null && ! className.isEmpty() ) {
            key = className + ".";
        }
        if ( method != null && ! method.isEmpty() ) {
            if( ! method.endsWith("()")) {
                int k = method.indexOf('(');
                // Remove everything after the open bracket if neccessary
                if ( k > 0 ) {
                    method = method.substring(0, k);
                }
                 // Append "()" to the method stub
                 method += "()";
            }
             key += method;
        }

        if ( debugHintsMap.containsKey(key)) {
            return debugHintsMap.get(key);
         } else if ( className != null && ! className.isEmpty() ) {
            key = className + ".";
            if ( debugHintsMap.containsKey(key)) {
                return debugHintsMap.get(key);
             }
         }

        return null;
     }

     /**
      * Removes the key made from the class and method as passed, without adding "()", and then the
      * class-only key.
      */
     public static void clearDebugHintMessage(String className, String method) {
          String key = "";
          if ( className != null && ! className.isEmpty() ) {
              key = className + ".";
          }
          if ( method != null && ! method.isEmpty() ) {
              key += method;
          }
          if ( debugHintsMap.containsKey(key)) {
                  debugHintsMap.remove(key);
          }

          // Now, see if we clear the one with null method.
          if ( className != null && ! className.isEmpty() ) {
              key = className + ".";
              if ( debugHintsMap.containsKey(key)) {
                  debugHintsMap.remove(key);
              }
          }
     }

     /**
      * Stores the object under its fully qualified class name, replacing any earlier object of
      * that class; the root of the first Component registered is kept under "mainRoot" and not
      * replaced later.
      */
     public static void registerObject(Object obj) {
         if ( obj != null ) {
             exceptionObjMap.put(obj.getClass().getName(), obj);
             if ( obj instanceof Component && ! exceptionObjMap.containsKey("mainRoot") ) {
                 try {
                    Component   comp = (Component) obj;
                    Component   frame = SwingUtilities.getRoot(comp);
                    if ( frame != null ) {
                        exceptionObjMap.put("mainRoot", frame);
                    }
                 } catch (Exception ex) {
                 }
             }
         }
     }

     /**
      * Reads the preference only while the field is negative, which the static initializer
      * arranges; an absent preference gives 99 and values below 1 are raised to 1.
      */
     public static int getMemoryThreshold() {
         if ( MEMORY_PERCENT_X_THRESHOLD < 0 ) {
             final Preferences prefs = Preferences.userRoot().node("/com/dalteren/memoryusages");
             MEMORY_PERCENT_X_THRESHOLD = prefs.getInt("low_threashold", MEMORY_PERCENT_THRESHOLD_MAX);
             if ( MEMORY_PERCENT_X_THRESHOLD < MEMORY_PERCENT_THRESHOLD_MIN ) {
                 MEMORY_PERCENT_X_THRESHOLD = MEMORY_PERCENT_THRESHOLD_MIN;
             }
         }
         return MEMORY_PERCENT_X_THRESHOLD;
     }
     /**
      * Clamps to 1..99, so 150 saves 99 and 0 saves 1, then reads the value back; only a
      * confirmed, changed value updates the field and resets every heap pool's thresholds with the
      * static initializer's formula.
      */
     public static boolean saveMemoryThreshold(int threshold) {

         if ( threshold < MEMORY_PERCENT_THRESHOLD_MIN ) {
             threshold = MEMORY_PERCENT_THRESHOLD_MIN;
         }
         if ( threshold > MEMORY_PERCENT_THRESHOLD_MAX ) {
             threshold = MEMORY_PERCENT_THRESHOLD_MAX;
         }

         final Preferences prefs = Preferences.userRoot().node("/com/dalteren/memoryusages");
         prefs.putInt("low_threashold", threshold);
         int verified = prefs.getInt("low_threashold", MEMORY_PERCENT_THRESHOLD_MAX);
         // If saved correctly, also reset the MEMORY_PERCENT_X_THRESHOLD
         if ( verified == threshold && MEMORY_PERCENT_X_THRESHOLD != threshold ) {
           MEMORY_PERCENT_X_THRESHOLD = threshold;

           // Reset all the thresholds for monitoring purpose
            try {
               List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
               MemoryPoolMXBean pool;
               long alert;
               for (MemoryPoolMXBean pool1 : pools) {
                   pool = pool1;
                   if (pool.getType() == MemoryType.HEAP &&
                           pool.isUsageThresholdSupported()) {

                       alert = pool.getUsage().getMax() *
                               MEMORY_PERCENT_X_THRESHOLD /
                               100L;
                       addProfileDetail("Usage warning for pool: " + pool.getName() +
                               " @ " + alert);
                       pool.setUsageThreshold(alert);

                       if (pool.isCollectionUsageThresholdSupported()) {
                           alert = pool.getCollectionUsage().getMax() *
                                   MEMORY_PERCENT_X_THRESHOLD / 100L;
                           addProfileDetail("Collection warning for pool: " +
                                   pool.getName() +
                                   " for: " + alert);
                           pool.setCollectionUsageThreshold(alert);
                       }
                   }
               }
           } catch (AccessControlException err) {
               System.err.println("Cannot set up Low Memory Warning: " + err);
           }
         }
         // Reports whether the stored value equals the clamped request, even when it matched the
         // current value and nothing was reset.
         return (verified == threshold);
     }

     /**
      * Looks up a registered object by fully qualified class name, then by the name after the last
      * '.', then falls back to the "mainRoot" component; null when none applies.
      */
     public static Object findRegisterObject(String className) {
         if( exceptionObjMap.containsKey(className)) {
             return exceptionObjMap.get(className);
         } else {
             // Lets try the base Class name, ignoring the package
             int     index = className.lastIndexOf('.');
             if ( index >= 0 ) {
                 className = className.substring(index + 1);
             }
             if( exceptionObjMap.containsKey(className)) {
                 return exceptionObjMap.get(className);
             } else if ( exceptionObjMap.containsKey("mainRoot")) {
                 return exceptionObjMap.get("mainRoot");
             }
         }

         return null;

     }


     /**
      * Tries the java.util.logging implementation first and the generic one second; each failure
      * reason is logged through whichever was created, the first at INFO and the second at WARN,
      * or printed to System.out when neither was.
      */
     private static CDebug createInstance() {
        CDebug               debug = null;
        String               error1 = null;
        String               error2 = null;

        // create instance
        try {
             debug = new JavaUtilLoggingDebug();

        } catch (Throwable t) {
            error1 = "Cannot use java.util.logging Debug class because: " + t;

        }


        // if that failed
        if (debug == null) {
            try {
                debug = new GenericDebug();
            } catch (Throwable t) {
                error2 = "Cannot use generic Debug class because: " + t;
                t.printStackTrace();
            }

        }

        if (error1 != null || error2 != null) {
            if (debug != null) {
                if (error1 != null)
                    debug.log(null, INFO, error1, null);
                if (error2 != null)
                    debug.log(null, WARN, error2, null);

            } else {
                if (error1 != null)
                    out(error1);
                if (error2 != null)
                    out(error2);
            }
        }

        return debug;
    }


    /**
     * Follows HTTP 3xx responses that carry a Location header, resolving relative locations
     * against the current URL, and returns the first URL that does not redirect; a non-HTTP URL is
     * returned unchanged after one connection.
     */
    private static URL followRedirects(final URL initial_url) throws IOException {
        final int MAX_REDIRECTS = 5;
        int redirects = 0;
        boolean doRedirect = false;
        URL form_url = initial_url;
        do {
            // contact the web server
            final URLConnection conn = form_url.openConnection();
            HttpURLConnection http = null;
            if (conn instanceof HttpURLConnection) {
                http = (HttpURLConnection)conn;
                http.setInstanceFollowRedirects(false);
            }

            conn.setAllowUserInteraction(false);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.connect();


            doRedirect = false;
            if (http != null) {
                int responseCode = http.getResponseCode();
                if (responseCode >= 300 && responseCode < 400) {
                    String newURL = conn.getHeaderField("Location");
                    if (newURL != null) {
                        try {
                            form_url = new URL(http.getURL(), newURL);
                            // The counter allows five followed redirects: at the sixth 3xx
                            // response form_url already holds its Location, the loop stops, and
                            // that URL is returned without being requested.
                            doRedirect = (++redirects <= MAX_REDIRECTS);

                        } catch (MalformedURLException mue) {
                            // An unparsable Location ends the loop, keeping the URL that sent it.
                            doRedirect = false;
                        }

                        http.disconnect();
                    }
                }
            }
        } while (doRedirect);

        return form_url;
    }


    /**
     * Writes the backtrace of a connected connection and, recursively, of its live children to
     * temporary files, adding each file to backtraces; a disconnected connection and its children
     * are skipped.
     */
    private static final void logAllBackTraces(IMConnection conn, final LinkedList<File> backtraces) {

        if (conn.isConnected()) {
            // write the backtrace to disk
            File backtraceFile = null;
            try {
                // The file is named after the connection's log name, or its hash string when that
                // is blank, plus ".txt", with colons replaced by '-', in java.io.tmpdir.
                String connFileName = conn.getLogName();
                if (connFileName == null || connFileName.trim().length() == 0) {
                    connFileName = conn.getHashString();
                }
                connFileName = connFileName + ".txt";

                // Filenames can't include colons
                connFileName = connFileName.replace(':', '-');

                backtraceFile = new File(System.getProperty("java.io.tmpdir"), connFileName);

                // An existing file of that name is deleted when possible; while deletion fails,
                // other names are tried, made of a prefix, a counter starting at 1 and the ".txt"
                // suffix.
                if (backtraceFile.exists()) {
                    // prevent naming conflicts
                    final String filename = backtraceFile.getName();

                    final Matcher m = Pattern.compile("(.*?)(?:\\.(\\d+))?(\\.txt)$").matcher(filename);

                    final String prefix;
                    final String suffix;
                    if (m.groupCount() >= 4) {
                        prefix = m.group(1) + '.';
                        suffix = m.group(3);
                    } else {
                        // default
                        suffix = ".txt";
                        final int index = filename.indexOf(suffix);
                        if (index > 0) {
                            prefix = filename.substring(0, index);
                        } else {
                            prefix = filename;
                        }
                    }

                    int filecount = 1;
                    final StringBuilder sb = new StringBuilder(filename.length() + 4);
                    sb.append(prefix);
                    final int preLen = sb.length();
                    while (backtraceFile.exists() && !backtraceFile.delete()) {
                        // keep searching
                        sb.setLength(preLen);
                        sb.append(filecount++);
                        sb.append(suffix);

                        backtraceFile = new File(backtraceFile.getParentFile(), sb.toString());
                    }
                }

                // now create the file
                backtraceFile.createNewFile();
                // The files are removed when the JVM exits.
                backtraceFile.deleteOnExit();

                conn.logBackTrace(backtraceFile);

                backtraces.add(backtraceFile);


            } catch (IOException e) {
                // A failure to create or write one file is logged at WARN; its children are still
                // processed.
                warn(null, "Could not create temp file for connection backtrace.\n" + backtraceFile, e);
            }

            // Add any possible children of this connection to the list
            Reference<IMConnection> connRef;
            IMConnection childConn;
            // Children are held through references; cleared references and null entries are
            // skipped.
            for (Iterator<Reference<IMConnection>> children = conn.getChildConnections();  children.hasNext();) {
                connRef = children.next();
                if (connRef != null) {
                    if ((childConn=connRef.get()) != null) {
                        logAllBackTraces(childConn, backtraces);
                    }
                }
            }
        }
    }


    /**
     * Order 10: prints every line passed to addProfileDetail, in insertion order, from a copy
     * taken under the list's lock.
     */
    private static class DynamicDetailsLogger implements ProfileDetailLogger {

        public int getOrder() {
            return 10;
        }

        public void logProfileDetails(PrintWriter out) {
            final String[] details;
            synchronized (CDebug.profileDetails) {
                details = CDebug.profileDetails.toArray(new String[CDebug.profileDetails.size()]);
            }

            if (details.length > 0) {
                for (String detail : details) {
                    out.println(detail);
                }
            }
        }
    }


    /**
     * Order 0, printed first: the implementation class, then every system property sorted by name,
     * one per line.
     */
    private static class SystemPropertiesLogger implements ProfileDetailLogger {

        public int getOrder() {
            return 0;
        }

        public void logProfileDetails(PrintWriter out) {
            final Properties    properties = System.getProperties();
            final Object[] propNames = getPropertyKeys(properties);


            final String lineSeparator = System.getProperty("line.separator", "\n");
            final StringBuilder prop = new StringBuilder(32);

            prop.append("CDebug implementation is: ");
            if (CDebug.instance != null) {
                prop.append(CDebug.instance.getClass().toString());
            } else {
                prop.append("NULL");
            }
            prop.append(lineSeparator);

            // optimize this by pulling out of loop
            int len = prop.length();
            // Reuses one char buffer for every line, enlarging it only when a line is longer than
            // any before.
            char[] cbuf = new char[len];
            prop.getChars(0, len, cbuf, 0);
            out.write(cbuf, 0, len);

            prop.setLength(0);


            prop.append("System properties: ").append(lineSeparator);

            for (int i=0;  i < propNames.length;  i++) {
                final String name = (String)propNames[i];

                prop.append(name).append(" = ").append(properties.getProperty(name)).append(lineSeparator);
                // optimize char[] to save memory
                len = prop.length();
                if (cbuf.length < len) {
                    cbuf = new char[len];
                }
                prop.getChars(0, len, cbuf, 0);
                out.write(cbuf, 0, len);

                prop.setLength(0);
            }

            out.flush();
        }
    }


    /**
     * Lists each security provider and, under it, the service types it offers with their algorithm
     * names, each name once per type.
     */
    private static class CryptoServicesLogger implements ProfileDetailLogger {
        private static final String ALIAS_TYPE = "Alg.Alias.";
        private static final String PROVIDER_KEY = "Provider";

        public int getOrder() {
            return 60;
        }

        public void logProfileDetails(PrintWriter out) {
            final Provider[] providers = Security.getProviders();

            Provider provider;
            Iterator<Object> itr;
            String key;
            Map<String, List<String>> services = new HashMap<>(10);

            out.println("Security Providers:");
            List<String> serviceImpls;
            String[] serviceInfo;
            for (Provider provider1 : providers) {
                provider = provider1;

                out.print("    ");
                out.println(provider);

                itr = provider.keySet().iterator();
                services.clear();
                while (itr.hasNext()) {
                    key = (String)itr.next();

                    // retrieve just the service name
                    key = key.split(" ")[0];
                    // Only the part before a space is kept and an alias prefix is removed, so
                    // "Cipher.AES SupportedModes" and "Alg.Alias.Cipher.X" both count under the
                    // type "Cipher", with algorithms "AES" and "X".
                    if (key.startsWith(ALIAS_TYPE)) {
                        key = key.substring(ALIAS_TYPE.length());
                    }

                    // Keys without a dot are ignored; the limit of 2 keeps dotted algorithm names
                    // whole.
                    serviceInfo = key.split("\\.", 2);
                    if (serviceInfo.length > 1) {
                        serviceImpls = services.get(serviceInfo[0]);
                        if (serviceImpls == null) {
                            serviceImpls = new LinkedList<>();
                            services.put(serviceInfo[0], serviceImpls);
                        }

                        if (!serviceImpls.contains(serviceInfo[1])) {
                            serviceImpls.add(serviceInfo[1]);
                        }
                    }
                }

                Iterator<Map.Entry<String, List<String>>> entries = services.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, List<String>> entry = entries.next();
                    key = entry.getKey();
                    // Entries under the type "Provider", in any case, are skipped.
                    if (!key.equalsIgnoreCase(PROVIDER_KEY)) {
                        out.print("        ");
                        out.println(key);
                        serviceImpls = entry.getValue();
                        if (serviceImpls != null) {
                            Iterator<String> serviceNames = serviceImpls.iterator();
                            while (serviceNames.hasNext()) {
                                out.print("            ");
                                out.println(serviceNames.next());
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Order 700, printed last of the standard loggers: thread counts, monitor deadlocks and a
     * stack dump of every thread that has not terminated.
     */
    private static class ThreadLogger implements ProfileDetailLogger {

        public int getOrder() {
            return 700;
        }

        public void logProfileDetails(PrintWriter out) {
            final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

            out.print(threadBean.getThreadCount());
            out.print(" Threads (");
            out.print(threadBean.getPeakThreadCount());
            out.println(" peak)");
            out.print(threadBean.getTotalStartedThreadCount());
            out.println(" created and started over lifetime");

            long[] threadIDs = threadBean.findMonitorDeadlockedThreads();
            if (threadIDs != null && threadIDs.length > 0) {
                // there were deadlocks
                out.print("Deadlocks found.  Thread IDs: ");
                out.println(Arrays.toString(threadIDs));
            } else {
                out.println("No monitor deadlocks found.");
            }

            out.println("\nThread Dump:");
            final Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
            Map.Entry<Thread, StackTraceElement[]> entry;
            Thread thread;
            StackTraceElement[] threadDump;
            for (Iterator<Map.Entry<Thread, StackTraceElement[]>> itr = traces.entrySet().iterator();  itr.hasNext();) {
                entry = itr.next();
                thread = entry.getKey();
                if (thread.getState() != Thread.State.TERMINATED) {
                    out.println();
                    out.print(thread.getName());
                    out.print(" [");
                    out.print(thread.getId());
                    out.println(']');

                    threadDump = entry.getValue();
                    for (int i=0;  i < threadDump.length;  i++) {
                        out.println("    at " + threadDump[i]);
                    }
                }
            }
        }
    }


    /**
     * Order 60: runtime memory figures, and when CUtils.is1_5 is set, heap and non-heap usage and
     * each pool grouped under its memory type.
     */
    private static class MemoryLogger implements ProfileDetailLogger {

        public int getOrder() {
            return 60;
        }

        public void logProfileDetails(PrintWriter out) {
            final Runtime runtime = Runtime.getRuntime();
            out.print("Free Memory:      ");
            out.println(runtime.freeMemory());
            out.print("Allocated Memory: ");
            out.println(runtime.totalMemory());
            out.print("Maximum Memory:   ");
            out.println(runtime.maxMemory());


            if (CUtils.is1_5) {
                // One builder per memory type, indexed by the enum ordinal, so pools print grouped
                // by type in enum order whatever order the pool list has.
                final StringBuilder[] poolOutput = new StringBuilder[MemoryType.values().length];

                MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

                final NumberFormat percentFormat = NumberFormat.getPercentInstance(Locale.US);

                StringBuilder   sb = new StringBuilder(64);
                out.print("Heap Usage:  ");
                printUsage(sb, memoryBean.getHeapMemoryUsage(), percentFormat);
                sb.append("Other Usage: ");
                printUsage(sb, memoryBean.getNonHeapMemoryUsage(), percentFormat);
                out.print(sb);


                List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
                int type;
                for (Iterator<MemoryPoolMXBean> itr = pools.iterator();  itr.hasNext();) {
                    MemoryPoolMXBean pool = itr.next();
                    type = pool.getType().ordinal();
                    sb = poolOutput[type];
                    if (sb == null) {
                        sb = (poolOutput[type] = new StringBuilder(220));
                        sb.append(pool.getType()).append(':').append('\n');
                    }

                    sb.append("  ").append(pool.getName()).append(' ')
                            .append(Arrays.toString(pool.getMemoryManagerNames())).append("\n    ");

                    printUsage(sb, pool.getUsage(), pool.getPeakUsage(), percentFormat);

                    if (pool.isUsageThresholdSupported()) {
                        long threshold = pool.getUsageThreshold();
                        // A threshold of zero or less means none is set and nothing is printed;
                        // the exceeded count reads "time" or "times".
                        if (threshold > 0L) {
                            sb.append("    Usage threshold: ").append(pool.getUsageThreshold());

                            final long count = pool.getUsageThresholdCount();
                            if (count > 0L) {
                                sb.append("    exceeded ").append(count).append(" time");
                                if (count > 1L) {
                                    sb.append('s');
                                }
                                sb.append('.');
                            }

                            sb.append('\n');
                        }
                    }
                }

                for (int i=0;  i < poolOutput.length;  i++) {
                    sb = poolOutput[i];
                    if (sb != null) {
                        out.println();
                        out.print(sb);
                    }
                }
            }
        }


        private static void printUsage(StringBuilder sb, MemoryUsage usage, NumberFormat percentFormat) {
            printUsage(sb, usage, null, percentFormat);
        }


        private static void printUsage(StringBuilder sb, MemoryUsage usage, MemoryUsage peakUsage,
                NumberFormat percentFormat) {
            final long used = usage.getUsed();
            final long committed = usage.getCommitted();
            final long max = usage.getMax();

            // The percentage is used over committed, not over the maximum: 50,000,000 used of
            // 200,000,000 committed prints "25%".
            sb.append(percentFormat.format((float)used / committed));
            sb.append(' ');
            sb.append(used);
            sb.append(" / ");
            sb.append(committed);
            sb.append(" (");
            sb.append(max);
            sb.append(" max)");
            if (peakUsage != null) {
                sb.append(" peak: ").append(peakUsage.getUsed());
            }

            sb.append('\n');
        }
    }


    /**
     * Order 30: the version numbers from CUtils, then each feature-level flag that is set and the
     * word size.
     */
    private static class JVMVersionLogger implements ProfileDetailLogger {

        public int getOrder() {
            return 30;
        }

        public void logProfileDetails(PrintWriter out) {
            // Java version information
            out.print("Java version: ");
            out.print(CUtils.JAVA_VERSION_MAJOR);
            out.print(' ');
            out.print(CUtils.JAVA_VERSION_MINOR);
            out.print(' ');
            out.print(CUtils.JAVA_VERSION_UPDATE);
            out.print(' ');
            out.println(CUtils.JAVA_VERSION_PATCH);

            out.print("Java is");
            if (CUtils.is1_5) {
                out.print(" 1.5+");
            }
            if (CUtils.is1_6) {
                out.print(" 1.6+");
            }
            if (CUtils.is1_7) {
                out.print(" 1.7+");
            }
            if (CUtils.is64bit) {
                out.print(" 64-bit");
            } else {
                out.print(" 32-bit");
            }
            out.println();
        }
    }


    /**
     * Order 20: operating system and processor count, default locale, preferences class, look and
     * feel and security manager.
     */
    private static class MiscDetailsLogger implements ProfileDetailLogger {

        public int getOrder() {
            return 20;
        }

        public void logProfileDetails(PrintWriter out) {
            final String lineSeparator = System.getProperty("line.separator", "\n");
            final StringBuilder sb = new StringBuilder(32);

            // operating system information
            sb.append("OS is");
            if (CUtils.isMac) {
                sb.append(" Mac");
                if (CUtils.isMac_10_7) {
                    sb.append(" 10.7+");

                } else if (CUtils.isMac_10_5) {
                    sb.append(" 10.5+");
                }
            } else if (CUtils.isWindows) {
                if (CUtils.isXP) {
                    sb.append(" Windows XP");
                } else if (CUtils.isVista) {
                    // Server editions based on Vista or Windows 7 are shown with their full
                    // os.name.
                    if (CUtils.OS_NAME.startsWith("windows server"))
                        sb.append(" ").append(System.getProperty("os.name")).append(" (which is based on Vista)");
                    else
                        sb.append(" Windows Vista");
                } else if (CUtils.isWin7) {
                    if (CUtils.OS_NAME.startsWith("windows server"))
                        sb.append(" ").append(System.getProperty("os.name")).append(" (which is based on Win7)");
                    else
                        sb.append(" Windows Win7");
                } else {
                    sb.append(" ").append( System.getProperty("os.name"));
                }

            } else if (CUtils.isSolaris) {
                sb.append(" Solaris");
            } else {
                // Any system not recognized as macOS, Windows or Solaris is reported as Linux.
                sb.append(" Linux");
            }

            int numProcessors = Runtime.getRuntime().availableProcessors();
            sb.append("\t(");
            sb.append(numProcessors);
            sb.append(" processor");
            if (numProcessors > 1) {
                sb.append('s');
            }
            sb.append(')');
            out.println(sb.toString());

            sb.setLength(0);
            sb.append("Default Locale is ");
            sb.append(Locale.getDefault());
            sb.append(lineSeparator);
            out.write(sb.toString());

            sb.setLength(0);
            sb.append("user preferences are ");
            sb.append(Preferences.userRoot().getClass().getName());
            sb.append(lineSeparator);
            out.write(sb.toString());

            sb.setLength(0);
            sb.append("LAF is ");
            final LookAndFeel laf = UIManager.getLookAndFeel();
            if (laf != null) {
                sb.append(laf.getName()).append(" (").append(laf.getID()).append(')').append(lineSeparator);
                sb.append("\t").append(laf.getDescription());
                sb.append("\t").append(laf.getClass());
            } else {
                sb.append("NULL");
            }
            sb.append(lineSeparator);
            out.write(sb.toString());

            sb.setLength(0);
            sb.append("SecurityManager is ");
            final SecurityManager secManager = System.getSecurityManager();
            if (secManager != null) {
                sb.append(secManager);
            } else {
                sb.append("NULL");
            }
            sb.append(lineSeparator);
            out.write(sb.toString());

            sb.setLength(0);
        }
    }

    /**
     * Sorts by getOrder with negative orders placed last, breaks ties between unequal loggers by
     * identity hash so they can share an order, and sorts nulls first.
     */
    private static class ProfileDetailLoggerComparator implements Comparator<ProfileDetailLogger> {
        private static ProfileDetailLoggerComparator INSTANCE;

        public int compare(ProfileDetailLogger o1, ProfileDetailLogger o2) {
            int cmp;
            if (o1 != null) {
                if (o2 != null) {
                    int pos1, pos2;
                    pos1 = o1.getOrder();
                    if (pos1 < 0) {
                        pos1 = Integer.MAX_VALUE;
                    }
                    pos2 = o2.getOrder();
                    if (pos2 < 0) {
                        pos2 = Integer.MAX_VALUE;
                    }

                    cmp = pos1 - pos2;
                    // Equal loggers compare as 0, which is what makes addProfileDetailLogger skip
                    // them.
                    if (cmp == 0 && !o1.equals(o2)) {
                        cmp = System.identityHashCode(o1) - System.identityHashCode(o2);
                    }
                } else {
                    // o1 before o2
                    cmp = -1;
                }
            } else if (o2 != null) {
                // o1 after o2
                cmp = 1;
            } else {
                cmp = 0;
            }
            return cmp;
        }


        /**
         * Created on first use and shared afterwards.
         */
        public static Comparator<ProfileDetailLogger> getInstance() {
            if (INSTANCE == null) {
                INSTANCE = new ProfileDetailLoggerComparator();
            }

            return INSTANCE;
        }
    }
}
