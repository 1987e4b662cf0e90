/*
 * Starts the desktop client and prepares its Swing environment. run sets system properties and the
 * locale, then installs the look and feel and UI defaults on the event thread while the calling
 * thread waits. It then creates the singleton app and queues startup jobs that a GUIJobQueue runs
 * one per event-thread turn, sharing one progress bar shown on the splash window. The jobs set up
 * logging, check the OS, preferences, license, SSL and serial number, and create the chooser.
 * AutoOpener then reopens saved servers and maps on a daemon thread, using a shared semaphore to
 * learn when every ServerOpener is done. When a test timeout is given, TestEnder prints PASSED or
 * FAILED lines and exits.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CGenericApp;
import com.dalteren.CUtils;
import com.dalteren.ExitHandler;
import com.dalteren.VersionCheckTimer;
import com.dalteren.gui.AWTEventTracker;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.CDebugFrame;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.NoticeWindow;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.action.ClientPreferencesAction;
import com.dalteren.intermapper.action.LoadShortcutAction;
import com.dalteren.intermapper.action.RotateWindowsAction;
import com.dalteren.intermapper.action.ToggleSoundAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.io.BufferedInputStream;
import com.dalteren.mac.EmptyMenuBarFactory;
import com.dalteren.mac.OSUtils;
import com.dalteren.mac.SourceListCellRenderer;
import com.dalteren.net.SocketFactory;
import com.dalteren.slp.ServiceURL;
import com.dalteren.text.ISO8601DateFormat;
import com.dalteren.util.GenericTimer;
import com.dalteren.util.NonBlockingSemaphore;
import com.dalteren.util.StringComparator;
import com.dalteren.util.ThreadPool;
import com.dalteren.util.prefs.Importer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;
import java.util.zip.InflaterInputStream;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultEditorKit;

import org.xml.sax.SAXException;

/** Singleton representing this application.
*/
public class CInterMapperClientApp extends CGenericApp {
    private static final boolean DEBUG_UPGRADE_DIALOG = false;

    /**
     * Wraps the single string as a one-element list. That element may still hold several map names
     * joined by the platform path separator, because openMaps and TestEnder split the first list
     * element.
     */
    public static void run(final String host, final String port, final String user, final String pw, final String map_list_str, final String file_name, final String debugLog, final String maxDebugLines, final Window splashScreen, final String quitAfterOpeningMap) {
	run(host, port, user, pw, Arrays.asList(map_list_str), file_name, debugLog, maxDebugLines, splashScreen, quitAfterOpeningMap);
    }

    /**
     * Blocks the calling thread until three setup tasks have run on the event thread, so it must
     * not be called on that thread. The startup jobs it queues run later, in push order, after
     * this method returns.
     */
    public static void run(final String host, final String port, final String user, final String pw, final List<String> mapNameList, final String file_name, final String debugLog, final String maxDebugLines, final Window splashScreen, final String quitAfterOpeningMap) {
        boolean hasPrefs = false;
        // The property is computed only when it is not yet set. When it is already set, hasPrefs
        // stays false, so the sound default below is considered only on the first call in a JVM.
        if (System.getProperty("imremote.firstrun", null) == null) {
            try {
		hasPrefs = Preferences.userRoot().nodeExists("/com/dalteren");
	    } catch (BackingStoreException ignore) {
            }
	    System.setProperty("imremote.firstrun", Boolean.toString(hasPrefs));
        }
        // Only users who already had a /com/dalteren node but no sound preference get sound turned
        // on.
        if (hasPrefs && !MediaManager.soundPrefExists()) {
	    // Make initial sound preference
	    ToggleSoundAction.setSound(true);
        }

        // A blank or whitespace-only host removes the property, so later code never sees an
        // address left from an earlier call. The port below follows the same rule.
        if ((host != null) && (host.trim().length() != 0)) {
            System.setProperty("im.server.address", host.trim());
        } else {
            System.getProperties().remove("im.server.address");
        }
        if ((port != null) && (port.trim().length() != 0)) {
            System.setProperty("im.server.port", port.trim());
        } else {
            System.getProperties().remove("im.server.port");
        }

        // Choose the right set of Chinese characters to display
        if ("zh".equalsIgnoreCase(System.getProperty("user.language", ""))) {
            String country = System.getProperty("user.country", "");
            if ("cn".equalsIgnoreCase(country) || "sg".equalsIgnoreCase(country) || "chs".equalsIgnoreCase(country))
                Locale.setDefault(new Locale("zh", "Hans", System.getProperty("user.variant", "")));
            else if ("tw".equalsIgnoreCase(country) || "hk".equalsIgnoreCase(country) || "mo".equalsIgnoreCase(country) || "cht".equalsIgnoreCase(country))
                Locale.setDefault(new Locale("zh", "Hant", System.getProperty("user.variant", "")));
        }
        // Runs after the Chinese mapping, so a language stored in preferences replaces the locale
        // derived above.
        checkLocale();  // Change locale if so desired

        final boolean configureFirst = true;
	final LAFSetter lafSetter = new LAFSetter();
        final LAFDecorationPolicySetter lafDecorationPolicySetter = new LAFDecorationPolicySetter();
	final UIDefaultUpdater uiDefaultUpdater = new UIDefaultUpdater();
        // The count of 3 matches the three posted tasks. Each task counts down in a finally block,
        // so a setter that throws still releases the wait. EventQueue runs invokeLater tasks in
        // post order, so the decoration policy and UI defaults see the look and feel that
        // LAFSetter installed.
        final CountDownLatch setupSignal = new CountDownLatch(3);
	EventQueue.invokeLater(new Runnable() {
                public void run() {
                    try {
                        lafSetter.run();
                    } finally {
                        setupSignal.countDown();
                    }
                }
            });
        EventQueue.invokeLater(new Runnable() {
                public void run() {
                    try {
                        lafDecorationPolicySetter.run();
                    } finally {
                        setupSignal.countDown();
                    }
                }
            });
        EventQueue.invokeLater(new Runnable() {
                public void run() {
                    try {
                        uiDefaultUpdater.run();
                    } finally {
                        setupSignal.countDown();
                    }
                }
            });
        // An interrupt ends the wait early but restores the thread's interrupt flag. The finally
        // block still creates the singleton, so setApp happens on every path.
        try {
            setupSignal.await();
        } catch (final InterruptedException ignore) {
            Thread.currentThread().interrupt();
        } finally {
            setApp(new CInterMapperClientApp());  // set the singleton application instance
        }
	// Push order is the run order. ChooserCreator must precede DialogUIFixer, which fetches the
	// chooser with a blocking call. The bar's maximum of 9 covers the eight single-step
	// increments: two in ClientLogSetup and one each in PreferenceLoader, LicenseChecker,
	// SecureSocketsChecker, WindowComparatorFactory, ChooserCreator and
	// InitialSerialNumberChecker. AutoOpener then jumps the bar to its maximum.
	final GUIJobQueue jobQueue = new GUIJobQueue();

	jobQueue.pushJob(new ClientLogSetup(debugLog, maxDebugLines));
	jobQueue.pushJob(new ProgressBarSetup(splashScreen));
	jobQueue.pushJob(new EnvironmentChecker(splashScreen));
	jobQueue.pushJob(new PreferenceLoader());
	jobQueue.pushJob(new LicenseChecker(splashScreen));
	jobQueue.pushJob(new LogHeader());  // log debug info
	jobQueue.pushJob(new SecureSocketsChecker(splashScreen));
	jobQueue.pushJob(new WindowComparatorFactory());
	jobQueue.pushJob(new ChooserCreator());  // open chooser on the event thread

	jobQueue.pushJob(new DialogUIFixer());
	jobQueue.pushJob(new InitialSerialNumberChecker());

	final CommandLineOpener commandLineOpener = new CommandLineOpener(host, port, user, pw, mapNameList, file_name);
	jobQueue.pushJob(new AutoOpener(commandLineOpener, quitAfterOpeningMap));
	jobQueue.pushJob(new SplashCloser(splashScreen));
	jobQueue.pushJob(new TestEnder(host, port, user, mapNameList, quitAfterOpeningMap));
        jobQueue.start();
    }

    /**
     * Standalone entry point that runs only the preference expirer in test mode. On macOS the
     * preference properties are set first, because the Preferences factory and its storage
     * location are fixed when Preferences is first used.
     */
    public static class PrefsExpiration {
	public static void main(final String[] args) {
	    final String os = System.getProperty("os.name", "");
	    if (os.startsWith("Mac")) {
		System.setProperty("java.util.prefs.flushDelay", "300");
		String userRoot = System.getProperty("java.util.prefs.userRoot", null);
		if (userRoot == null) System.setProperty("java.util.prefs.userRoot", AppInfo.getSettingsDirectory()+"com.dalteren.InterMapper.client");
		System.setProperty("java.util.prefs.PreferencesFactory", "com.dalteren.mac.MacProxyPreferencesFactory");
	    }
	    PreferencesExpirer.TEST = true;
	    new PreferencesExpirer().run();
	}
    }

    /**
     * One startup step. It runs on the event thread with the shared progress bar, which it may
     * relabel and advance.
     */
    private interface GUIJob {
	public void run(final JProgressBar progressBar);
    }

    /**
     * Runs one job per event-thread turn and then reposts itself, so painting and input events can
     * be handled between startup steps. The list has no locking, so every pushJob call comes
     * before start.
     */
    private static class GUIJobQueue implements Runnable {
	private JProgressBar progressBar;
	private final LinkedList<GUIJob> queue;
	
	GUIJobQueue() {
	    queue = new LinkedList<GUIJob>();
	}
	
	public void start() {
	    EventQueue.invokeLater(this);
	}

	public void pushJob(final GUIJob job) {
	    queue.addLast(job);
	}
	
	public void run() {
	    GUIJob job = null;
	    while ((queue.size() > 0) && (job == null)) job = queue.removeFirst();
	    
	    if (job != null) {
		// The bar is created lazily on the first job. That job, ClientLogSetup, updates the bar
		// before ProgressBarSetup places it on the splash window.
		if (progressBar == null) createProgressBar();
		job.run(progressBar);
		EventQueue.invokeLater(this);
	    }
	}
	
	private void createProgressBar() {
	    // The range 0 to 9 matches the eight one-step advances plus AutoOpener's jump to the
	    // maximum.
	    progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 9);
	    progressBar.setStringPainted(true);
	    progressBar.setString("");

	    // On macOS the bar is indeterminate, so it animates instead of showing a fill level, and
	    // the step values mainly serve other platforms.
	    if (CUtils.isMac) progressBar.setIndeterminate(true);
	}
    }

    private static class ProgressBarSetup implements GUIJob {
	private final Window window;
	
	ProgressBarSetup(final Window w) {
	    window = w;
	}

	public void run(final JProgressBar progressBar) {
	    final JPanel bottom = new CGenericPanel(null);
	    bottom.setLayout(new BoxLayout(bottom, BoxLayout.PAGE_AXIS));

	    if (CUtils.isMac) bottom.add(Box.createVerticalStrut(6));
	    bottom.add(progressBar);

	    final JPanel labelPane = new CGenericPanel(null);
	    labelPane.setLayout(new BoxLayout(labelPane, BoxLayout.LINE_AXIS));
	    labelPane.setBorder(BorderFactory.createEmptyBorder(2, 4, 4, 4));
	    
	    String txt = GUIResources.getText("label", "Version {0}");
	    JLabel label = new JLabel(MessageFormat.format(txt, new Object[] { AppInfo.VERSION }));
	    final Font f = new Font("SansSerif", Font.PLAIN, 9);
	    label.setFont(f);
	    labelPane.add(label);
	    labelPane.add(Box.createHorizontalGlue());
	    label = new JLabel("Java "+System.getProperty("java.version", "?"));
	    label.setFont(f);
	    labelPane.add(label);
	    labelPane.add(Box.createHorizontalGlue());
	    label = new JLabel(AppInfo.COPYRIGHT);
	    label.setFont(f);
	    labelPane.add(label);
	    bottom.add(labelPane);
	    
	    window.add(bottom, BorderLayout.PAGE_END);
	    // Packs the window to fit the new panel, then paints its children at once through the
	    // window's own Graphics instead of waiting for a normal repaint. The Graphics object is
	    // disposed in finally even if painting throws.
	    window.pack();
	    final Graphics g = window.getGraphics();
	    try {
		window.paintComponents(g);
	    } finally {
		g.dispose();
	    }
	    window.repaint();
	}
    }

    private static class ClientLogSetup implements GUIJob {
	private final String debugLog;
	private final String maxDebugLines;
	
	ClientLogSetup(final String dbg, final String maxDbgLns) {
	    debugLog = dbg;
	    maxDebugLines = maxDbgLns;
	}
	
	public void run(final JProgressBar progressBar) {
	    progressBar.setValue(progressBar.getValue()+1);
	    
	    // A null line limit becomes -1. Only a positive value is applied to the debug frame below.
	    final int debugMax = maxDebugLines == null ? -1 : Integer.parseInt(maxDebugLines);
	    
	    final CDebugFrame debugFrame = CDebugFrame.getDebugFrame();
	    CDebug.setDebugFrame(debugFrame);
	    progressBar.setString(GUIResources.getText("label", "Configuring Client Debug Log..."));
	    String debug = debugLog;
	    // With no log configuration given, a debug.cfg file in the current working directory is
	    // used when it exists. The relative File resolves against the working directory that
	    // user.dir names.
	    if (debug == null) {
		final String dir = System.getProperty("user.dir");
		final String filename = "debug.cfg";
		if (new File(filename).exists()) {
		    CDebug.info("Found debug configuration file \""+filename+"\" in current working directory \""+dir+"\"");
		    debug = filename;
		}
	    }
	    final String txt;
	    if (debug != null) {
		final String msg = GUIResources.getText("label", "Using {0} to configure Debug output...");
		txt = MessageFormat.format(msg, new Object[] { String.valueOf(debug)});
	    } else {
		txt = GUIResources.getText("label", "Using preferences to configure Debug output...");
	    }
	    progressBar.setString(txt);
	    try {
		CDebug.configure(debug);
	    } catch (final IOException err) {
		CDebug.warn(null, "Could not configure the logging system from the configuration file: "+debug, err);
	    } finally {
		// Runs even when configure throws. The disk-logging flag comes from preferences only when
		// no configuration file was chosen, and it defaults to off.
		if (debug == null) {
		    CDebug.setLoggingToDisk(Preferences.userRoot().node("com/dalteren").getBoolean("logToFile", false));
		}
	    }

	    if (debugMax > 0) {
		debugFrame.setLineLimit(debugMax);
	    }
	    progressBar.setValue(progressBar.getValue()+1);
	}
    }
    
    /**
     * Shows a modal warning that connections cannot be encrypted and lets the user quit or
     * continue. goAhead holds the outcome for SecureSocketsChecker to read after run returns.
     */
    private static class UnencryptedContinueConfirmation implements Runnable, HierarchyListener {
	private final Window visibleWindow;
	private final String message;
	private boolean goAhead = false;
	
	UnencryptedContinueConfirmation(final String errMsg, final Window win) {
	    message = errMsg;
	    visibleWindow = win;
	}
	    
	public void run() {
	    // With a null window, JOptionPane returns its shared root frame. The frame's owned
	    // windows, such as the splash, are pushed back so they cannot cover the dialog.
	    final Frame parentFrame = JOptionPane.getFrameForComponent(visibleWindow);
	    Window[] windows = parentFrame.getOwnedWindows();
	    final boolean wasOnTop;
	    if (visibleWindow != null)
		wasOnTop = visibleWindow.isAlwaysOnTop();
	    else wasOnTop = false;
	    for (Window window : windows) window.toBack();

	    // Starts at NO_OPTION, so a dialog that throws leads to exit. NO_OPTION equals 1, which is
	    // also the position of Quit in the options array: glue at 0, Quit at 1, Continue at 2.
	    int action = JOptionPane.NO_OPTION;
	    try {
		final Component msg = OptionDialogFactory.constructMessageComponent(GUIResources.getText("errors", "This program can not make secure connections."), message);
		msg.addHierarchyListener(this);
		final Object ok = GUIResources.getText("button", "Continue");
		action = OptionDialogFactory.getOptionNow(
		    parentFrame,
		    msg,
		    GUIResources.getText("errors", "SSL Not Available"),
		    JOptionPane.DEFAULT_OPTION,
		    JOptionPane.WARNING_MESSAGE,
		    new Object[] { Box.createHorizontalGlue(), GUIResources.getText("button", "Quit"), ok },
		    ok,
		    CGenericDialog.APPLICATION_MODAL,
		    false
		);
	    } catch (final Throwable t) {
		CDebug.printStackTrace(t);
	    }
	    goAhead = action != JOptionPane.NO_OPTION;
	    if (!goAhead) {
		// Exits before restoring any windows. Only the continue path reaches the restore steps
		// below.
		CGenericApp.exit(0);
	    }
	    
	    // Brings windows forward in reverse order of the earlier toBack calls, which restores
	    // their original stacking. The original window's always-on-top flag is set again only if
	    // it had one.
	    for (int i = windows.length - 1; i >= 0; i--) windows[i].toFront();
	    if (visibleWindow != null) {
		if (wasOnTop) visibleWindow.setAlwaysOnTop(true);
		visibleWindow.repaint();
	    }
	}
	
	/**
	 * Fires when the message component is placed in a container. It climbs to the enclosing
	 * Window, raises it above everything, and then removes itself, so it acts only once.
	 */
	public void hierarchyChanged(final HierarchyEvent e) {
	    if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0L) {
		Component c = e.getChangedParent();
		while ((c != null) && (!(c instanceof Window)))
		    c = c.getParent();
		if (c instanceof Window) {
		    e.getChanged().removeHierarchyListener(this);
		    ((Window)c).setAlwaysOnTop(true);
		    ((Window)c).toFront();
		}
	    }
	}
    }
    
    /**
     * The platform path separator, a colon on Unix-like systems and a semicolon on Windows. It
     * delimits several map names inside the first map argument.
     */
    private static final String SEPARATOR = File.pathSeparator;

    private static String[] split(final String input, final char separator) {
	// Builds a one-character regex. Colon and semicolon have no special regex meaning, and
	// String.split drops trailing empty pieces, so "a:b:" yields a and b.
	return input.split(new String(new char[] { separator }));
    }

    /**
     * Returns the parsed port only when it lies between 1 and 65535. A null, empty, non-numeric or
     * out-of-range value gives 8181. For example, "443" gives 443, while "0", "70000" and "x" each
     * give 8181.
     */
    private static int portFromString(final String s) {
	int result;
	if ((s != null) && !s.isEmpty()) {
	    try {
		final int p = Integer.parseInt(s);
		result = (0 < p) && (p < 65536) ? p : 8181;
	    } catch (final Exception e) {
		result = 8181;
	    }
	} else result = 8181;
	return result;
    }

    /**
     * True when any element is a non-null, non-empty string. A null list, an empty list, or one
     * holding only nulls and empty strings gives false. A whitespace-only string counts as
     * non-empty here.
     */
    private static boolean isNonEmpty(final List<String> ml) {
	if (ml != null) {
	    for (String m : ml) if ((m != null) && !m.isEmpty()) return true;
	}
	return false;
    }

    /**
     * Opens what the command line named: a shortcut file, then a server, then its maps. When the
     * server is not ready yet, it registers as a change listener and runs again once that server
     * reports open. host can be filled in later and file_name is cleared after use, so a second
     * run does not repeat either step.
     */
    private static final class CommandLineOpener implements Runnable, ChangeListener {
	private String host;
	private final String portStr;
	private final String user;
	private final String pw;
	private final List<String> mapNameList;
	private String file_name;

        private CommandLineOpener(final String hostname, final String port, final String usr, final String pass, final List<String> mapNameList, final String file) {
	    host = hostname;
	    portStr = port;
	    user = usr;
	    pw = pass;
	    this.mapNameList = mapNameList;
	    file_name = file;
	}

	/**
	 * True only when all six inputs are absent or empty. AutoOpener uses this to decide whether
	 * the command line overrides the saved auto-open servers.
	 */
	public final boolean isEmpty() {
	    return
		((host == null) || host.isEmpty()) &&
		((portStr == null) || portStr.isEmpty()) &&
		((user == null) || user.isEmpty()) &&
		((pw == null) || pw.isEmpty()) &&
		!isNonEmpty(mapNameList) &&
		((file_name == null) || file_name.isEmpty());
	}

	private static void openMap(final String Host, final int Port, final String Map) {
	    if ((Map != null) && !Map.isEmpty()) {
		Chooser.openMap(Host, Port, Map, null, null, null);
	    }
	}

        /**
         * Only the first list element is split on the path separator. Later elements are opened as
         * whole names. For example, on Unix ["a:b", "c"] opens a, b and c. Callers reach this only
         * when isNonEmpty is true, so the list is not null.
         */
        private void openMaps(final String Host, final int Port) {
           int k = 0;
           for (String mapListElement : mapNameList) {
              if (k++ > 0) openMap(Host, Port, mapListElement);
              else if (mapListElement != null) {
                  if (!mapListElement.isEmpty()) {
                      for (String map : split(mapListElement, SEPARATOR.charAt(0))) openMap(Host, Port, map);
                  }
              }
           }
	}

        /**
         * First called from the auto-open daemon thread, where it passes itself as the listener.
         * If openServer returns null there, the method returns and waits for stateChanged to run
         * it again on the event thread. On that thread the listener is null, so maps open directly
         * rather than being posted to the event thread.
         */
        public final void run() {
            if (file_name != null) {
		openShortcut(new File(file_name));
		file_name = null;
	    }
	    final int port = portFromString(portStr);
	    final boolean haveMaps = isNonEmpty(mapNameList);
	    String hostname = null;
	    // On the console, a port or maps with no host means the local server. Its address is
	    // stored in host, so a later run reuses it. Its name goes only into the local hostname.
	    if ((host == null) && (haveMaps || (portStr != null)) && AppInfo.isConsole()) {
		ServiceURL localhostURL = KaliURL.getLocalHost();
		host = localhostURL.getAddress();
		hostname = localhostURL.getName();
	    }

	    final ChangeListener listener = SwingUtilities.isEventDispatchThread() ? null : this;
	    if ((host != null) && (Chooser.openServer(hostname, host, port, user, pw, listener) == null) && (listener != null)) return;
	    if (haveMaps) {
		if (listener == null) openMaps(host, port);
		else SwingUtilities.invokeLater(
		    new Runnable() {
			public void run() {
			    openMaps(host, port);
			}
		    }
		);
	    }
        }

        /**
         * Only ServerNode sources that report open cause a rerun. Such events must arrive on the
         * event thread, and this method throws otherwise, so the rerun opens maps directly.
         */
        public final void stateChanged(final ChangeEvent e) {
	    final Object source = e.getSource();
	    if (source instanceof ServerNode) {
		if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Change to command line map opener state was dispatched off EDT");
		final ServerNode server = (ServerNode)source;
		if (server.isOpen()) run();
	    }
	}
    }

    private static class AutoOpener implements GUIJob, Runnable {
	private final NonBlockingSemaphore semaphore;
	private final CommandLineOpener commandLineOpener;
	private final boolean testing;
	protected int progress;
	
	AutoOpener(final CommandLineOpener commandLineOpener, final String testTimeout) {
	    this.semaphore = new NonBlockingSemaphore();
	    this.commandLineOpener = commandLineOpener;
	    int time;
	    try {
		// The test timeout is given in seconds. For example, "30" gives 30000 ms and testing mode.
		// A null or non-numeric value throws NumberFormatException and gives -1, which means not
		// testing and leaves out the welcome window.
		time = Integer.parseInt(testTimeout) * 1000;
	    } catch (final NumberFormatException ignore) {
		time = -1;
	    }
	    testing = time >= 0;
	}

	/**
	 * Moves the auto-open work to a daemon thread, because it waits on the semaphore and must not
	 * block the event thread. It then fills the bar, because this is the last job that shows
	 * progress.
	 */
	public void run(final JProgressBar progressBar) {
	    progressBar.setString(GUIResources.getText("label", "Finishing up..."));
	    ThreadPool.runDaemon(this, "Auto-Open servers/maps");
	    progressBar.setValue(progressBar.getMaximum());
	}

	/**
	 * A one-shot Swing Timer, so the runnable fires once, on the event thread, after delay
	 * milliseconds.
	 */
	private static void runAfterOnEDT(final int delay, final Runnable runnable) {
	    final Timer t = new Timer(delay, new ActionListener() { public void actionPerformed(final ActionEvent e) { runnable.run(); } });
	    t.setRepeats(false);
	    t.start();
	}

	public void run() {
	    // Whenever this runnable is invoked on the event thread it re-dispatches itself to a
	    // daemon thread, because the wait further down would freeze the UI.
	    if (EventQueue.isDispatchThread()) {
		ThreadPool.runDaemon(this, "Auto-Open servers/maps");
		return;
	    }
	    final SerialNumber serial = SerialNumber.getCurrentSerialNumber();

	    if (AppInfo.isConsole() && ((serial == null) || !serial.isValidClientLicense() || serial.isSoftwareExpired())) {
		// Without a valid license the console retries later instead of opening anything
		GenericTimer.schedule(this, 1L, 0L, 0L);
		return;
	    }

	    final boolean isConsole = AppInfo.isConsole();
	    // Holds one count for this method while ServerOpeners are created, so the semaphore cannot
	    // clear early. The count is given back just before waitUntilClear below.
	    this.semaphore.increment();
	    final String pref;
	    final boolean chooserOpened;
	    if (isConsole) {
		pref = "/com/dalteren/console";

		// open the chooser on the auto-open thread
		Chooser.createChooser();
		Chooser chooser = Chooser.getInstanceNonBlocking();
		if (chooser != null) {
		    chooser.autoOpen();
		    chooserOpened = true;
		    if (!testing) {
			final IMConnection localhost = IMConnectionFactory.getConnection(KaliURL.getLocalHost());
			if ((localhost != null) && localhost.isConnected()) WelcomeWindow.show(semaphore);
		    }
		} else chooserOpened = false;
	    } else {
		pref = "/com/dalteren/autoopen";
		chooserOpened = false;
	    }

	    if (!this.semaphore.isClear()) {
		final Preferences autoOpenPrefs = Preferences.userRoot().node(pref);
		final boolean displayChooser = autoOpenPrefs.getBoolean("chooser", true);
		if (displayChooser) {
		    Chooser.display();
		}

		final Preferences loginPrefs = Preferences.userRoot().node("/com/dalteren/login");
		int maxProgress = 0;
		try {
		    final String[] names = autoOpenPrefs.childrenNames();  // server nodes
		    // Saved servers are skipped when the command line asked for something or when no saved
		    // server nodes exist. The chooser's own auto-open is used instead, and when no chooser
		    // exists yet this method is scheduled to run again.
		    if (((commandLineOpener != null) && !commandLineOpener.isEmpty()) || (names == null) || (names.length <= 0)) {
			if (!chooserOpened) {
			    final Chooser chooser = Chooser.getInstanceNonBlocking();
			    if (chooser != null) chooser.autoOpen();
			    else GenericTimer.schedule(this, 1L, 0L, 0L);
			}
		    } else {
			maxProgress = names.length;
			this.progress = 0;
			// When the chooser is not displayed, the watcher opens it if auto-opening stalls with
			// no window showing.
			if (!displayChooser) new NoWindowsHandler(maxProgress, semaphore);
			{
			    final StringBuilder strBuffer = new StringBuilder(45+45);
			    String host = null;
			    int port = -1;
			    for (final String address : names) {
				int mapIndex = 0;
				final Preferences prefs;
				List<Object> mapList = null;
				List<User> users = null;
				String key;
				byte[] ss;
				final int colon = address.lastIndexOf(':');
				// The console always targets the local server, whatever the node is called. Its
				// address and port are looked up once and reused for every saved node.
				if (isConsole) {
				    if (host == null) {
					final ServiceURL localhostURL = KaliURL.getLocalHost();
					host = localhostURL.getAddress();
				    }
				    if (port <= 0) {
					final ServiceURL localhostURL = KaliURL.getLocalHost();
					port = localhostURL.getPort();
				    }
				} else {
				    host = address.substring(0, colon);
				    port = colon > 0 ? portFromString(address.substring(colon + 1)) : 8181;
				}
				prefs = autoOpenPrefs.node(CUtils.escapePreferenceNode(address));
				final String name = prefs.get("name", host);
				// User child nodes are sorted by name so users log in in a stable order. The sort
				// is lexical, so a node named "10" comes before one named "2".
				final String[] userIndices = prefs.childrenNames();  // children will be User nodes
				if (userIndices != null) {
				    Arrays.sort(userIndices);
				    users = new LinkedList<User>();
				    for (int userIndex = 0; userIndex < userIndices.length; userIndex++) {
					final Preferences userNode = prefs.node(CUtils.escapePreferenceNode(userIndices[userIndex]));
					final String username = userNode.get("name", null);
					User user;
					if (username != null) {
					    final String realm = userNode.get("realm", null);
					    strBuffer.setLength(0);
					    // Builds the login node path from three parts: the escaped address, the
					    // realm (or \default\ when none is stored), and the user name (or
					    // \default\ when it is empty). For example, a user with no realm and an
					    // empty name uses address/\default\/\default\.
					    strBuffer.append(CUtils.escapePreferenceNode(address)).append('/');
					    if (realm != null) strBuffer.append(CUtils.escapePreferenceNode(realm));
					    else strBuffer.append("\\default\\");
					    strBuffer.append('/');
					    if (username.length() == 0) strBuffer.append("\\default\\");
					    else strBuffer.append(CUtils.escapePreferenceNode(username));

					    try {
						final String prefPath = strBuffer.toString();
						if (loginPrefs.nodeExists(prefPath)) {
						    final Preferences userLoginNode = loginPrefs.node(prefPath);
						    key = userLoginNode.get("key", null);
						    ss = userLoginNode.getByteArray("DIGEST-MD5", null);
						} else {
						    key = null;
						    ss = null;
						}
					    } catch (final BackingStoreException bse) {
						CDebug.error("Auto-Open", "Could not get login information for "+username, bse);
						key = null;
						ss = null;
					    }
					    // The user is marked to save login info only when a key or a stored digest
					    // was found.
					    user = new User(username, key);
					    user.setSASLDigestMD5_SS(ss);
					    user.setRealm(realm);
					    user.setSaveInfo((key != null) || (ss != null));
					} else user = null;
					if (user != null) users.add(user);

					// mapIndex is shared by all users of one server and is not reset between them.
					// The loop reads keys "0", "1" and so on until one is missing, then steps
					// back. If the first user holds keys 0 and 1, the next user's maps are read
					// from key "2" onward.
					if (mapList == null) mapList = new LinkedList<Object>();
					Object mapID;
					do {
					    mapID = userNode.get(String.valueOf(mapIndex++), null);  // keys are map indices, values are map IDs
					    if (mapID != null) mapList.add(mapID);
					    else mapIndex--;
					} while (mapID != null);
				    }
				}

				// new ServerOpener(name, host, port, userList, mapList, deviceListToo, semaphore)
				new ServerOpener(name, host, port, users, mapList, prefs.getBoolean("devicelist", false), semaphore);
				this.progress++;
			    }
			}
		    }
		} catch (final Throwable err) {
		    CDebug.printStackTrace(err);
		} finally {
		    // Forces progress to the node count even after an error, so the no-windows watcher
		    // stops treating auto-open as stalled.
		    this.progress = maxProgress;
		}
	    }

	    // Wait for the semaphore to clear:
	    synchronized (this.semaphore) {
		if (!this.semaphore.isClear()) {
		    this.semaphore.decrement();
		    try {
			this.semaphore.waitUntilClear();
		    } catch (final InterruptedException ignore) {
		    }
		}
	    }

	    // The command-line opener runs only after the saved servers have finished, so its windows
	    // open last.
	    if (commandLineOpener != null) commandLineOpener.run();

	    // After 800 ms, onCompletion runs on the event thread.
	    int delay = 800;
	    runAfterOnEDT(delay, new Runnable() { public void run() { onCompletion(); } });
	}

	/**
	 * Looks for a showing frame that is not a NoticeWindow and is more than 1 pixel wide and high.
	 * Frames 1 pixel or smaller in either dimension do not count.
	 */
	private static boolean hasOpenWindow() {
	    for (Frame f : Frame.getFrames())
		if ((!(f instanceof NoticeWindow)) && f.isShowing() && (f.getWidth() > 1) && (f.getHeight() > 1)) return true;
	    return false;
	}

	private static Runnable chooserOpener = new Runnable() {
		public void run() {
		    if (!hasOpenWindow()) Chooser.display();
		}
	    };

	/**
	 * Posts three tasks in order: show the chooser if no window is open, check the serial number,
	 * and start the slideshow if it is enabled.
	 */
	private void onCompletion() {
	    EventQueue.invokeLater(chooserOpener);
	    EventQueue.invokeLater(new SerialNumberChecker());
	    EventQueue.invokeLater(new SlideshowStarter());
	}

	/**
	 * Polls during auto-open, first after 250 ms and then every 750 ms. It stops once the
	 * semaphore clears, the chooser is visible, or any window is open. When progress has not
	 * advanced since the last tick, it queues itself as a modal-dialog job that may open the
	 * chooser.
	 */
	private class NoWindowsHandler implements ActionListener, Runnable {
	    private final Timer timer;
	    private final NonBlockingSemaphore blockingSemaphore;
	    private int lastProgress;
	    private boolean restart;

	    NoWindowsHandler(final int max, final NonBlockingSemaphore sema) {
		this.blockingSemaphore = sema;
		this.lastProgress = -1;
		this.timer = new Timer(750, this);
		this.timer.setCoalesce(true);
		this.timer.setInitialDelay(250);
		this.timer.setRepeats(true);
		this.timer.start();
	    }

	    public void actionPerformed(final ActionEvent evt) {
		this.restart = false;
		if (this.blockingSemaphore.isClear() || Chooser.getInstanceBlocking().isVisible() || hasOpenWindow()) timer.stop();
		else {
		    final int currentProgress = AutoOpener.this.progress;
		    // Stalling needs two ticks: the first only records progress. For example, ticks that
		    // read 2 and then 2 again count as stalled.
		    if ((this.lastProgress >= 0) && (currentProgress <= this.lastProgress)) {
			if (WindowManager.isQueuedModalDialogShowing()) {
			    this.restart = true;
			    // When a queued modal dialog is already showing, the timer is stopped and flagged
			    // to restart. The new initial delay equals the normal 750 ms delay, so polling
			    // resumes one full period later.
			    this.timer.setInitialDelay(this.timer.getDelay());
			    this.timer.stop();
			}
			WindowManager.showModalDialogLater(this);
		    }
		    this.lastProgress = currentProgress;
		}
	    }

	    /**
	     * A restart run only resumes polling. Otherwise the chooser opens only if auto-open is
	     * still pending and progress has not moved since the tick that queued this run.
	     */
	    public void run() {
		if (this.restart) {
		    this.timer.restart();
		    return;
		}
		if (!this.blockingSemaphore.isClear() && !Chooser.getInstanceBlocking().isVisible()) {
		    if (this.lastProgress < AutoOpener.this.progress) return;
		    EventQueue.invokeLater(chooserOpener);
		}
		this.timer.stop();
	    }
	}
    
	private static class SlideshowStarter implements Runnable {
	    public void run() {
		final Preferences prefs = Preferences.userRoot().node("/com/dalteren/remote/slideshow");
		final boolean startSlideshow = prefs.getBoolean("at_startup", false);
		// Uses the stored rotation period, or 60 if none is stored. The dialog stores seconds;
		// rotateMapWindows takes milliseconds.
		if (startSlideshow) RotateWindowsAction.rotateMapWindows(prefs.getInt("period", 60) * 1000);
	    }
	}
    }

    private static class SerialNumberChecker implements Runnable {
        /**
         * Registers the version-update listener before checking the serial number. With no
         * license, an invalid one, or expired software, it offers a trial license. Otherwise it
         * asks about version checks only when version checking is enabled and no answer is stored.
         */
        public void run() {
	    final CIMVersionUpdater u = new CIMVersionUpdater();
	    VersionCheckTimer.addNewVersionListener(u);
	    SNUtilities.checkCurrentSerialNumber(true);

	    final SerialNumber serial = SerialNumber.getCurrentSerialNumber();
	    if ((serial == null) || !serial.isValidClientLicense() || serial.isSoftwareExpired()) {
		CIMVersionUpdater.askUserWantsTrialLicense();
	    } else if (serial.isValidClientLicense() && !serial.isSoftwareExpired() && VersionCheckTimer.isEnabled() &&
		       (Preferences.userRoot().node("/com/dalteren").get("version_check_enabled", null) == null)) {
                CIMVersionUpdater.askUserWantsVersionChecks();
	    }
        }
    }

    private static class SecureSocketsChecker implements GUIJob {
	private final Window window;
	
	SecureSocketsChecker(final Window win) {
	    window = win;
	}

	/**
	 * Any failed check becomes an exception whose message is shown in the continue-or-quit dialog.
	 * The checks are the secure socket factory, the JCE provider and its version, and an SSL
	 * context. The bar advances only if the user continues.
	 */
	public void run(final JProgressBar progressBar) {
	    progressBar.setString(GUIResources.getText("label", "Checking availability of secure sockets..."));
	    boolean goAhead = true;
	    try {
		String reason = GUIResources.getText("errors", "All connections made by this client will be unencrypted.");
		final SocketFactory secureSocketFactory = SocketFactory.getSecureSocketFactory();
		if (secureSocketFactory == null) {
		    throw new Exception(GUIResources.getText("errors", "SSL libraries are not available.")+"\n"+reason);
		}

		CDebug.addProfileDetail("Security Providers: " + Arrays.toString(Security.getProviders()));
		final Provider sunJCE = Security.getProvider("SunJCE");
		if (sunJCE == null) {
		    throw new Exception(GUIResources.getText("errors", "SunJCE library not found.")+"\n"+reason);
		}

		// The provider version is a double. For example, 1.2 is below 1.4 and is treated as
		// obsolete. On macOS, an old provider jar found in the system extensions folder gets a
		// more specific message naming that file.
		final double version = sunJCE.getVersion();
		if (version < 1.4) {
		    if (CUtils.isMac) {
			final File badJar = new File("/Library/Java/Extensions/sunjce_provider.jar");
			if (badJar.exists()) {
			    final String errMsg = GUIResources.getText("errors", "The SunJCE library is obsolete.")+"\n"+GUIResources.getText("errors", "Please move or delete {0}.");
			    throw new Exception(MessageFormat.format(errMsg, badJar));
			}
		    }
		    throw new Exception(GUIResources.getText("errors", "SunJCE library is obsolete.")+"\n"+reason);
		}

		Object obj = null;
		try {
		    Method m;
		    // Calls getSSLContext reflectively as a static method. A missing method, a linkage
		    // error or a null result all end in the exception below. Exceptions thrown by invoke
		    // itself reach the outer catch directly.
		    m = secureSocketFactory.getClass().getMethod("getSSLContext", (Class[])null);
		    obj = m.invoke(null, (Object[])null);
		} catch (final IncompatibleClassChangeError err) {
		    CDebug.printStackTrace(err);
		} catch (final LinkageError classerr) {
		    CDebug.printStackTrace(classerr);
		} catch (final NoSuchMethodException nomethod) {
		    CDebug.printStackTrace(nomethod);
		}
		if (obj == null) {
		    throw new GeneralSecurityException(GUIResources.getText("errors", "Unable to create SSLContext.\nNormal, unencrypted connections will still work."));
		}
	    } catch (final Exception e) {
		CDebug.warn("Socket", "Exception while loading SecureSocketFactory.", e);
		final UnencryptedContinueConfirmation checker = new UnencryptedContinueConfirmation(e.getMessage(), window);
		// Startup jobs run on the event thread, so the dialog normally runs directly.
		// invokeAndWait covers other callers, and goAhead is read only after the dialog has
		// returned.
		if (EventQueue.isDispatchThread()) checker.run();
		else {
		    try {
			EventQueue.invokeAndWait(checker);
		    } catch (final Throwable err) {
			CDebug.printStackTrace(err);
		    }
		}
		goAhead = checker.goAhead;
	    }
	    if (!goAhead) {
		CGenericApp.exit(0);
	    }
	    progressBar.setValue(progressBar.getValue()+1);
	}
    }

    /**
     * Removes nodes under /com/dalteren/remote whose "timestamp" is older than 180 days. Matching
     * nodes without a timestamp are stamped now, so their 180 days count from the first run that
     * sees them.
     */
    private static class PreferencesExpirer implements Runnable {
	/**
	 * 180 days in milliseconds: 180 × 24 × 60 × 60 × 1000 = 15,552,000,000. The long suffixes keep
	 * this from overflowing int, whose limit is about 2.1 billion.
	 */
	private static final long PREF_LIFETIME = 180L * 24L * 60L * 60L * 1000L;
	/**
	 * Fixed when the class is initialized, so every node stamped in one run gets the same value,
	 * and the cutoff stays constant across the passes in test mode.
	 */
	private static final long NOW = System.currentTimeMillis();
	private static final long OLDEST_ALLOWED = NOW - PREF_LIFETIME;
	private static boolean TEST = false;
		
	public void run() {
	    // The Matchers are reused through reset, and a node qualifies only when its whole absolute
	    // path matches one of the patterns.
	    final Matcher[] includeRegexes = new Matcher[] {
		// match connection nodes, which reside directly under the windows node
		Pattern.compile("/com/dartware/remote/windows/g[0-9a-fA-F]{8,}[0-9a-fA-F\\.\\:]+:[0-9]+").matcher(""),
		Pattern.compile("/com/dartware/remote/windows/c[0-9a-fA-F]{8,}\\.[0-9a-fA-F]+[0-9a-fA-F\\.\\:]+:[0-9]+").matcher(""),
		// match nodes under a map status window
		Pattern.compile("/com/dartware/remote/windows/g[0-9a-fA-F]{8,}[0-9a-fA-F\\.\\:]+:[0-9]+/map/status/[^/]+").matcher(""),
		Pattern.compile("/com/dalteren/remote/windows/interfaces/g[0-9a-fA-F]{8,}/[^/]+").matcher(""),
		Pattern.compile("/com/dalteren/remote/windows/Info for.*").matcher(""),
	    };

	    // In test mode, expire twice and print node statistics before and after each pass
	    if (TEST) {
		System.out.println("Expiring everything older than "+new java.util.Date(OLDEST_ALLOWED));
		final int[] beforeStats = getPrefCounts();
		expirePrefs(Preferences.userRoot().node("/com/dalteren/remote"), includeRegexes);
		final int[] afterStats = getPrefCounts();
		System.out.println("Double checking...");
		expirePrefs(Preferences.userRoot().node("/com/dalteren/remote"), includeRegexes);
		final int[] lastStats = getPrefCounts();
		System.out.println("Before:\t"+beforeStats[0]+"\t"+beforeStats[1]+"\t"+beforeStats[2]+"\toldest = "+beforeStats[3]);
		System.out.println("After: \t"+afterStats[0]+"\t"+afterStats[1]+"\t"+afterStats[2]+"\toldest = "+afterStats[3]);
		System.out.println(" delta:\t"+(beforeStats[0]-afterStats[0])+"\t"+(beforeStats[1]-afterStats[1])+"\t"+(beforeStats[2]-afterStats[2]));
		System.out.println("Final: \t"+lastStats[0]+"\t"+lastStats[1]+"\t"+lastStats[2]+"\toldest = "+lastStats[3]+"\t"+new Date(lastStats[3] * 1000L));
		System.out.println(" delta:\t"+(afterStats[0]-lastStats[0])+"\t"+(afterStats[1]-lastStats[1])+"\t"+(afterStats[2]-lastStats[2]));
	    } else expirePrefs(Preferences.userRoot().node("/com/dalteren/remote"), includeRegexes);
	}

	private static void expirePrefs(final Preferences node, final Matcher... includeRegexes) {
	    // A positive timestamp older than the cutoff removes the node with its whole subtree. A
	    // newer stamp keeps the node and the method descends into it. A node with no timestamp
	    // gets stamped with NOW only if its path matches, and its children are still visited.
	    final long timestamp = node.getLong("timestamp", -1L);
	    if (timestamp > 0L) {
		if (timestamp < OLDEST_ALLOWED) {
		    try {
			if (TEST) System.out.println("-- "+node);
			// Any failure to remove is ignored. The early return below avoids touching children of
			// a node that may be gone.
			node.removeNode();  // subsequent operations on this node will fail (except #name(), #getParent(), etc.)
		    } catch (final Throwable ignore) {}
		    return;  // purged entire node sub-branch, so no need to descend further
		}
	    } else {
		final String path = node.absolutePath();
		boolean requiresTimestamp = false;
		int k = 0;
		while (!requiresTimestamp && (k < includeRegexes.length)) {
		    requiresTimestamp = includeRegexes[k].reset(path).matches();
		    k++;
		}
		if (requiresTimestamp) {
		    node.putLong("timestamp", NOW);
		    if (TEST) System.out.println("++ "+node);
		}
	    }
	    final String[] children;
	    try {
		// If listing children fails, for example because the node was removed during the
		// traversal, this branch is abandoned quietly.
		children = node.childrenNames();
	    } catch (final Throwable t) {
		return;
	    }
	    if (children != null) {
		for (final String child : children) {
		    try {
			// nodeExists skips children removed since the listing, and node(child) is never called
			// for them, so a removed node is not recreated.
			if (node.nodeExists(child)) expirePrefs(node.node(child), includeRegexes);
		    } catch (final BackingStoreException ignore) {
		    }
		}
	    }
	}

	/** Return: count, count w/ timestamps, count with timestamps older than {@link #OLDEST_ALLOWED OLDEST_ALLOWED}, and the
	  * oldest unix timestamp found (the current time if none is older).
	  */
	private static int[] getPrefCounts() {
	    final int[] totals = new int[4];
	    Arrays.fill(totals, 0);
	    // Seeds the oldest-timestamp slot with the current time in seconds, so it keeps that value
	    // when no older stamp exists.
	    totals[3] = (int)(System.currentTimeMillis() / 1000L);
	    getPrefCounts(Preferences.userRoot().node("/com/dalteren/remote"), totals);
	    return totals;
	}

	private static void getPrefCounts(final Preferences prefs, final int[] totals) {
	    totals[0]++;
	    final long timestamp = prefs.getLong("timestamp", -1L);
	    if (timestamp > 0L) {
		totals[1]++;
		// Stamps are stored in milliseconds but tracked in seconds. For example, 5000 ms becomes 5
		// s, which is the unit used when printing the oldest time.
		if (timestamp / 1000L < totals[3]) totals[3] = (int)(timestamp / 1000L);
		if (timestamp < OLDEST_ALLOWED) {
		    totals[2]++;
		    System.out.println("- "+prefs);
		} else {
		    System.out.println("* "+prefs);
		}
	    }
	    final String[] children;
	    try {
		children = prefs.childrenNames();
	    } catch (final BackingStoreException bse) {
		bse.printStackTrace();
		return;
	    }
	    for (final String child : children) {
		try {
		    if (prefs.nodeExists(child)) getPrefCounts(prefs.node(child), totals);
		} catch (final BackingStoreException bse) {
		    bse.printStackTrace();
		}
	    }
	}
    }

    private static class WindowComparatorFactory implements GUIJob {
	/**
	 * Installs the Window menu ordering. It runs before ChooserCreator so that later windows are
	 * sorted with it.
	 */
	public void run(final JProgressBar progressBar) {
	    progressBar.setString(GUIResources.getText("label", "Creating and setting Window menu Comparator..."));
	    WindowManager.setComparator(new WindowComparator());
	    progressBar.setValue(progressBar.getValue()+1);
	}
    }
    
    private static class WindowComparator implements Comparator<Window> {
        /**
         * CGenericFrame windows sort before all others and compare among themselves with their own
         * compareTo. Other windows compare by title using StringComparator. Only the sign of -5
         * and 5 matters.
         */
        public int compare(final Window win1, final Window win2) {
            int cmp;
            if (win1 instanceof CGenericFrame) {
                if (win2 instanceof CGenericFrame) cmp = ((CGenericFrame)win1).compareTo((CGenericFrame)win2);
                else cmp = -5;
            } else if (win2 instanceof CGenericFrame) {
                cmp = 5;
            } else {
                cmp = StringComparator.INSTANCE.compare(WindowManager.getTitle(win1), WindowManager.getTitle(win2));
            }
            return cmp;
        }
    }

    /**
     * Reopens one saved server. It logs in each stored user in turn, then opens each saved map,
     * then optionally opens the device list. Each login is tracked on runSemaphore, and only the
     * newest change listener may continue the sequence. The shared semaphore is held only when
     * there are users or maps, and it is released once.
     */
    private static class ServerOpener implements Runnable {
	private final NonBlockingSemaphore semaphore;
	private final NonBlockingSemaphore runSemaphore;
	private final List<Object> mapList;
	private final List<User> users;
	private final boolean openDeviceList;
	private AbstractIMNode node;
	private ChangeListener lastChangeListener;
	private boolean decrementedSemaphore = false;

	ServerOpener(final String name, final String host, final int port, final List<User> userList, final List<Object> maps, final boolean deviceListToo, final NonBlockingSemaphore sema) {
	    this.users = userList;
	    this.mapList = maps;
	    this.openDeviceList = deviceListToo;
	    // With no users and no maps there is nothing to wait for. semaphore stays null, and this
	    // opener never touches the shared count.
	    if (((this.users != null) && !this.users.isEmpty()) || ((this.mapList != null) && !this.mapList.isEmpty())) {
		this.semaphore = sema;
		this.semaphore.increment();
	    } else {
		this.semaphore = null;
	    }

	    final User user;
	    // The first user is removed here for the initial open. Any remaining users are handled one
	    // by one in run.
	    if ((this.users != null) && !this.users.isEmpty()) user = this.users.remove(0);
	    else user = null;
	    this.runSemaphore = new NonBlockingSemaphore();
	    // The pending login is counted and the new listener stored under one lock, so a listener
	    // firing on another thread sees both together.
	    synchronized (this.runSemaphore) {
		this.runSemaphore.increment();
		this.lastChangeListener = new ServerNodeChangeListener();
	    }
	    this.node = Chooser.openServer(name, host, port, user, null, this.lastChangeListener);
	    // When openServer returns a node that is already open, no change event may follow. The
	    // constructor therefore consumes the pending count itself and continues at once if nothing
	    // else is pending.
	    if ((this.node != null) && this.node.isOpen()) {
		final boolean runNow;
		synchronized (this.runSemaphore) {
		    if (!this.runSemaphore.isClear()) this.runSemaphore.decrement();
		    runNow = this.runSemaphore.isClear();
		}
		if (runNow) run();
	    }
	}

	/**
	 * Works through the server's work across several calls. Example with users A and B and maps m1
	 * and m2: the constructor logs in A, then run logs in B and returns. The next run moves to the
	 * event thread, opens m1 and reposts. Then it opens m2, and with both lists empty it opens the
	 * device list if asked and releases the shared semaphore.
	 */
	public void run() {
	    if ((this.node != null) && this.node.isOpen()) {
		final ServiceURL url = this.node.getURL();
		if ((users != null) && !this.users.isEmpty()) {
		    final User user = this.users.remove(0);
		    synchronized (this.runSemaphore) {
			this.runSemaphore.increment();
			this.lastChangeListener = new ServerNodeChangeListener();
		    }
		    final Component parent = null;
		    Chooser.openServer(this.node.getServer(), url.getAddress(), url.getPort(), user, parent, this.lastChangeListener);
		    return;
		}

		// Maps are opened only on the event thread. A call from another thread reposts itself and
		// returns.
		if (!EventQueue.isDispatchThread()) {
		    EventQueue.invokeLater(this);
		    return;
		}

		if ((this.mapList != null) && !this.mapList.isEmpty()) {
		    Object mapID;
		    // Skips null map IDs at the front of the list. After a map opens, this runnable is
		    // posted again to open the next one.
		    do {
			mapID = this.mapList.remove(0);
		    } while ((mapID == null) && !this.mapList.isEmpty());
		    if (mapID != null) {
			if (url != null) {
			    // openMap(server, port, name, id, username, password)
			    Chooser.openMap(url.getAddress(), url.getPort(), null, mapID, null, null);
			}
			EventQueue.invokeLater(this);
		    }
		}
	    }
	    // With nothing left to do, the optional device list opens and the shared count is
	    // released. The flag in decrementSemaphore makes repeated passes harmless.
	    if (((this.users == null) || this.users.isEmpty()) && ((this.mapList == null) || this.mapList.isEmpty())) {
		if (this.openDeviceList && (this.node != null) && this.node.isOpen()) {
		    final ServiceURL url = this.node.getURL();
		    if (url != null) {
			Chooser.openDeviceList(url.getAddress(), url.getPort());
		    }
		}
		if (this.semaphore != null) decrementSemaphore();
	    } else if (this.semaphore != null) {
		// The count is released here only when no login is still pending, that is, when
		// runSemaphore is clear.
		if (((this.node == null) || !this.node.isOpen()) && this.runSemaphore.isClear()) {
		    // The server did not open (e.g. the login was cancelled), so release the semaphore
		    decrementSemaphore();
		}
	    }
	}

	private void decrementSemaphore() {
	    // Synchronizes on the shared semaphore, the same lock AutoOpener holds when it gives back
	    // its own count. The flag limits each opener to one decrement.
	    synchronized (this.semaphore) {
		if (!this.decrementedSemaphore && !this.semaphore.isClear()) {
		    this.semaphore.decrement();
		    this.decrementedSemaphore = true;
		}
	    }
	}

	private class ServerNodeChangeListener implements ChangeListener {
	    /**
	     * Every listener consumes one pending count, but only the most recently registered one
	     * continues the sequence, so events from earlier logins cannot start a second pass. The
	     * event's ServerNode replaces node, which covers a constructor call that returned null.
	     */
	    public void stateChanged(final ChangeEvent e) {
		final Object source = e.getSource();
		final ServerNode server = source instanceof ServerNode ? (ServerNode)source : null;
		final boolean runNow;
		synchronized (runSemaphore) {
		    if (!runSemaphore.isClear()) ServerOpener.this.runSemaphore.decrement();
		    runNow = ServerOpener.this.runSemaphore.isClear() && (ServerOpener.this.lastChangeListener == this);
		}
		if (runNow) {
		    if (server != null) ServerOpener.this.node = server;
		    ServerOpener.this.run();
		}
	    }
	}
    }

    //--  CGenericApp overrides

    public final boolean supportsPreferences() {
	return true;
    }

    public final void openPreferencesUI() {
	ClientPreferencesAction.openPreferences();
    }

    public final void doAbout() {
	CIMDocFrame.aboutAction.actionPerformed(null);
    }

    public final void doQuit() {
	exit(0);
    }

    public final boolean hasQuit() {
	// False when no exit handler is installed.
	final ExitHandler handler = getExitHandler();
	return (handler != null) && handler.hasExited();
    }

    public final void doOpenFile(final File aFile) {
	openShortcut(aFile);
    }


    //--  preferences and related startup handling

    /** Alters default Locale and TimeZone.
     */
    private static void checkLocale() {
	// Change the default locale if the preferences name a supported language; otherwise drop the locale preferences.
	final Preferences prefs = Preferences.userRoot().node("/com/dalteren/locale");
	// The stored language is applied only when the "locales" system property contains it as a
	// case-insensitive substring, with "en" always added to that list. For example, locales "de
	// fr" become "en de fr", so en and de are accepted but ja is not. An unsupported language
	// removes the locale node, so it is not tried again.
	final String language = prefs.get("language", "");
	if ((language != null) && (language.trim().length() > 0)) {
	    final String country = prefs.get("country", "");
	    final String variant = prefs.get("variant", "");
	    String localeList = System.getProperty("locales", "");
	    if (!localeList.contains("en")) localeList = "en "+localeList;
	    if (localeList.toLowerCase().contains(language.toLowerCase())) Locale.setDefault(new Locale(language, country, variant));
	    else try {
		prefs.removeNode();
	    } catch (final BackingStoreException ignore) {
	    }
	}

	// Change the default timezone if one is stored in our own preferences.
	final String timezone = Preferences.userRoot().node("/com/dalteren").get("timezone", null);
	// An unrecognized zone ID makes TimeZone.getTimeZone return GMT, which then becomes the
	// default.
	if (timezone != null) TimeZone.setDefault(TimeZone.getTimeZone(timezone));
    }

    private static void openShortcut(final File aFile) {
	LoadShortcutAction.openMapShortcut(aFile);
    }

    /**
     * Imports the old preferences file once if it exists and is not empty. Otherwise it checks
     * that sync and flush on /com/dalteren really store a test value.
     */
    private static void loadPreferences() {
	final String oldPrefs = AppInfo.getOldPreferencesFile();
	final File file;
	if (oldPrefs != null) file = new File(oldPrefs);
	else file = null;

	// Importing needs an old-format preferences file that exists and is not empty. On macOS it is
	// also skipped once the license agreement flag is stored.
	boolean load_1_3_prefs = (file != null) && file.exists() && (file.length() > 0L);
	if (load_1_3_prefs && CUtils.isMac) {
	    // Don't import 1.3 prefs if the license has already been agreed to
	    load_1_3_prefs = !Preferences.userRoot().node("/com/dalteren").getBoolean("AgreedToLicense", false);
	}
	if (load_1_3_prefs) {
	    InputStream in = null;
	    try {
		in = new BufferedInputStream(new FileInputStream(file), 2048);
	    } catch (final FileNotFoundException uhoh) {
		CDebug.printStackTrace(uhoh);
		CDebug.error("Preferences", "Unable to open preferences file: "+(file != null ? file.getPath(): null));
		CDebug.error("Preferences", uhoh.getMessage());
	    }

	    if (in != null) {
		boolean valid = true;
		try {
		    final DataInputStream filter = new DataInputStream(in);
		    try {
			// Check the file header:
			if (filter.readUTF().equals("IMR")) {  // file is in new format: verify checksum
			    final long checksum = filter.readLong();
			    final Checksum sum = new CRC32();
			    try {
				new Importer().parse(new CheckedInputStream(new InflaterInputStream(in), sum));
			    } catch (final SAXException e) {
				throw new InvalidPreferencesFormatException(e);
			    }
			    valid = sum.getValue() == checksum;
			}
		    } finally {
			filter.close();
		    }
		    in.close();
		    // Off macOS, the file is deleted after reading and valid is forced true, so a checksum
		    // mismatch alone does not clear the settings there. Read or format errors still reach
		    // the catch blocks below.
		    if (!CUtils.isMac) {
			// on Mac OS X, the user must remove the old prefs file...
			if (file != null) file.delete();
			valid = true;
		    }
		} catch (final IOException io) {
		    CDebug.error("Preferences", "Unable to open preferences due to IOException!");
		    CDebug.error("Preferences", io.getMessage());
		    valid = false;
		} catch (final InvalidPreferencesFormatException preferr) {
		    CDebug.error("Preferences", "Preferences are in an invalid format!");
		    CDebug.error("Preferences", preferr.getMessage());
		    valid = false;
		} finally {
		    try {
			in.close();
		    } catch (final IOException ioerror) {
			CDebug.error("Preferences", "Unable to close stream for file "+(file != null ? file.getPath(): null), ioerror);
		    }

		    // An invalid import clears the keys written to /com/dalteren itself; child nodes are
		    // left in place.
		    if (!valid) {
			// If method did not complete correctly, make sure to clear former attempt's settings
			try {
			    Preferences.userRoot().node("/com/dalteren").clear();
			} catch (final BackingStoreException e) {
			    CDebug.printStackTrace(e);
			}
		    }
		}
	    }
	} else {
	    // With no file to import, this checks that the preference store works: it writes
	    // prefstest, syncs or flushes, and reads the value back through a fresh lookup from the
	    // root. Failures are only logged, and the test key stays stored with the value "flush".
	    Preferences userRoot = null;
	    Preferences prefs = null;
	    try {
		userRoot = Preferences.userRoot();
		prefs = userRoot.node("/com/dalteren");
	    } catch (final Throwable t) {
		CDebug.warn("Preferences", "Unable to access user preferences.", t);
	    }
	    if (prefs != null) {  // prefs is null if the user preferences could not be accessed
		try {
		    prefs.put("prefstest", "sync");
		    prefs.sync();
		    if (userRoot == null) CDebug.warn("Preferences", "userRoot is null in startup Preferences.sync test!");
		    else if (!"sync".equals(userRoot.node("/com/dalteren").get("prefstest", ""))) {
			CDebug.warn("Preferences", "Preferences.sync did not appear to work.");
		    }
		} catch (final Throwable t) {
		    CDebug.warn("Preferences", "Unable to sync user preferences.", t);
		}

		try {
		    prefs.put("prefstest", "flush");
		    prefs.flush();
		    if (userRoot == null) CDebug.warn("Preferences", "userRoot is null in startup Preferences.flush test!");
		    else if (!"flush".equals(userRoot.node("/com/dalteren").get("prefstest", ""))) {
			CDebug.warn("Preferences", "Preferences.flush() did not appear to work.");
		    }
		} catch (final Throwable t) {
		    CDebug.warn("Preferences", "Unable to flush user preferences.", t);
		}
	    }
	}
    }

    private static class LogHeader implements GUIJob {
	/**
	 * Writes a timestamp and a welcome line to the debug log. It does not advance the progress
	 * bar.
	 */
	public void run(final JProgressBar progressBar) {
	    CDebug.debug(null, new ISO8601DateFormat().format(new Date()));
	    CDebug.info(null, new StringBuilder("Welcome to ").append(AppInfo.toText()).toString());
	}
    }

    private static class ChooserCreator implements GUIJob {
	public void run(final JProgressBar progressBar) {
	    progressBar.setString(GUIResources.getText("label", "Loading server list window..."));
	    try {
		// Create the chooser by reflection
		final Class<?> clazz = Class.forName("com.dalteren.intermapper.Chooser");
		final Method m = clazz.getMethod("createChooser", (Class[])null);
		m.invoke(null, (Object[])null);
	    } catch (final InvocationTargetException ite) {
		CDebug.printStackTrace(ite.getTargetException());
	    } catch (final Throwable t) {
		CDebug.printStackTrace(t);
	    }
	    progressBar.setValue(progressBar.getValue()+1);
	}
    }

    /** Chooses and installs the Look & Feel.
     */
    private static class LAFSetter implements Runnable {
	/**
	 * The "com.dalteren.laf" property accepts Motif, Metal, Aqua, or names starting with "win" or
	 * "gtk". Other non-empty values print a warning, and empty ones quietly use the default. The
	 * default is Metal when preferred, otherwise the system look and feel, with Motif replaced by
	 * the cross-platform one. Failure to install falls back to the system look and feel.
	 */
	public void run() {
	    
	    try {
		GraphicsEnvironment genv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// A failure here is printed and ignored, so choosing the look and feel still goes ahead.
		genv.preferLocaleFonts();
	    } catch (final Throwable t) {
		t.printStackTrace();
	    }
	    
	    // Select the appropriate Look & Feel based on the "com.dalteren.laf" property (or defaults)
	    boolean isMetalLookAndFeel = false;
	    boolean haveValidUserLAFPreference = false;
	    String laf = System.getProperty("com.dalteren.laf", null);
	    if (laf != null) {
		if ("Motif".equalsIgnoreCase(laf)) {
		    laf = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
		    haveValidUserLAFPreference = true;
		} else if ("Metal".equalsIgnoreCase(laf)) {
		    laf = "javax.swing.plaf.metal.MetalLookAndFeel";
		    haveValidUserLAFPreference = true;
		    isMetalLookAndFeel = true;
		} else if (laf.toLowerCase().startsWith("win")) {
		    laf = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
		    haveValidUserLAFPreference = true;
		} else if (laf.toLowerCase().startsWith("gtk")) {
		    laf = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
		    haveValidUserLAFPreference = true;
		} else if ("Aqua".equalsIgnoreCase(laf)) {
		    laf = "apple.laf.AquaLookAndFeel";
		    haveValidUserLAFPreference = true;
		} else {
		    if (!laf.isEmpty()) System.err.println("Unrecognized Look And Feel (\""+laf+"\"): will use \""+(WindowManager.PREFER_METAL ? "Metal" : "Native")+"\" LAF");
		    laf = null;  // use defaults
		}
	    }

	    if (laf == null) {
		if (WindowManager.PREFER_METAL) {
		    laf = "javax.swing.plaf.metal.MetalLookAndFeel";
		} else {
		    // Use the system LAF, but fall back to the cross-platform LAF instead of Motif
		    laf = UIManager.getSystemLookAndFeelClassName();
		    if ("com.sun.java.swing.plaf.motif.MotifLookAndFeel".equals(laf)) {
			laf = UIManager.getCrossPlatformLookAndFeelClassName();
		    }
		}
	    } else {
		// An explicit non-Metal choice on a platform that prefers Metal is kept, with a warning
		// that its support is limited.
		if (haveValidUserLAFPreference && WindowManager.PREFER_METAL && !isMetalLookAndFeel) {
		    System.err.println("Support for the \""+laf+"\" LAF is limited on this platform");
		    System.out.println("Please revert to the default (\"Metal\") if the UI does not behave as expected");
		}
	    }
	    // If the chosen look and feel cannot be installed, the system one is tried. If that also
	    // fails, the outer catches print an error and Swing keeps whatever look and feel it
	    // already had.
	    try {
		try {
		    UIManager.setLookAndFeel(laf);
		} catch (final UnsupportedLookAndFeelException | ClassNotFoundException | IllegalAccessException | InstantiationException e) {
		    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
	    } catch (final UnsupportedLookAndFeelException | ClassNotFoundException e) {
		System.err.println("UI Manager could not establish system LAF");
	    } catch (final IllegalAccessException | InstantiationException e) {
		System.err.println("UI Manager encountered error establishing LAF");
		e.printStackTrace();
	    }
	    
	    if (CUtils.isWindows) GuiUtils.saveNativeUIClasses();
	}
    }
    
    /** Lets the LAF decorate frames and dialogs when Metal is preferred and the LAF supports it.
     */
    private static class LAFDecorationPolicySetter implements Runnable {
        public void run() {
            // Lets the look and feel draw frame and dialog borders only when Metal is preferred
            // and the installed look and feel supports it. Otherwise the platform's window
            // decorations stay in use.
            if (WindowManager.PREFER_METAL) {
                final LookAndFeel laf = UIManager.getLookAndFeel();
                if (laf.getSupportsWindowDecorations()) {
                    boolean decorateByLAF = true;
                    JFrame.setDefaultLookAndFeelDecorated(decorateByLAF);
                    JDialog.setDefaultLookAndFeelDecorated(decorateByLAF);
                }
            }            
        }
    }
    
    /** Modifies UIDefaults
     */
    private static class UIDefaultUpdater implements Runnable {
	public void run() {
	    
	    final Border prefPaneBorder;
	    final Color windowBackground;
	    
	    if (CUtils.isMac) {
		// Preference panes get a 12-pixel empty border on macOS and a 14-pixel border elsewhere.
		// The value is stored under PrefPane.border below.
		final int bw = 12;
		prefPaneBorder = BorderFactory.createEmptyBorder(bw, bw, bw, bw);
		
		windowBackground = UIManager.getColor("Panel.background");
		
		// For titled borders, use the aqua variant for Mac OS X
		final Border border = UIManager.getBorder("TitledBorder.aquaVariant");
		if (border != null) UIManager.put("TitledBorder.border", border);
		
		// For toolbars, set separator size to be larger
		Dimension separatorSize = (Dimension)UIManager.get("ToolBar.separatorSize");
		// Raises the default toolbar separator height to at least 4 pixels. The Dimension from the
		// defaults is changed in place and then stored again.
		if ((separatorSize != null) && (separatorSize.height < 4)) {
		    separatorSize.height = 4;
		    UIManager.put("ToolBar.separatorSize", separatorSize);
		}
		
		// Table header fonts are too big.
		Font tableHeaderFont = UIManager.getFont("TableHeader.font");
		// Header fonts larger than 11 points are derived down to 11. Smaller fonts are left alone.
		if ((tableHeaderFont != null) && (tableHeaderFont.getSize() > 11)) {
		    tableHeaderFont = tableHeaderFont.deriveFont(11.0f);
		    UIManager.put("TableHeader.font", tableHeaderFont);
		}
		
		UIManager.put("SourceList.cellRenderer", new SourceListCellRenderer());
		UIManager.put("FormattedTextField.selectionBackground", UIManager.get("TextField.selectionBackground"));
		UIManager.put("FormattedTextField.selectionForeground", UIManager.get("TextField.selectionForeground"));
		
		// Add a binding to the option pane window bindings
		Object[] bindings = (Object[])UIManager.get("OptionPane.windowBindings");
		// windowBindings holds alternating keystroke and action entries. The array grows by two to
		// append one pair. For example, a length of 4 becomes 6, with the new pair at indexes 4
		// and 5.
		if (bindings == null) {
		    bindings = new Object[2];
		} else {
		    Object[] tmp = new Object[bindings.length + 2];
		    System.arraycopy(bindings, 0, tmp, 0, bindings.length);
		    bindings = tmp;
		}
		// Pressing cmd+. closes the option pane
		bindings[bindings.length - 2] = "meta PERIOD";
		bindings[bindings.length - 1] = "close";
		UIManager.put("OptionPane.windowBindings", bindings);
		UIManager.put("OptionPane.sameSizeButtons", Boolean.FALSE);
		
	    } else {
		final int bw = 14;
		prefPaneBorder = BorderFactory.createEmptyBorder(bw, bw, bw, bw);
		
		windowBackground = UIManager.getColor("window");
		
		// Remove color from background of checkbox, radiobutton, slider under the system LAF.
		if (UIManager.getLookAndFeel().getClass().getName().equals(UIManager.getSystemLookAndFeelClassName())) {
		    UIManager.put("CheckBox.background", "null");
		    UIManager.put("RadioButton.background", "null");
		    UIManager.put("Slider.background", "null");
		    
		    if (CUtils.isWindows) UIManager.put("TextArea.font", UIManager.get("TextField.font"));
		}
	    }
	    
	    UIManager.put("PrefPane.border", prefPaneBorder);
	    UIManager.put("Window.background", windowBackground);
	    
	    if (CUtils.isLinux) {
		UIManager.put("CheckBox.background", "null");
		UIManager.put("RadioButton.background", "null");
		UIManager.put("Slider.background", "null");
	    }
	    
	    // Add missing key bindings to the editable text components
	    String[] prefixes = new String[] { "TextField", "PasswordField", "FormattedTextField" };
	    // Each binding is added only when the keystroke has no existing entry, so bindings already
	    // in the look and feel win.
	    for (int k = 0; k < prefixes.length; k++) {
		final String prefix = prefixes[k];
		InputMap inputmap = (InputMap)UIManager.get(prefix + ".focusInputMap");
		if (inputmap != null) {
		    KeyStroke stroke;
		    if (CUtils.isMac) {
			// Make sure backspace-family keys work like they do on Mac OS X
			stroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, Event.ALT_MASK);
			if (inputmap.get(stroke) == null) inputmap.put(stroke, GenericTextField.deleteNextWordAction);
			stroke = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Event.ALT_MASK);
			if (inputmap.get(stroke) == null) inputmap.put(stroke, GenericTextField.deletePreviousWordAction);
			// Make the up/down arrow keys move to the beginning/end of the field
			stroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
			if (inputmap.get(stroke) == null) inputmap.put(stroke, DefaultEditorKit.beginAction);
			stroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_MASK);
			if (inputmap.get(stroke) == null) inputmap.put(stroke, DefaultEditorKit.selectionBeginAction);
			stroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
			if (inputmap.get(stroke) == null) inputmap.put(stroke, DefaultEditorKit.endAction);
			stroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK);
			if (inputmap.get(stroke) == null) inputmap.put(stroke, DefaultEditorKit.selectionEndAction);
		    }
		    // Shift+Backspace and Shift+Delete act like the unshifted keys
		    stroke = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.SHIFT_MASK);
		    // Shift+Backspace and Shift+Delete get the same action key that the unshifted key
		    // already has in this map.
		    if (inputmap.get(stroke) == null) inputmap.put(stroke, inputmap.get(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0)));
		    stroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK);
		    if (inputmap.get(stroke) == null) inputmap.put(stroke, inputmap.get(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)));
		}
	    }
	    prefixes = new String[] { "TextArea", "EditorPane", "TextPane" };
	    for (int k = 0; k < prefixes.length; k++) {
		final String prefix = prefixes[k];
		InputMap inputmap = (InputMap)UIManager.get(prefix + ".focusInputMap");
		if (inputmap != null) {
		    KeyStroke stroke;
		    if (CUtils.isMac) {
			// Make sure backspace-family keys work like they do on Mac OS X
			stroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, Event.ALT_MASK);
			if (inputmap.get(stroke) == null) inputmap.put(stroke, GenericTextField.deleteNextWordAction);
			stroke = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Event.ALT_MASK);
			if (inputmap.get(stroke) == null) inputmap.put(stroke, GenericTextField.deletePreviousWordAction);
		    }
		    // Shift+Backspace and Shift+Delete act like the unshifted keys
		    stroke = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.SHIFT_MASK);
		    if (inputmap.get(stroke) == null) inputmap.put(stroke, inputmap.get(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0)));
		    stroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK);
		    if (inputmap.get(stroke) == null) inputmap.put(stroke, inputmap.get(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)));
		}
	    }
	    
	    // Draw sliders without the value box to conserve screen real estate.
	    UIManager.put("Slider.paintValue", Boolean.FALSE);
	    
	    // Outside macOS, popup menus use heavyweight windows.
	    if (!CUtils.isMac) JPopupMenu.setDefaultLightWeightPopupEnabled(false);
	}
    }
    
    /**
     * Returns null outside macOS, which makes setMacDefaultMenuBar do nothing.
     */
    private static Object getMacApplication() {
        if (CUtils.isMac) return OSUtils.getMacApplication();
        return null;
    }

    /**
     * Calls setDefaultMenuBar(JMenuBar) reflectively on the macOS application object. Any lookup
     * or invocation failure is thrown to the caller, which then falls back.
     */
    private static void setMacDefaultMenuBar(final EmptyMenuBarFactory menubarFactory) throws Exception {
        final Object application = getMacApplication();
        if (application != null) {
            final Class<?>[] parameters = new Class<?>[] { JMenuBar.class };
            final Object[] arguments = new Object[] { menubarFactory.getJMenuBar() };
            final Method method = application.getClass().getMethod("setDefaultMenuBar", parameters);
            method.invoke(application, arguments);
        }
    }

    private static class DialogUIFixer implements GUIJob {
	public void run(final JProgressBar progressBar) {
	    Frame sharedOwnerFrame;  // shared Frame for all JDialog instances that have the application as owner
	    
	    try {
		// The shared root frame is the owner of parentless dialogs, so its icon images become
		// their icons. A failure here just skips the icon setup.
		sharedOwnerFrame = JOptionPane.getRootFrame();
	    } catch (final Throwable ignore) {
		sharedOwnerFrame = null;
	    }
	    if (sharedOwnerFrame != null) CGenericFrame.setDefaultIconImages(sharedOwnerFrame);  // set icon for JDialogs
	    
	    if (CUtils.isMac) {
		if (!CUtils.isMac_10_5) {
		    // Badge the alert icons with the application icon
		    try {
			final String path = "/com/dalteren/resource/icon_32x32.png";
			final Icon imageIcon = CUtils.getImageIcon(path);
			Icon icon;
			final int minWidth = imageIcon.getIconWidth();
			final int minHeight = imageIcon.getIconHeight();
			
			// Update the Warning Icon
			icon = UIManager.getIcon("OptionPane.warningIcon");
			if (icon != null) {
			    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			    GraphicsDevice gs = ge.getDefaultScreenDevice();
			    GraphicsConfiguration gc = gs.getDefaultConfiguration();
			    // Paints the app icon at the bottom-right corner of a canvas that fits both
			    // images. For example, a 64×64 warning icon with a 32×32 badge draws the badge at
			    // (32, 32), while a 24×24 icon gives a 32×32 canvas with the badge at (0, 0).
			    int width = Math.max(minWidth, icon.getIconWidth());
			    int height = Math.max(minHeight, icon.getIconHeight());
			    BufferedImage bimage = gc.createCompatibleImage(width, height, Transparency.TRANSLUCENT);
			    Graphics g = bimage.createGraphics();
			    icon.paintIcon(null, g, 0, 0);
			    imageIcon.paintIcon(null, g, width - minWidth, height - minHeight);
			    g.dispose();
			    icon = new ImageIcon(bimage);
			}
			UIManager.put("OptionPane.warningIcon", icon);
			
			// Update the Error Icon
			icon = UIManager.getIcon("OptionPane.errorIcon");
			if (icon != null) {
			    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			    GraphicsDevice gs = ge.getDefaultScreenDevice();
			    GraphicsConfiguration gc = gs.getDefaultConfiguration();
			    int width = Math.max(minWidth, icon.getIconWidth());
			    int height = Math.max(minHeight, icon.getIconHeight());
			    BufferedImage bimage = gc.createCompatibleImage(width, height, Transparency.TRANSLUCENT);
			    Graphics g = bimage.createGraphics();
			    icon.paintIcon(null, g, 0, 0);
			    imageIcon.paintIcon(null, g, width - minWidth, height - minHeight);
			    g.dispose();
			    icon = new ImageIcon(bimage);
			}
			UIManager.put("OptionPane.errorIcon", icon);
			
			// Use the plain application icon for question and information alerts
			final Icon plainIcon = CUtils.getImageIcon("/com/dalteren/resource/icon_64x64.png");
			UIManager.put("OptionPane.questionIcon", plainIcon);
			UIManager.put("OptionPane.informationIcon", plainIcon);
		    } catch (final Throwable t) {
			String errMsg = t.getMessage();
			if (errMsg == null) errMsg = t.getClass().getName();
			CDebug.warn(null, "Could not create custom alert icons.  Using defaults.\n"+errMsg);
		    }
		}
		
		// Blocks until the chooser exists, so ChooserCreator must run earlier in the queue. The
		// chooser's default actions drive the menu bar that is shown when no window is open.
		final ActionMap actionMap = Chooser.getInstanceBlocking().getDefaultActions(null);
		final EmptyMenuBarFactory menubarFactory = new EmptyMenuBarFactory(actionMap, "imdoc", "com/dalteren/resource/menu", "com/dalteren/resource/menu_default");
		try {
		    setMacDefaultMenuBar(menubarFactory);
		} catch (final Throwable t) {
		    // Fall back to giving the shared owner frame the menu bar
		    if (sharedOwnerFrame != null) {
			// The fallback gives the shared owner frame the menu bar. For a JFrame it also passes
			// alpha 0.0 to setWindowAlpha. The frame is made non-focusable in either case.
			if (sharedOwnerFrame instanceof JFrame) {
			    ((JFrame)sharedOwnerFrame).setJMenuBar(menubarFactory.getJMenuBar());
			    final JRootPane rootPane = ((JFrame)sharedOwnerFrame).getRootPane();
			    WindowManager.setWindowAlpha((JFrame)sharedOwnerFrame, rootPane, 0.0f, "DialogUIFixer", "run()");
			} else sharedOwnerFrame.setMenuBar(menubarFactory.getMenuBar());
			sharedOwnerFrame.setFocusable(false);
		    }
		}
	    }
	}
    }
    
    private static class PreferenceLoader implements GUIJob {
	public void run(final JProgressBar progressBar) {
	    
	    progressBar.setString(GUIResources.getText("label", "Loading Preferences..."));
	    
	    // The old-format import and the store test run before any values are read, so the keys
	    // below see imported settings.
	    loadPreferences();
	    
	    // Copy display preferences into UIManager keys
	    Preferences prefs = Preferences.userRoot().node("/com/dalteren");
	    ToggleSoundAction.SOUND_ACTION.setSelected(ToggleSoundAction.SOUND_ACTION.getState());
	    // Copies display settings into UIManager keys. Badges for the okay state default to off
	    // and all other badge states default to on.
	    UIManager.put("vertex.style", prefs.getBoolean("vertex.style", true));
	    UIManager.put("vertex.badge.okay", prefs.getBoolean("vertex.badge.okay", false));
	    UIManager.put("vertex.badge.down", prefs.getBoolean("vertex.badge.down", true));
	    UIManager.put("vertex.badge.alarm", prefs.getBoolean("vertex.badge.alarm", true));
	    UIManager.put("vertex.badge.warning", prefs.getBoolean("vertex.badge.warning", true));
	    UIManager.put("vertex.badge.critical", prefs.getBoolean("vertex.badge.critical", true));
	    UIManager.put("vertex.badge.unknown", prefs.getBoolean("vertex.badge.unknown", true));
	    UIManager.put("vertex.badge.ack", prefs.getBoolean("vertex.badge.ack", true));
	    UIManager.put("vertex.badge.maint", prefs.getBoolean("vertex.badge.maint", true));
	    
	    WindowManager.setHideInactiveChildWindows(prefs.getBoolean("windows/hide_children", true));
	    // The number of UI events to track defaults to -1 when not stored.
	    AWTEventTracker.setNumUIEventsToTrack(prefs.getInt("trackUIevents", -1));
	    
	    // Set default double click action.
	    if (prefs.get("default_double_click", null) == null) prefs.put("default_double_click", "imremote_action://get-info");
	    
	    {
		// Expiry runs on a daemon thread at priority 2, since Math.max(1, 2) is 2. It does not
		// delay startup and does not keep the JVM alive.
		final Thread t = new Thread(new PreferencesExpirer(), "Expire old preferences");
		t.setDaemon(true);
		t.setPriority(Math.max(Thread.MIN_PRIORITY, 2));
		t.start();
	    }
	    progressBar.setValue(progressBar.getValue()+1);  // increment progress past preferences
	}
    }

    private static class EnvironmentChecker implements GUIJob {
	private final Window splashScreen;
	private final Integer[] versionParts;
	private String osVersion;

	public EnvironmentChecker(final Window splashScreen) {
	    this.splashScreen = splashScreen;
	    // Splits os.version on dots into integers, and a part that is not a number becomes null.
	    // For example, "10.15.7" gives [10, 15, 7].
	    osVersion = System.getProperty("os.version", "10");
	    if (osVersion == null) {
		versionParts = new Integer[0];
	    } else {
		final String[] parts = osVersion.split("\\.");
		versionParts = new Integer[parts.length];
		int k = 0;
		for (final String s : parts) {
		    Integer i;
		    try {
			i = Integer.parseInt(s);
			versionParts[k++] = i;
		    } catch (final NumberFormatException e) {
			i = null;
			versionParts[k++] = i;
		    }
		}
	    }
	}

	/**
	 * Outside macOS this always returns 0. On macOS, major versions below 10 return -1. Major
	 * version 10 is supported only for minors 14 to 16, so 10.13 returns -1 and 10.15 returns 0.
	 * Majors 11 to 15 return 0, and any higher major returns 1.
	 */
	private int getSupported() {  // -1: no, 0: yes, 1: unknown
	    if (CUtils.isMac) {
		if ((versionParts.length < 0) || (versionParts[0].intValue() < 10)) return -1;
		if (versionParts[0].intValue() == 10) return (versionParts.length < 2) || (14 > versionParts[1].intValue()) || (versionParts[1].intValue() > 16) ? -1 : 0;
		final int highestSupported = 15;  // highest major version supported
		return versionParts[0].intValue() <= highestSupported ? 0 : 1;
	    }
	    return 0;
	}

	/**
	 * An unsupported version shows a modal Quit or Continue dialog, and quitOption 0 is Quit's
	 * position in the option array. An unknown version is only logged. A supported version does
	 * nothing. The splash loses always-on-top while the dialog is shown and gets it back on
	 * Continue, so it must not be null here.
	 */
	public void run(final JProgressBar progressBar) {
	    final int support = getSupported();
	    boolean showPopDialog = true;
	    final String format;
	    if (support < 0) format = GUIResources.getText("errors", "Mac OS X {0} is no longer supported.");
	    else if (support > 0) {
		format = GUIResources.getText("errors", "Mac OS X {0} is not yet officially supported.");
		showPopDialog = false;
	    } else format = null;
	    final String status = format != null ? MessageFormat.format(format, new Object[] { osVersion }) : null;
	    if (status != null) {
		final String title = GUIResources.getText("errors", "Unsupported Environment");
		final String reason;
		if (support < 0) reason = GUIResources.getText("errors", "You may encounter cosmetic and user interface issues with this version. We strongly recommend that you use InterMapper RemoteAccess from a supported platform.");
		else reason = GUIResources.getText("errors", "Please be alert for compatibility problems and specify your Mac OS X version when reporting them to InterMapper support if you choose to continue.");
		if (showPopDialog) {
		    final String quitText = GUIResources.getText("button", "Quit");
		    final String continueText = GUIResources.getText("button", "Continue");
		    final int quitOption = 0;
		    final Component parent = null;
		    final boolean asSheet = false;
		    splashScreen.setAlwaysOnTop(false);
		    final int option = OptionDialogFactory.getOptionNow(
								parent,
								status,
								reason,
								title,
								JOptionPane.DEFAULT_OPTION,
								JOptionPane.YES_NO_OPTION,
								new String[] { quitText, continueText },
								quitText,
								CGenericDialog.APPLICATION_MODAL,
								false
								);
		    if (option == quitOption) CGenericApp.exit(0);
		    else splashScreen.setAlwaysOnTop(true);
		} else {
		    final String message = status+"\n"+reason;
		    CDebug.warn(null, message);
		}
	    }
	}
    }

    /** Checks whether the license was agreed to, and shows the License window if it was not.
     */
    private static class LicenseChecker implements GUIJob {
	private final Window window;

	LicenseChecker(final Window win) {
	    window = win;
	}
	
	public void run(final JProgressBar progressBar) {
	    final Preferences prefs = Preferences.userRoot().node("/com/elratia/intermapper");  // create elratia/intermapper prefs node
	    final boolean isConsole = AppInfo.isConsole();
	    // The agreement key is per product and version, for example "AgreedToLicenseIMRA" followed
	    // by the version. The system property com.dalteren.agreed.to.license supplies the default.
	    final String prefsKey = "AgreedToLicense"+(isConsole ? "CNSL" : "IMRA")+AppInfo.VERSION;
	    // Boolean.getBoolean is true only when the system property equals "true", ignoring case,
	    // and that supplies the default. Once agreed, or when the license is not shown on this
	    // platform, both the general and the versioned keys are stored, so later starts skip this
	    // step.
	    if (!prefs.getBoolean(prefsKey, Boolean.getBoolean("com.dalteren.agreed.to.license"))) {
		// Don't show the license for the console on Mac OS X or Windows, or for the remote client on Windows
		if (!(isConsole && CUtils.isMac) && !(isConsole && CUtils.isWindows) && !(!isConsole && CUtils.isWindows)) {
		    progressBar.setString(GUIResources.getText("label", "Loading license..."));
		    final Frame parentFrame = JOptionPane.getFrameForComponent(window);
		    Window[] windows = parentFrame.getOwnedWindows();
		    final CInterMapperClientLicense license = new CInterMapperClientLicense(parentFrame, "/com/dalteren/resource/license.html");
		    final List<Window> topWindows = new LinkedList<Window>();
		    for (int i = 0; i < windows.length; i++) {
			final Window win = windows[i];
			if (win != null) {
			    win.toBack();
			    // Only on platforms other than Windows and macOS are always-on-top windows
			    // lowered. They are remembered in topWindows and raised again after the agreement
			    // closes.
			    if (!CUtils.isWindows && !CUtils.isMac && win.isAlwaysOnTop()) {
				topWindows.add(win);
				win.setAlwaysOnTop(false);
			    }
			}
		    }
		    final boolean agreed = license.displayAgreement();
		    for (int i = windows.length - 1; i >= 0; i--) {
			final Window win = windows[i];
			if (win != null) {
			    win.toFront();
			    if (topWindows.remove(win)) win.setAlwaysOnTop(true);
			}
		    }
		    if (!agreed) {
			// Prevent client start-up completely if the user doesn't agree to the license terms
			CGenericApp.exit(0);
		    }
		}
		prefs.putBoolean("AgreedToLicense", true);
		prefs.putBoolean(prefsKey, true);
		try {
		    prefs.flush();
		} catch (final Throwable err) {
		    CDebug.warn(null, "failed to flush user prefs for AgreedToLicense", err);
		}
	    }
	    progressBar.setValue(progressBar.getValue()+1);
	}
    }

    private static class InitialSerialNumberChecker implements GUIJob {
	public void run(final JProgressBar progressBar) {
	    progressBar.setString(GUIResources.getText("label", "Checking current serial number..."));
	    
	    // Set up where reads and writes for stored serial numbers can occur.
	    final boolean systemPrefsReadable = "true".equalsIgnoreCase(System.getProperty("com.dalteren.useSystemPrefs", "true"));
	    final boolean systemPrefsWritable = "true".equalsIgnoreCase(System.getProperty("com.dalteren.mac.prefs.systemRootIsWritable", "true"));
	    SerialNumber.setUseSystemPreferences(systemPrefsReadable, systemPrefsReadable && systemPrefsWritable);
	    
	    SNUtilities.checkCurrentSerialNumber(false);
	    progressBar.setValue(progressBar.getValue()+1);
	}
    }
    
    private static class SplashCloser implements GUIJob {
	private final Window window;
	
	SplashCloser(final Window win) {
	    window = win;
	}
	
	public void run(final JProgressBar progressBar) {
	    // A null splash window is skipped. Otherwise the splash is hidden and disposed as the
	    // final visible startup step.
	    if (window != null) {
		window.setVisible(false);
		window.dispose();
	    }
	}
    }
    
    /** Test code: after the timeout, reports what was opened and exits.
     */
    private static class TestEnder implements GUIJob, ActionListener {
	private static final String SUCCESS = "PASSED";
	private static final String FAILURE = "FAILED";
	
	private final int timeout;
	private final String host;
	private final int port;
	private final String user;
	private final List<String> mapNameList;
	
	/**
	 * The timeout is given in seconds, so "30" gives 30000 ms. A null or non-numeric value gives
	 * -1.
	 */
	TestEnder(final String hostName, final String portStr, final String userName, final List<String> mapNameList, final String timeStr) {
	    this.host = hostName;
	    this.port = portFromString(portStr);
	    this.user = userName;
	    this.mapNameList = mapNameList;
	    int time;
	    try {
		time = Integer.parseInt(timeStr) * 1000;
	    } catch (final NumberFormatException ignore) {
		time = -1;
	    }
	    this.timeout = time;
	}
	
	public void run(final JProgressBar progressBar) {
	    // Only a positive timeout starts the one-shot timer. "0", negative and unparsable values
	    // never report or exit.
	    if (this.timeout > 0) {
		final Timer timer = new Timer(this.timeout, this);
		timer.setInitialDelay(this.timeout);
		timer.setRepeats(false);
		timer.start();
	    }
	}
	
	/**
	 * Uses the same first-element splitting as openMaps. A map matches when an entry equals its
	 * name or its ID string, ignoring case.
	 */
	private boolean containsMap(final List<String> list, final Map map) {
	    final Object mapId = map.getID();
	    final String mapIdStr;
	    if (mapId != null) mapIdStr = mapId.toString();
	    else mapIdStr = null;
	    int k = 0;
	    for (String element : list) {
		if (k++ > 0) {
		    if ((element != null) && (element.equalsIgnoreCase(map.getName()) || element.equalsIgnoreCase(mapIdStr))) return true;
		} else if (element != null) {
		    if (!element.isEmpty()) {
			for (String m : split(element, SEPARATOR.charAt(0))) {
			    if (m.equalsIgnoreCase(map.getName()) || m.equalsIgnoreCase(mapIdStr)) return true;
			}
		    }
		}
	    }
	    return false;
	}

	/**
	 * Counts map names that are neither null nor blank, splitting the first entry as openMaps does.
	 */
	private int count(final List<String> list) {
	    // For example, on Unix ["a:b", "c"] counts 3. Whitespace-only pieces are skipped.
	    int result;
	    result = 0;
	    int k = 0;
	    for (final String s : list) {
		if (k++ > 0) {
		    if ((s != null) && !s.trim().isEmpty()) result++;
		} else if ((s != null) && !s.isEmpty()) {
		    for (String m : split(s, SEPARATOR.charAt(0))) if (!m.trim().isEmpty()) result++;
		}
	    }
	    return result;
	}

	/**
	 * Prints one host, one user and one map line, then exits with 1 if any check failed and 0
	 * otherwise. With no host given, all three lines report success.
	 */
	public void actionPerformed(final ActionEvent e) {
	    String hostStatus;
	    String userStatus;
	    String mapStatus;
	    int exitStatus;
	    
	    exitStatus = 0;
	    if (this.host != null && this.host.trim().length() > 0) {
		final KaliURL url = new KaliURL(null, this.host, this.port, false, false);
		final IMConnection server = IMConnectionFactory.getConnection(url);
		if ((server != null) && server.isConnected()) {
		    hostStatus = SUCCESS+"\tConnected to "+this.host+".";
		    if (this.user != null && this.user.trim().length() > 0) {
			if (server.getUsers().isUser(new User(this.user, null))) {
			    userStatus = SUCCESS+"\t"+this.user+" is logged in.";
			} else {
			    userStatus = FAILURE+"\tDid not log in "+this.user+".";
			    exitStatus = 1;
			}
		    } else {
			userStatus = SUCCESS+"\tNo user specified.";
		    }
		    // A list made only of one null or blank entry counts as no map specified.
		    if (this.mapNameList != null && !this.mapNameList.isEmpty() && !((this.mapNameList.size() == 1) && ((this.mapNameList.get(0) == null) || this.mapNameList.get(0).trim().isEmpty()))) {
			final int sought = count(this.mapNameList);
			int found = 0;
			for (final Iterator<Map> openMaps = server.getOpenMaps(); openMaps.hasNext();) {
			    final Map map = openMaps.next();
			    if (containsMap(this.mapNameList, map)) {
				found++;
			    }
			}
			// With exactly one map sought, its name in the message is the last list element. For
			// example, 3 sought and 1 found reports "2 of 3 maps failed to open."
			final String singleton = sought == 1 ? this.mapNameList.get(this.mapNameList.size() - 1) : null;
			String status;
			if (sought == found) {
			    status = SUCCESS+"\t";
			    if (singleton != null) status += "'"+singleton+"' opened.";
			    else status += "all maps opened.";
			} else {
			    status = FAILURE+"\t";
			    if (singleton != null) status += "'"+singleton+"' not open.";
			    else if (found == 0) {
				status += "all "+sought+" maps failed to open.";
			    } else {
				status += sought-found+" of "+sought+" maps failed to open.";
			    }
			    exitStatus = 1;
			}
			mapStatus = status;
		    } else {
			mapStatus = SUCCESS+"\tNo map specified.";
		    }
		} else {
		    mapStatus = userStatus = hostStatus = FAILURE+"\tNot connected to "+this.host+".";
		    exitStatus = 1;
		}
	    } else {
		mapStatus = userStatus = hostStatus = SUCCESS+"\tNo host specified.";
	    }
	    System.out.println(hostStatus);
	    System.out.println(userStatus);
	    System.out.println(mapStatus);
	    CGenericApp.exit(exitStatus);
	}
    }
}
