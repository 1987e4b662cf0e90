package com.dalteren;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.AnimationTimer;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericScrollPane;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * This window displays a bug icon and an error message along with possible
 * debug information.  The debug information is written to a bug file, and
 * the user is asked to email that file to a support address.
 */
public class BugWindow
    extends JDialog
    implements ActionListener {

    //##################################################################
    // Instance variables
    //##################################################################
    /**
     * Resource for logo
     */
    private static final URL BUG_ICON_URL =
        BugWindow.class.getResource("/com/dalteren/resource/bug_32.png");

    /**
     * Bug icon to auto-render
     */
    private static ImageIcon BUG_ICON = null;
    /**
     * If the resource is missing, BUG_ICON stays null and the label shows no image.
     */
    static
    {
        if (BUG_ICON_URL != null)
            BUG_ICON = new ImageIcon(
                            Toolkit.getDefaultToolkit().createImage(
                                BUG_ICON_URL
                            )
                        );
    }

    /**
     * Generic message intended to be shown to user.
     */
    private static final String MESSAGE =
        GUIResources.getText("errors",
            "This program has a bug.  Debugging information will be logged " +
            "to a file in the same directory as this application when you " +
            "click the button below."
        );

    /**
     * Message text intended to be shown when bug has been auto-logged.
     */
    private static final String AUTO_LOG_MSG =
        GUIResources.getText("errors",
            "You have discovered a bug!\n" +
            "Debugging information has automatically been logged to the " +
                "file listed below.  Please email the file to {0} along " +
                "with a description of what you were doing at the time " +
                "the error occurred.\n\n" +
            "Bug Report File:\n" +
            "{1}"
        );

    /**
     * String to prepend to the date to create filename 
     */
    private static final String BUG_FILE =
        AppInfo.getAppName().replace(' ', '-') + ".bug.";

    /**
     * Whether to automatically log debugging info when an error is found.
     */
    private static final boolean AUTO_LOG_ERRORS = true;

    /**
     * Whether to show bug window as a dialog.
     */
    private static final boolean USE_DIALOG = true;

    /**
     * Flag for synchronizing creation and display of bug window
     */
    private static final Object SHOW_WINDOW_LOCK = new Object();

    /**
     * Synchronization object for writing to the bug file
     */
    private static final Object FILE_WRITE_LOCK = new Object();


    /**
     * Text area for message to user.
     */
    private final JTextArea messageToUser = new JTextArea();

    /**
     * Text area for error message.
     */
    private final JTextArea errorMsg = new JTextArea();

    /**
     * Button for user to log to bug log file
     */
    private final JButton logButton =
        new JButton(GUIResources.getText("button",
                                         "Log Bug & Continue..."));

    /**
     * Button for user to copy bug report
     */
    private final JButton copyButton =
        new JButton(GUIResources.getText("button",
                                         "Copy information to clipboard"));

    /**
     * Button for user to continue after confirming error
     */
    private final JButton continueButton =
        new JButton(GUIResources.getText("button",
                                         "Continue"));

    /**
     * Button for user to quit application
     */
    private final JButton quitButton =
        new JButton(GUIResources.getText("button",
                                         "Quit"));

    /**
     * The error that was reported.
     */
    private Throwable error;

    /**
     * Path of the log file to copy to the clipboard.
     */
    private String debugLog;

    /**
     * The components for displaying the information.
     */
    private Window window;

    /**
     * The bug window will be garbage collected when it's not showing.
     */
    private static Reference<BugWindow> bugWindow = null;

    /////////////////////////////////////////////////////////////////////
    // Constructors
    /////////////////////////////////////////////////////////////////////

    private BugWindow(Frame owner) {
        super(owner, GUIResources.getText("errors", "Error"), USE_DIALOG);

        // center the window
        Rectangle screen =
            getGraphicsConfiguration().getBounds();
        // The window starts as 1x1 at the screen centre. initWindow later grows it around this
        // point using getX/getY.
        int x = screen.x+screen.width/2;
        int y = screen.y+screen.height/2;
        setBounds(x, y, 1, 1);

        // The close box goes through hide() so the dialog is disposed, not just hidden.
        addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    hide();
                }
            }
        );

        // Needed so processKeyEvent receives Escape, Cmd/Ctrl-W, Enter and Space.
        enableEvents(AWTEvent.KEY_EVENT_MASK);
    }

    /**
     * A modal show() does not return until the dialog closes, so the focus request is queued
     * first. It runs once the dialog is up.
     */
    public void show() {
        // request focus on a later invocation
        SwingUtilities.invokeLater(
            new Runnable() { public void run() {
                if (logButton.isEnabled())
                    logButton.requestFocus();
                else
                    quitButton.requestFocus();
            } }
        );

        super.show();
    }

    /**
     * Disposal only follows hiding a visible dialog. This releases the native window so the weakly
     * held instance can be collected while not showing.
     */
    public void hide() {
        boolean disposeNeeded = isVisible() && USE_DIALOG;
        super.hide();

        if (disposeNeeded)
            dispose();
    }

    private void initWindow(Window win) {
        // initialize the window
        Color bg = new Color(251,248,192);
        win.setBackground(bg);
        win.setLayout(new GridLayout(1,1,0,0));

        JPanel contentPane = new CGenericPanel(new BorderLayout(5, 5));
        contentPane.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
        contentPane.setBackground(bg);
        win.add(contentPane);

        // Register the copy-to-clipboard action for content pane
        InputMap inputMap = contentPane.getInputMap(
            JComponent.WHEN_IN_FOCUSED_WINDOW
        );
        ActionMap actionMap = contentPane.getActionMap();

        Action copyAction = new CopyAction();
        // The menu shortcut mask is Command on macOS and Ctrl elsewhere.
        inputMap.put(KeyStroke.getKeyStroke(
                        KeyEvent.VK_C,
                        getToolkit().getMenuShortcutKeyMask()
            ),
            "copy-to-clipboard"
        );
        actionMap.put("copy-to-clipboard", copyAction);

        // Error message shown is the one passed to logError()
        Container container = new Box(BoxLayout.LINE_AXIS);

        JLabel icon = new JLabel(BUG_ICON);
        icon.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
        container.add(icon);

        errorMsg.setLineWrap(true);
        errorMsg.setEditable(false);

        // replace the copy & cut actions of the text area
        actionMap = errorMsg.getActionMap();
        // Copy and cut in either text area run CopyAction, so they copy the full report, not the
        // selected text.
        actionMap.clear();
        actionMap.put("copy-to-clipboard", copyAction);
        actionMap.put("cut-to-clipboard", copyAction);

        container.add(new GenericScrollPane(errorMsg));
        contentPane.add(container, BorderLayout.PAGE_START);

        // Information intended for user is shown in lower pane
        messageToUser.setText(MESSAGE);
        messageToUser.setLineWrap(true);
        messageToUser.setWrapStyleWord(true);
        messageToUser.setEditable(false);

        // replace the copy & cut actions of the text area
        actionMap = messageToUser.getActionMap();
        actionMap.clear();
        actionMap.put("copy-to-clipboard", copyAction);
        actionMap.put("cut-to-clipboard", copyAction);

        contentPane.add(
            new GenericScrollPane(messageToUser),
            BorderLayout.CENTER
        );

        //////////////////////////////////////////////////////////////////////
        // Construct buttons
        //////////////////////////////////////////////////////////////////////
        Container southContainer = new Box(BoxLayout.PAGE_AXIS);

        container = new Box(BoxLayout.LINE_AXIS);
        container.add(copyButton);
        container.add(Box.createHorizontalGlue());
        southContainer.add(container);

        container = new Box(BoxLayout.LINE_AXIS);
        container.add(continueButton);
        container.add(Box.createHorizontalStrut(12));
        container.add(Box.createHorizontalGlue());
        container.add(quitButton);
        container.add(Box.createHorizontalStrut(4));
        container.add(logButton);
        southContainer.add(container);

        contentPane.add(southContainer, BorderLayout.PAGE_END);

        // Makes a 420x300 content area centred on the start point plus insets. On a 1920x1080
        // screen at 0,0, the centre 960,540 gives an origin of 750,390 before insets.
        Insets insets = win.getInsets();
        win.setBounds(
            getX()-210-insets.left, getY()-150-insets.top,
            420+insets.left+insets.right, 300+insets.top+insets.bottom
        );

        // Register for action events when any button is pressed.
        continueButton.addActionListener(this);
        logButton.addActionListener(this);
        quitButton.addActionListener(this);
        // The copy button runs CopyAction directly, so pressing it never reaches actionPerformed
        // and never closes the window.
        copyButton.addActionListener(copyAction);
    }

    /**
     * && binds tighter than ||, so W needs Cmd or Ctrl, while Escape alone closes. Enter/Space
     * click the focused button, otherwise Log if enabled, otherwise Continue.
     */
    protected void processKeyEvent(KeyEvent e) {
        super.processKeyEvent(e);

        int keyCode = e.getKeyCode();
        if (keyCode == KeyEvent.VK_W &&
                  (e.isMetaDown() || e.isControlDown()) ||
                    keyCode == KeyEvent.VK_ESCAPE) {

            hide();
            e.consume();

        } else if ((keyCode == KeyEvent.VK_ENTER) ||
                        (keyCode == KeyEvent.VK_SPACE)) {

            Component button = getFocusOwner();
            if (button instanceof JButton)
                ((JButton)button).doClick();
            else if (logButton.isEnabled())
                logButton.doClick();
            else
                continueButton.doClick();

            e.consume();
        }
    }

    /**
     * Copies the saved bug file when it can be read. Otherwise it renders the report into memory
     * again, so the clipboard always gets the whole report rather than a selection.
     */
    private class CopyAction
        extends AbstractAction {

        CopyAction() {
            super("copy-to-clipboard");
        }

        public void actionPerformed(ActionEvent e) {
            String debugInfo = null;

            if (debugLog != null) {
                Reader reader = null;
                // A read error is swallowed; debugInfo stays null and the in-memory fallback is
                // used. debugLog may hold the "could not be written" text, which the file checks
                // reject.
                try {
                    File f = new File(debugLog);
                    if (f.exists() && f.isFile() &&
                            f.canRead()) {

                        reader = new FileReader(f);

                        Writer writer = new StringWriter();
                        char[] buffer = new char[1024];
                        int len;
                        while ((len = reader.read(buffer, 0, buffer.length)) >= 0)
                            writer.write(buffer, 0, len);

                        debugInfo = writer.toString();
                    }
                } catch (IOException ioerr) {
                } finally {
                    if (reader != null) try {
                        reader.close();
                    } catch (IOException err) {
                        err.printStackTrace();
                    }
                }
            }

            if (debugInfo == null) {
                Writer writer = new StringWriter();
                BugWindow.log(errorMsg.getText(), error, writer);
                debugInfo = writer.toString();
            }

            if (debugInfo != null) {
                StringSelection selection =
                    new StringSelection(debugInfo);
                getToolkit().getSystemClipboard().setContents(
                    selection, selection
                );
            } else {
                CDebug.provideErrorFeedback(copyButton);
            }
        }
    }

    /**
     * Invokes the bug window with the specific error that was caught.
     *
     * @param msg   the error description to present when the window opens.
     * @param t     the throwable object describing what happened
     * @param path  the path of the debugging information
     */
    public void show(String msg, Throwable t, String path) {

        // The UI is built once, on the first call. Later calls reuse the components and only
        // replace the error, message and path.
        if (window == null) {
            window = this;
            initWindow(window);
        }

        error = t;
        errorMsg.setText(msg);
        debugLog = path;

        CDebug.provideErrorFeedback(errorMsg);

        // Enable/disable the log button
        logButton.setEnabled(false);
        // Visibility follows the enabled state set just above, so the log button is hidden and
        // keyboard defaults go to Continue.
        logButton.setVisible(logButton.isEnabled());

        // info message to user
        String email = System.getProperty(
                            "imremote.support",
                            "support@vendor.example"
                       );
        // {0} is the support address from the "imremote.support" property; {1} is the path, or
        // empty when null. The path may be the localized "could not be written" text.
        messageToUser.setText(
            MessageFormat.format(
                AUTO_LOG_MSG,
                new Object[] {email, ((path != null) ? path : "")}
            )
        );

        // Enable/disable buttons based on the exception
        copyButton.getParent().setVisible(
            !(t instanceof OutOfMemoryError)
        );

        // By now the copy row (copyButton's parent) is hidden for an OutOfMemoryError.
        window.setVisible(true);
    }

    /**
     * Handles events when the different buttons are pressed.
     *
     * @param evt the event that occurred.
     */
    public void actionPerformed(ActionEvent evt) {
        // Quit goes through CGenericApp.exit, so an installed ExitHandler can intercept it. Log
        // stores the returned path for later copying. Any other source closes the window.
        Object source = evt.getSource();
        if (source == quitButton)
            CGenericApp.exit(0);
        else if (source == logButton)
            debugLog = log(errorMsg.getText(), error);
        else
            hide();
    }

    /**
     * Builds BUG_FILE + yyyyMMdd + ".txt"; month 3, day 5 ends in "0305.txt". The extra 12 chars
     * cover 4 year, 2 month, 2 day and ".txt".
     */
    private static String getBugFileName() {
        Calendar today = Calendar.getInstance();
        StringBuilder builder =
            new StringBuilder(BUG_FILE.length() + 12);
        builder.append(BUG_FILE);
        builder.append(today.get(Calendar.YEAR));

        // Calendar.MONTH is zero-based; month and day are padded to two digits so names sort by
        // date.
        int month = today.get(Calendar.MONTH)+1;
        if (month < 10)
            builder.append('0');
        builder.append(month);

        int day = today.get(Calendar.DAY_OF_MONTH);
        if (day < 10)
            builder.append('0');
        builder.append(day);

        builder.append(".txt");

        return builder.toString();
    }

    /**
     * Returns the written path, or the localized failure text if no file could be made or written.
     * One file per day, opened for append, so same-day errors accumulate.
     */
    private static String log(String errorMsg, Throwable error) {
        String path =
            GUIResources.getText("errors",
                "*The file could not be written!*"
            );

        try {
            // The lock is held from locating the file through writing. The inner log() takes the
            // same lock again, which Java monitors allow.
            synchronized (FILE_WRITE_LOCK) {
                File f = getLogFile();
        
                if (f != null) {
                    Writer fout =
                        new FileWriter(f.getPath(), true);
                    log(errorMsg, error, fout);
                    path = f.getPath();
                }
            }

        } catch (IOException ioerr) {
            Toolkit.getDefaultToolkit().beep();
            CDebug.printStackTrace(ioerr);
        }

        return path;
    }

    /**
     * Writes happen under FILE_WRITE_LOCK so reports from different threads do not interleave.
     */
    private static void log(String errorMsg, Throwable error, Writer writer) {
        if (error != null)
            CDebug.printStackTrace(error);

        synchronized (FILE_WRITE_LOCK) {
            CDebug.writeLog(
                errorMsg,
                error, writer
            );
        }
    }

    /**
     * Returns true, if the BugWindow is currently displayed
     *
     * @return true, if the BugWindow is displayed
     */
    public static boolean visible() {
        // A cleared weak reference counts as not visible.
        BugWindow bug = null;
        if (bugWindow != null)
            bug = bugWindow.get();
        return (bug != null && bug.isVisible());
    }

    /**
     * Get the BugWindow for the application
     *
     * @return the application's BugWindow
     */
    public static BugWindow getBugWindow() {
        // Recreated when never made or already collected. It is not synchronized itself; logError
        // calls it under SHOW_WINDOW_LOCK.
        BugWindow bug = null;

        if (bugWindow != null)
            bug = bugWindow.get();

        if (bug == null) {
            bug = new BugWindow(JOptionPane.getRootFrame());
            bugWindow = new WeakReference<BugWindow>(bug);
        }

        return bug;
    }

    /**
     * Pop a new BugWindow up and write the exception to disk
     *
     * @param t  exception to log
     */
    public static void logError(Throwable t) {
        // Without a message, the class name is used, e.g. "Exception:
        // java.lang.IllegalStateException".
        String msg = t.getMessage();
        if (msg == null) {
            msg =
                GUIResources.getText("errors",
                    "Exception: {0}"
                );
            msg =
                MessageFormat.format(msg,
                    new Object[] { t.getClass().getName() }
                );
        }
        logError(msg, t);
    }

    /**
     * Pop a new BugWindow up and write the exception to disk
     *
     * @param msg  the error description to present when the window opens.
     * @param t    the throwable object describing what happened
     */
    public static void logError(String msg, Throwable t) {
        logError(msg, t, null);
    }

    /**
     * Pop a new BugWindow up and write the exception to disk
     *
     * @param msg     the error description to present when the window opens.
     * @param t       the throwable object describing what happened
     * @param logger  the runnable to invoke later on the event thread when
     *                the window cannot be shown right now.
     */
    public static void logError(String msg, Throwable t,
                                Runnable logger) {
        // For OutOfMemoryError, animation is stopped and memory collected first. If free memory is
        // still under 15% of total (e.g. 60 MB free of 512 MB is about 0.117), a shutdown is
        // attempted. Otherwise the method returns without logging or showing anything.
        if (t instanceof OutOfMemoryError) {

            Runtime rt = Runtime.getRuntime();
            AnimationTimer.setAnimation(false);

            rt.gc();
            rt.runFinalization();

            if ((((float)rt.freeMemory()) / ((float)rt.totalMemory())) < 0.15) {
                // Looked up by reflection, so this class need not be loadable. Any failure is
                // ignored, and the stack trace is printed only when not in an applet.
                try {
                    Class.forName(
                            "com.dalteren.intermapper.ShutdownHandler")
                        .getMethod("shutdownKali", (Class[])null)
                        .invoke(null, (Object[])null);
                } catch (Throwable ignore) {
                    if (AppInfo.notInApplet())
                        CDebug.printStackTrace(t);
                }

                rt.gc();
                rt.runFinalization();
            } else {
                // Don't log; enough memory is left.
                return;
            }
        }

        String path = null;

        // The report is written before the window opens, so the path (or the failure text) can be
        // shown in the message.
        if (logger instanceof BugLogger)
            path = ((BugLogger)logger).path;
        else if (AUTO_LOG_ERRORS)
            path = log(msg, t);

        // The dialog is only touched on the event thread, under SHOW_WINDOW_LOCK. If it is already
        // showing, the new error is not shown over it; it falls through and is requeued.
        if (SwingUtilities.isEventDispatchThread()) {
            synchronized (SHOW_WINDOW_LOCK) {

                // must synchronize before calling getBugWindow()
                BugWindow window = getBugWindow();

                if (!window.isVisible()) {
                    window.show(msg, t, path);
                    return;
                }
            }
        }

        // not on the event thread, or the window is already showing: retry later
        if (logger == null) {
            BugLogger bugLogger = new BugLogger(msg, t);
            bugLogger.path = path;
            logger = bugLogger;
        }

        // A BugLogger passes itself back in, so requeuing while the window stays open reuses the
        // same runnable instead of allocating another.
        SwingUtilities.invokeLater(logger);
    }

    /**
     * Creates the log file for the error that occurred.
     *
     * @return File                 the file logged to
     * @exception IOException
     */
    private static File getLogFile()
        throws IOException {
        // Tries the working directory, then the home directory, then the jar's directory. Only the
        // last failure escapes as IOException. createNewFile returns false for an existing file,
        // which is fine because the exists/canWrite check follows.
        String bugfile = getBugFileName();

        File f = null;

        // try to log to the current working directory
        try {
            f = new File(
                        System.getProperty("user.dir"),
                        bugfile
                );

            // file might already exist... otherwise, try to create
            f.createNewFile();

            if (!f.exists() || !f.canWrite())
                throw new FileNotFoundException(
                    "Unable to write "+f
                );

        // try to create it in the user's home directory
        } catch (IOException err) {
            try {
                f = new File(
                    System.getProperty("user.home"),
                    bugfile
                );

                // file might already exist...otherwise, try to create
                f.createNewFile();

                if (!f.exists() || !f.canWrite())
                    throw new FileNotFoundException(
                        "Unable to write "+f
                    );

            // try to create it in the directory of the jar
            } catch (IOException err2) {
                f = null;

                // The resource URL for a class inside a jar has a file part like
                // "file:/opt/app/lib/app.jar!/com/dalteren/BugWindow.class". The last "!/" and the
                // "/" before it give the jar's directory, "/opt/app/lib/". With no "!/" (not run
                // from a jar) or no slash, the home-directory error is rethrown.
                URL url = BugWindow.class.getResource("BugWindow.class");
                if (url == null)
                    throw err2;

                String pwd = url.getFile();
                int index = pwd.lastIndexOf("!/");
                if ((index < 0)||
                    ((index = pwd.lastIndexOf("/", index)) < 0))
                    throw err2;

                int start = (pwd.startsWith("file:"))
                            ? "file:".length()
                            : 0;

                // For a jar at ".../Apps/X.app/Contents/Resources/Java/app.jar", index moves to
                // the slash before "X.app", so the file lands in ".../Apps/" beside the bundle,
                // not inside it.
                if (CUtils.isMac) {
                    // check to see if we're running inside an application bundle
                    int app = pwd.lastIndexOf("/Contents/Resources/Java/", index);
                    if (app >= 0) {
                        index = pwd.lastIndexOf("/", app - 1);
                    }
                }

                pwd = pwd.substring(start,index+1)+bugfile;
                f = new File(pwd);

                // file might already exist... otherwise, try to create
                f.createNewFile();

                if (!f.exists() || !f.canWrite())
                    throw new FileNotFoundException(
                        "Unable to write "+f
                    );
            }
        }

        return (f);
    }

    /**
     * This inner class retries logging an error later on the event thread
     */
    private static final class BugLogger
        implements Runnable {
        /**
         * Re-enters logError with itself as the logger so later retries reuse it.
         */
        private final String msg;
        private final Throwable err;
        private String path;

        public BugLogger(String msg, Throwable err) {
            this.msg = msg;
            this.err = err;
        }

        public void run() {
            BugWindow.logError(msg, err, this);
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Testing method
    /////////////////////////////////////////////////////////////////////////
    public static void main(String args[]) {
        String text = "This is a test...";
        Throwable exception = new Exception("Stack Trace");
        boolean which = false;

	    Runnable runnable = null;
        BugWindow.logError(text, exception, runnable);
	    System.exit(0);
    }

}
