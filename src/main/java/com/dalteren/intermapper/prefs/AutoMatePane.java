/*
 * Shows and edits an InterMapper server's AutoMate settings and its list of AutoMate tasks, all
 * fetched over an IMConnection. refresh asks the connection for the preference map and the task
 * list with this pane as listener, handleKaliResponse sorts each reply, and FieldInitializer then
 * builds the layout once on the Swing thread and copies the preferences into the fields. panePrefs
 * keeps the last map received and is the baseline that createXML and changedConfiguration compare
 * the form against. The Test button runs a SwingWorker that waits for the server's reply.
 * Double-clicking a task opens AutoMateTaskDialog, after first offering to save unsaved edits.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.GenericTableRowSorter;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.IntegerDocument;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.PassivePasswordField;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.text.IMEditorKit;
import com.dalteren.intermapper.xml.AutoMateConfTaskParser;
import com.dalteren.intermapper.xml.PrefListParser;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

/**
 * Fields initialized and connection come from ServerSettingsPane. The pane is the listener for its
 * own Test button and for every property reply it requests.
 */
public class AutoMatePane
        extends ServerSettingsPane
        implements ActionListener, KaliEventListener {
    public static final boolean DEFAULT_AUTOMATE_TASK_BYID = true;
    public static final String DEFAULT_AUTOMATE_SERVER = "Local AutoMate Server";
    public static final String DEFAULT_AUTOMATE_USERNAME = "Remote Administrator";
    public static final String DEFAULT_AUTOMATE_HOST = "localhost";
    /**
     * The default version is also the lowest version allowed. validateData rejects versions
     * outside [10, 99], and formatAutomateVersion clamps them into that range.
     */
    public static final int DEFAULT_AUTOMATE_VERSION = 10;
    public static final int MAX_AUTOMATE_VERSION = 99;
    public static final int DEFAULT_AUTOMATE_PORT = 10011;
    /**
     * The polling spinner offers 0 or 15 to 120 seconds in steps of 5. IntervalSpinnerModel throws
     * unless both bounds are multiples of the step.
     */
    private static final int POLLING_STEP = 5;
    private static final int POLLING_LOW = 15;
    private static final int POLLING_HIGH = 120;
    private static final int TEXT_WIDTH = 20;

    /**
     * Returns the same label it was given, so it can be used inside the field initializers below.
     */
    private static JLabel embolden(JLabel label) {
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }

    protected final JLabel headerLabel = embolden(new JLabel(GUIResources.getText("label", "AutoMate System")));
    protected final JLabel tasksLabel = embolden(new JLabel(GUIResources.getText("label", "Server System Tasks")));

    protected final JLabel versionLabel = new JLabel(GUIResources.getText("label", "Version:"));
    protected final JTextField versionField = new PassiveTextField(Integer.toString(DEFAULT_AUTOMATE_VERSION), 4);

    protected final JLabel nameLabel = new JLabel(GUIResources.getText("label", "Name:"));
    /**
     * Name, host and user are labels, so the user cannot edit them. Only FieldInitializer sets
     * them, from the server's preferences or the defaults.
     */
    protected final JLabel nameField = new JLabel(DEFAULT_AUTOMATE_SERVER);

    protected final JCheckBox enabledBox = new JCheckBox(GUIResources.getText("button", "Enabled"));

    protected final JLabel hostLabel = new JLabel(GUIResources.getText("label", "Host:"));
    protected final JLabel hostField = new JLabel(DEFAULT_AUTOMATE_HOST);

    protected final JLabel portLabel = new JLabel(GUIResources.getText("label", "Port:"));
    protected final JTextField portField = new PassiveTextField(Integer.toString(DEFAULT_AUTOMATE_PORT), 6);

    protected final JLabel userLabel = new JLabel(GUIResources.getText("label", "Username:"));
    protected final JLabel userField = new JLabel(DEFAULT_AUTOMATE_USERNAME);

    protected final JLabel passwordLabel = new JLabel(GUIResources.getText("label", "Password:"));
    /**
     * The starting text is replaced by FieldInitializer with the stored password, or with an empty
     * string when none is stored.
     */
    protected final JTextField passwordField = new PassivePasswordField("password", 20);

    protected final JButton testButton = new JButton(GUIResources.getText("button", "Test"));

    protected final JLabel pollingIntervalLabel = new JLabel(GUIResources.getText("label", "Polling Interval:"));
    protected final JSpinner pollingIntervalSpinner =
            new JSpinner(new IntervalSpinnerModel(POLLING_LOW, POLLING_HIGH, POLLING_STEP));

    private final TaskListTableModel taskTableModel = new TaskListTableModel();
    private final TaskTable taskTable = new TaskTable(taskTableModel);

    private static final String AUTOMATE_PREFS_PATH = "pref.automate.";
    /**
     * The wildcard key asks for every preference under the prefix. It is also the key used in the
     * getChanges map and in setProperty when the XML is sent.
     */
    private static final String AUTOMATE_PREFS = AUTOMATE_PREFS_PATH + "*";
    private static final String VERSION_PREF = AUTOMATE_PREFS_PATH + "version";
    private static final String NAME_PREF = AUTOMATE_PREFS_PATH + "servername";
    private static final String ENABLED_PREF = AUTOMATE_PREFS_PATH + "enabled";
    private static final String HOST_PREF = AUTOMATE_PREFS_PATH + "host";
    private static final String PORT_PREF = AUTOMATE_PREFS_PATH + "port";
    private static final String USER_PREF = AUTOMATE_PREFS_PATH + "username";
    private static final String PASSWORD_PREF = AUTOMATE_PREFS_PATH + "password";

    private static final String POLLING_PREF = AUTOMATE_PREFS_PATH + "polling";

    /**
     * A parser is registered under this tag before each task-list request and removed once a task
     * list has arrived.
     */
    private static final String AUTOMATE_TASKLIST_PROPERTY = "automateconftasklist";
    /**
     * Holds the last preference map from the server. FieldInitializer may write the default
     * version into it, and each PrefTuple gets it as the baseline.
     */
    private Map<String, Object> panePrefs = new HashMap<String, Object>();
    /**
     * Starts false and becomes true on the first OK reply. No shown code sets it back to false.
     */
    private boolean supportsAutoMate = false;

    /**
     * Shown in place of the form when the server rejects the first request with one of the handled
     * error codes.
     */
    JTextPane errorPane = new JTextPane();
    private final String errorText =
            GUIResources.getText("label", "AutoMate configuration is not applicable to the target InterMapper server.\n\n" +
                    "This may be addressed by an upgrade to a later release.");

    /**
     * True only for servers at 6.1.4 or newer. It decides whether the version row is laid out and
     * is the inclusion flag for the version tuple.
     */
    private final boolean useAutoMateVersion;

    /**
     * Only the layout manager is set here. The form's rows are added later by FieldInitializer,
     * when the first preference reply arrives.
     */
    public AutoMatePane(IMConnection connection) {
        super(new MigLayout(), connection);
        this.initialized = false;

        this.useAutoMateVersion =
                this.connection.isServerVersionNewerOrEqualTo("6.1.4");

        this.enabledBox.setToolTipText(GUIResources.getText("tooltip", "Allow new tasks to be queued for execution"));
        this.pollingIntervalSpinner.setToolTipText(GUIResources.getText("tooltip", "Set task status polling interval (seconds); zero for adaptive polling"));
        this.testButton.addActionListener(this);
        this.testButton.setToolTipText(GUIResources.getText("tooltip", "Test the configuration shown in the form"));
        this.passwordField.setToolTipText(GUIResources.getText("tooltip", "Default password for tasks when none is provided"));
        this.taskTable.addMouseListener(new WorkFlowListener());

        ((GenericTextField) this.portField).setHighlightInvalidText(false);
        // The document limits the port text to the range 1 to 65535, the same range validateData
        // enforces.
        this.portField.setDocument(new IntegerDocument(1, 65535));
        this.portField.setToolTipText(GUIResources.getText("tooltip", "AutoMate Task Service HTTP port"));

        //  disable by default -- when values actually can be filled in, adjust sensitivity accordingly
        setEnabled(false);

        //  make text fields on any panels here non-editable
        GuiUtils.changeNonEditableComponents(this);
    }

    /**
     * Asks, in a modal warning dialog, whether pending edits should be saved. get runs the dialog
     * on the calling thread and, if the user confirms, calls apply before returning.
     */
    private class Saver
            implements Runnable {
        private boolean confirmed = false;
        private final String title;
        private final String message;
        private final String reason;

        public Saver(String title, String message, String reason) {
            this.title = title;
            this.message = message;
            this.reason = reason;
        }

        public void run() {
            final String cancelText = GUIResources.getText("button", "Cancel");
            final String okText = GUIResources.getText("button", "Save Changes");
            final Object[] options;
            final int okOption;
            // The OK button comes first on Mac and second elsewhere. okOption is the position of
            // okText in options: YES_OPTION (0) on Mac, NO_OPTION (1) otherwise.
            if (CUtils.isMac) {
                options = new Object[]{okText, cancelText};
                okOption = JOptionPane.YES_OPTION;
            } else {
                // We get Windows if not Mac OS X
                options = new Object[]{cancelText, okText};
                okOption = JOptionPane.NO_OPTION;
            }

            final Component messageComponent = OptionDialogFactory.constructMessageComponent(message, reason);
            Window window = WindowManager.getActiveWindow(null);
            int mode = CGenericDialog.APPLICATION_MODAL;
            boolean asSheet = false;

            int action = OptionDialogFactory.getOptionNow(window,
                    messageComponent,
                    title,
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    options,
                    cancelText,
                    mode,
                    asSheet);

            // Any other result, such as choosing Cancel or closing the dialog, leaves confirmed
            // false.
            confirmed = (action == okOption);
        }

        /**
         * Runs the dialog synchronously rather than through an event queue, so the caller can act
         * on the answer at once. When confirmed, apply sends the XML and reloads the preferences.
         */
        public boolean get() {
            this.run();
            if (confirmed)
                apply();
            return confirmed;
        }
    }


    /**
     * Opens AutoMateTaskDialog when a row of the task table is double-clicked.
     */
    private class WorkFlowListener extends MouseAdapter {
        public WorkFlowListener() {
            super();
        }

        public void mouseClicked(MouseEvent event) {
            if (event.getClickCount() == 2) {
                JTable target = (JTable) event.getSource();
                TaskListTableModel model = (TaskListTableModel) target.getModel();
                // Uses the table's current selection rather than the click point. On a
                // double-click, the first click has already selected the cell.
                int clickRow = target.getSelectedRow();
                int clickColumn = target.getSelectedColumn();
                // the table may be sorted, so map the view row to the model row
                IMAutoMateTask task = model.getElementAt(target.convertRowIndexToModel(clickRow));

                // A click on column 0 of a task that has a name is left to the checkbox editor.
                // Every other column, or any task without a name, opens the dialog.
                if (clickColumn > 0 || task.getTask() == null || task.getTask().length() == 0) {
                    final Window win = SwingUtilities.windowForComponent(target);

                    // The dialog works from the settings the server has saved. If the form holds
                    // unsaved edits, the user must save them, and cancelling aborts the
                    // double-click.
                    if (changedConfiguration()) {
                        final Saver saver =
                                new Saver(GUIResources.getText("title", "AutoMate Configuration Update"),
                                        GUIResources.getText("errors", "You have unsaved changes to the AutoMate configuration"),
                                        GUIResources.getText("errors", "You must save them before proceeding or else cancel"));
                        if (!saver.get()) return;
                    }

                    final String name = nameField.getText();
                    final AutoMateTaskDialog dialog;

                    // The task dialog is owned by the enclosing Dialog when there is one, and
                    // otherwise by the component's Frame.
                    if (win instanceof Dialog)
                        dialog =
                                new AutoMateTaskDialog((Dialog) win,
                                        task,
                                        connection,
                                        name, passwordField.getText());
                    else
                        dialog =
                                new AutoMateTaskDialog(JOptionPane.getFrameForComponent(target),
                                        task,
                                        connection,
                                        name, passwordField.getText());

                    WindowPositioner.setLocationRelativeTo(win, dialog);
                    dialog.setVisible(true);
                    // Reloads only the task list, so the form's fields keep whatever they
                    // currently hold.
                    if (!dialog.isCancelled())
                        refresh(false, true);
                }
            }
        }
    }


    /**
     * Switches the pane and its editable controls together. The version field and polling spinner
     * are not in the array, so they keep their own enabled state.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (JComponent c : new JComponent[]{this.portField, this.passwordField, this.enabledBox, testButton, this.taskTable})
            c.setEnabled(enabled);
    }

    public final String getName() {
        return "AutoMate";
    }


    /**
     * Returns the first error message found, checking port, then polling, then version, or null if
     * all pass. It also returns null before initialization or while the pane is disabled. For
     * example, polling 10 fails because it is below 15 and not 0, while 0 and 120 pass.
     */
    public String validateData() {
        String result = null;
        if (this.initialized && this.isEnabled()) {
            if (result == null) {
                Integer p = getPortValue();
                if (p == null || p <= 0 || p >= 65536)
                    result = GUIResources.getText("errors", "Port value must be an integer in the range [1, 65535]");
            }
            if (result == null) {
                Integer p = getPollingValue();
                if (p == null || p < 0 || (p < POLLING_LOW && p != 0) || p > POLLING_HIGH)
                    result = GUIResources.getText("errors", "Polling interval must be zero or in the range [" + POLLING_LOW + ", " + POLLING_HIGH + "] seconds");
            }
            if (result == null) {
                String strVer = versionField.getText();
                // An empty version string stays 0, and so fails the range check below.
                int intVal = 0;
                if (strVer != null && !strVer.isEmpty()) {
                    intVal = StringUtils.strToInt32(strVer, 0);
                }
                if (intVal < DEFAULT_AUTOMATE_VERSION || intVal > MAX_AUTOMATE_VERSION)
                    result = GUIResources.getText("errors", "AutoMate version must be in the range of [" + DEFAULT_AUTOMATE_VERSION + ", " + MAX_AUTOMATE_VERSION + "]");
            }
        }
        return result;
    }

    /**
     * Makes sure the handler for "preflist" replies is a PrefListParser. Any other handler, or
     * none, is replaced before preferences are requested.
     */
    private static void installPrefListParser(IMConnection connection) {
        final KaliElementHandler parser = connection.getTagParser("preflist");
        if (parser == null || !(parser instanceof PrefListParser)) {
            CDebug.warn(connection.toString(), "replacing pref list parser for connection");
            connection.removeTagParser("preflist");
            connection.setTagParser("preflist", new PrefListParser());
        }
    }


    /**
     * Issues its requests only before initialization or when a flag is set, so a call with both
     * flags false does nothing once the form is built. (false, true) fetches just the task list
     * and (true, false) just the preferences. Replies come back through handleKaliResponse, which,
     * with FieldInitializer, clears the wait cursor.
     */
    private void refresh(boolean preferencesOnly, boolean tasksOnly) {
        if ((!this.initialized) || (tasksOnly) || (preferencesOnly)) {
            boolean useCache = false;
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            if (!preferencesOnly) {
                // A fresh task parser is registered for every request, because handleKaliResponse
                // removes it after a task list arrives.
                connection.setTagParser(AUTOMATE_TASKLIST_PROPERTY, new AutoMateConfTaskParser());
                connection.getProperty(AUTOMATE_TASKLIST_PROPERTY, this, useCache);
            }
            if (!tasksOnly) {
                installPrefListParser(connection);
                connection.getProperty(AUTOMATE_PREFS, this, useCache);
            }
        }
    }


    /**
     * Loads both sets of data the first time only. Once initialized is true, this call does
     * nothing.
     */
    public final void refresh() {
        refresh(false, false);
    }


    protected String getNameValue() {
        return this.nameField.getText();
    }


    /**
     * The value is clamped through formatAutomateVersion, so createXML never sends a version
     * outside [10, 99].
     */
    protected String getVersionValue() {
        String strVer = this.versionField.getText();
        return formatAutomateVersion(strVer);
    }


    protected Boolean getEnabledValue() {
        return this.enabledBox.isSelected();
    }


    protected String getHostValue() {
        return this.hostField.getText();
    }


    /**
     * Returns null for empty or non-numeric text. validateData then reports null as an
     * out-of-range port.
     */
    protected Integer getPortValue() {
        Integer result;
        try {
            result = Integer.parseInt(this.portField.getText());
        } catch (Exception e) {
            result = null;
        }
        return result;
    }


    protected String getUserValue() {
        return this.userField.getText();
    }


    protected String getPasswordValue() {
        return this.passwordField.getText();
    }


    protected Integer getPollingValue() {
        return (Integer) this.pollingIntervalSpinner.getValue();
    }


    /**
     * Returns null when the pane is disabled, no preferences have been received, or no tuple
     * differs from panePrefs. Each tuple carries the current field value, an inclusion flag
     * (useAutoMateVersion for the version, supportsAutoMate for the others) and panePrefs as the
     * baseline. The user name is not among the tuples.
     */
    protected String createXML() {
        String result = null;
        if (this.isEnabled() && this.panePrefs != null && !this.panePrefs.isEmpty()) {
            final PrefTuple[] tuples =
                    new PrefTuple[]{
                            new PrefTuple(VERSION_PREF, getVersionValue(), useAutoMateVersion, this.panePrefs),
                            new PrefTuple(NAME_PREF, getNameValue(), supportsAutoMate, this.panePrefs),
                            new PrefTuple(ENABLED_PREF, getEnabledValue(), supportsAutoMate, this.panePrefs),
                            new PrefTuple(HOST_PREF, getHostValue(), supportsAutoMate, this.panePrefs),
                            new PrefTuple(PORT_PREF, getPortValue(), supportsAutoMate, this.panePrefs),
                            new PrefTuple(PASSWORD_PREF, getPasswordValue(), supportsAutoMate, this.panePrefs),
                            new PrefTuple(POLLING_PREF, getPollingValue(), supportsAutoMate, this.panePrefs)
                    };
            if (PrefTuple.hasChanged(tuples))
                result = PrefTuple.createXML(tuples);
        }
        return result;
    }


    /**
     * Builds the same tuples as createXML but skips its enabled and empty-preference checks. The
     * double-click handler uses it to decide whether to offer saving.
     */
    private boolean changedConfiguration() {
        final PrefTuple[] tuples =
                new PrefTuple[]{
                        new PrefTuple(VERSION_PREF, getVersionValue(), useAutoMateVersion, this.panePrefs),
                        new PrefTuple(NAME_PREF, getNameValue(), supportsAutoMate, this.panePrefs),
                        new PrefTuple(ENABLED_PREF, getEnabledValue(), supportsAutoMate, this.panePrefs),
                        new PrefTuple(HOST_PREF, getHostValue(), supportsAutoMate, this.panePrefs),
                        new PrefTuple(PORT_PREF, getPortValue(), supportsAutoMate, this.panePrefs),
                        new PrefTuple(PASSWORD_PREF, getPasswordValue(), supportsAutoMate, this.panePrefs),
                        new PrefTuple(POLLING_PREF, getPollingValue(), supportsAutoMate, this.panePrefs)
                };
        return PrefTuple.hasChanged(tuples);
    }


    /**
     * Wraps the XML under the wildcard preference key. Returns null when createXML produced
     * nothing, or only whitespace.
     */
    private Map<String, Object> getChanges() {
        final String xml = createXML();
        final Map<String, Object> changes;
        if ((xml != null && xml.trim().length() > 0)) {
            changes = new HashMap<String, Object>();
            changes.put(AUTOMATE_PREFS, xml);
        } else
            changes = null;
        return changes;
    }


    /**
     * The flag is ignored, and the result is the same as getChanges().
     */
    public Map<String, Object> getChanges(boolean apply) {
        return getChanges();
    }


    /**
     * Sends the XML with this pane as listener, then asks again for the preferences. The new map
     * replaces panePrefs, so the form then matches its baseline.
     */
    private void apply() {
        this.connection.setProperty(AUTOMATE_PREFS, createXML(), this);
        refresh(true, false);
    }


    /**
     * Receives replies to the preference, task-list and setProperty requests. Until support is
     * known, UNDEFINED, UNAUTHORIZED and BAD_PARAMETER lead to the error pane, and other codes go
     * to KaliDebug. Once supported, a Map reply replaces the preferences and refreshes the fields.
     * A non-empty list whose first element is an IMAutoMateTask refills the table. Any other value
     * is ignored.
     */
    public void handleKaliResponse(KaliResponse evt) {
        final int responseCode = evt.getResponseCode();
        if (!this.supportsAutoMate) {
            this.supportsAutoMate = (responseCode == KaliResponse.OK);
        }

        // Once support is established, ok depends only on the value being non-null, not on this
        // reply's code.
        final boolean ok = (this.supportsAutoMate && evt.getValue() != null);
        if (!this.supportsAutoMate) {
            switch (responseCode) {
                case KaliResponse.UNDEFINED:
                case KaliResponse.UNAUTHORIZED:
                case KaliResponse.BAD_PARAMETER:
                    // ok is false on this branch, so FieldInitializer shows the error pane if the
                    // layout is not built yet.
                    SwingUtilities.invokeLater(new FieldInitializer(ok));
                    break;
                default:
                    KaliDebug.handleError(evt);
                    break;
            }
        } else {
            if (ok) {
                final Object obj = evt.getValue();
                if (obj instanceof Map) {
                    this.panePrefs = (Map) obj;
                    SwingUtilities.invokeLater(new FieldInitializer(ok));
                } else if (obj instanceof List && (((List) obj).size() > 0) && (((List) obj).get(0) instanceof IMAutoMateTask)) {
                    final List<IMAutoMateTask> tasks = (List) obj;
                    taskTableModel.repopulate(tasks);
                    // Before initialization, FieldInitializer clears the wait cursor instead, once
                    // the preference map has arrived.
                    if (this.initialized) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                setCursor(null);
                            }
                        });
                    }
                    connection.removeTagParser(AUTOMATE_TASKLIST_PROPERTY);
                }
            }
        }
    }


    public void handleKaliUpdate(KaliUpdate evt) {
        // nothing
    }


    /**
     * Holds the text for the test-result dialog. The two-argument form builds an error message and
     * adds a pointer to the debug log. The no-argument form reports success.
     */
    class DialogArguments {
        private final String title;
        private final String status;
        private final String reason;
        private final int type;

        DialogArguments(String status, String reason) {
            this.title = GUIResources.getText("title", "AutoMate Server Configuration Test Result");
            this.status = status;
            this.reason = reason + "\n" + GUIResources.getText("label", "Please check the debug log for more information.");
            this.type = JOptionPane.ERROR_MESSAGE;
        }

        DialogArguments() {
            this.title = GUIResources.getText("title", "AutoMate Server Configuration Test Result");
            this.status = GUIResources.getText("title", "Connection OK");
            this.reason = GUIResources.getText("label", "Connection test was successful.");
            this.type = JOptionPane.INFORMATION_MESSAGE;
        }

        public void showDialog() {
            // The dialog is parented to the window that holds the pane.
            final Component component = SwingUtilities.windowForComponent(AutoMatePane.this);
            OptionDialogFactory.showMessageDialogLater(component, this.status, this.reason, this.title, this.type);
        }
    }


    /**
     * The test worker that is currently running. actionPerformed and done change it under a lock
     * on the pane, and dispose clears it before cancelling.
     */
    private TestTask testTask = null;

    /**
     * done runs on the Swing event thread once doInBackground finishes or the worker is cancelled.
     */
    private abstract class TestTask
            extends SwingWorker<DialogArguments, Void> {
        public TestTask() {
            super();
        }

        protected abstract DialogArguments doInBackground();

        //  all further processing in main AWT Thread
        public final void done() {
            synchronized (AutoMatePane.this) {
                // Only the current worker re-enables the button. After dispose has cleared
                // testTask, a cancelled worker leaves the button alone.
                if (AutoMatePane.this.testTask == this) {
                    AutoMatePane.this.testTask = null;
                    AutoMatePane.this.testButton.setEnabled(true);
                }
            }

            //  Bring up dialog describing result
            try {
                // get throws if the worker was cancelled or failed, and the catch drops that case.
                // A null result, from an interrupted wait, shows nothing.
                final DialogArguments arguments = get();
                if (arguments != null)
                    arguments.showDialog();
            } catch (Exception e) {
                // N.B. TestTask cancellation completely discarded
            }
        }

    }


    /**
     * Runs as soon as it is constructed, because the constructor calls execute. The background
     * thread sends the test request and then waits on this object until the reply arrives or the
     * timeout runs out.
     */
    private final class ServerTestTask
            extends TestTask
            implements KaliEventListener {
        private final Integer timeout;

        private boolean isDone = false;
        private String status = null;
        private String reason = null;

        public ServerTestTask(Integer timeout) {
            super();
            this.timeout = timeout;
            execute();
        }

        protected DialogArguments doInBackground() {
            AutoMatePane.this.connection.testAutoMateConfiguration(getVersionValue(), getNameValue(), getHostValue(), getPortValue(), getUserValue(), getPasswordValue(), this);
            try {
                // remaining is in milliseconds. With a null timeout it is never read, and the loop
                // waits without limit.
                long remaining = ((timeout != null) ? timeout : 1000);
                final String s = GUIResources.getText("title", "Configuration Test Timed Out");
                final String r = GUIResources.getText("title", "Server did not respond to test request within configured timeout");
                synchronized (this) {
                    // isDone is checked while holding the lock, so a reply that arrives before the
                    // wait begins ends the loop at once. Wake-ups with nothing done go round
                    // again.
                    while (!this.isDone) {
                        if (timeout != null) {
                            final long t = System.currentTimeMillis();
                            this.wait(remaining);
                            // Subtracts the time actually waited. For example, with 90000 ms left,
                            // a wake-up after 30000 ms leaves 60000. Once the sum reaches zero,
                            // the timeout dialog is returned.
                            if ((remaining -= (System.currentTimeMillis() - t)) <= 0)
                                return new DialogArguments(s, r);
                        } else
                            this.wait();
                    }
                }
            } catch (InterruptedException e) {
                // Cancelling through dispose interrupts the thread. The null result then shows no
                // dialog.
                return null;
            }

            // status stays null unless the reply was not OK, so null means success.
            return (this.status == null)
                    ? (new DialogArguments())
                    : (new DialogArguments(this.status, this.reason));
        }

        @Override
        public void handleKaliResponse(KaliResponse evt) {
            final int responseCode = evt.getResponseCode();
            boolean ok = (responseCode == KaliResponse.OK);
            if (!ok) {
                this.status = "Failure";
                this.reason = ((evt.getValue() != null)
                        ? (evt.getValue().toString())
                        : "other");
            }

            synchronized (this) {
                this.isDone = true;
                this.notify();
            }
        }

        public void handleKaliUpdate(KaliUpdate evt) {
            // nothing
        }
    }


    /**
     * Milliseconds, because the value is passed to Object.wait, so a test may wait up to 90
     * seconds.
     */
    private static Integer TEST_TASK_TIMEOUT = 90000;


    /**
     * A validation failure is shown locally and the server is not contacted. Otherwise the button
     * stays disabled until done re-enables it. validateData returns null before initialization or
     * while disabled, so a test starts without checks then.
     */
    public void actionPerformed(ActionEvent e) {
        final Object src = e.getSource();

        if (src == this.testButton) {
            String reason;
            if ((reason = this.validateData()) != null && !reason.isEmpty()) {
                final String status = GUIResources.getText("title", "Local configuration validation failed");
                new DialogArguments(status, reason).showDialog();
            } else {
                synchronized (this) {
                    testButton.setEnabled(false);
                    testTask = new ServerTestTask(TEST_TASK_TIMEOUT);
                }
            }
        }
    }


    /**
     * Clears the field before cancelling, so the worker's done does not re-enable the button.
     * cancel(true) interrupts a worker that is waiting for a reply.
     */
    public final void dispose() {
        if (testTask != null) {
            final TestTask t = this.testTask;
            this.testTask = null;
            boolean mayInterruptIfRunning = true;
            t.cancel(true);
        }
    }


    /**
     * Turns any value into a version string. Null, or a string shorter than two characters, gives
     * "10". Otherwise the parsed number is clamped: "12" stays "12", "150" gives "99" and "05"
     * gives "10".
     */
    private static String formatAutomateVersion(Object value) {
        String ver = Integer.toString(AutoMatePane.DEFAULT_AUTOMATE_VERSION);
        if (value != null) {
            final String local = value.toString();
            if (local.length() >= 2) {
                int intver = StringUtils.strToInt32(local, 10);
                if (intver < AutoMatePane.DEFAULT_AUTOMATE_VERSION) {
                    ver = Integer.toString(AutoMatePane.DEFAULT_AUTOMATE_VERSION);
                } else if (intver > MAX_AUTOMATE_VERSION) {
                    ver = Integer.toString(MAX_AUTOMATE_VERSION);
                } else {
                    ver = local;
                }
            }
        }
        return ver;
    }


    /**
     * Run on the Swing thread through invokeLater. With ok, it adds the form rows the first time,
     * then fills every field from panePrefs, using the defaults for missing keys. Without ok,
     * before initialization, it replaces the layout with the error pane. Either path ends with the
     * pane enabled to match ok.
     */
    private class FieldInitializer
            implements Runnable {
        final boolean ok;

        private FieldInitializer(boolean ok) {
            this.ok = ok;
        }

        public void run() {
            setCursor(null);
            Object value;
            if (ok) {
                if (!initialized) {
                    // MigLayout "cell column row" constraints place the components. With the
                    // version row, rows run header 0, version 1, name 2, host 3, password 4,
                    // polling 5, test 6, task heading 7, table 8. Without it, everything after the
                    // header moves up one row.
                    int row = 0;
                    add(headerLabel, "cell 0 " + row + ", span 2");

                    if (useAutoMateVersion) {
                        row += 1;
                        add(versionLabel, "cell 0 " + row + ", gapy 10");
                        add(versionField, "cell 1 " + row);
                    }

                    row += 1;
                    // The vertical gap below the header goes to whichever row comes first, version
                    // or name.
                    if (useAutoMateVersion)
                        add(nameLabel, "cell 0 " + row);
                    else
                        add(nameLabel, "cell 0 " + row + ", gapy 10");
                    add(nameField, "cell 1 " + row);
                    add(enabledBox, "cell 3 " + row);

                    row += 1;
                    add(hostLabel, "cell 0 " + row);
                    add(hostField, "cell 1 " + row);
                    add(portLabel, "cell 2 " + row);
                    add(portField, "cell 3 " + row);

                    row += 1;
                    add(passwordLabel, "cell 0 " + row);
                    add(passwordField, "cell 1 " + row + ", gapright 15px");

                    row += 1;
                    add(pollingIntervalLabel, "cell 0 " + row);
                    add(pollingIntervalSpinner, "cell 1 " + row);

                    row += 1;
                    add(testButton, "cell 0 " + row + ", gapy 10");

                    row += 1;
                    add(tasksLabel, "cell 0 " + row + ", span 2, gapy 40");

                    row += 1;
                    GenericScrollPane scrollPane = new GenericScrollPane(taskTable, 22, 30);
                    add(scrollPane, "cell 0 " + row + ", gapy 10, span 4");

                    // Set only after the rows are added, so later replies refill the fields
                    // without adding the components again.
                    initialized = true;
                }

                value = panePrefs.get(ENABLED_PREF);
                // Boolean.valueOf is true only for the text "true", ignoring case. Anything else,
                // or a missing key, leaves the box unchecked.
                enabledBox.setSelected(value != null ? Boolean.valueOf(value.toString()) : Boolean.FALSE);

                value = panePrefs.get(VERSION_PREF);
                // A missing version, or "0", is replaced by the default and written back into
                // panePrefs. The baseline then holds the same value the field shows.
                if (value == null ||
                        value.toString().equals("0")) {
                    value = AutoMatePane.DEFAULT_AUTOMATE_VERSION;
                    panePrefs.put(VERSION_PREF, value);
                }
                final String ver = formatAutomateVersion(value);
                AutoMatePane.this.versionField.setText(ver);

                value = panePrefs.get(NAME_PREF);
                nameField.setText(value != null ? value.toString() : DEFAULT_AUTOMATE_SERVER);

                value = panePrefs.get(HOST_PREF);
                hostField.setText(value != null ? value.toString() : DEFAULT_AUTOMATE_HOST);

                value = panePrefs.get(PORT_PREF);
                portField.setText(value != null ? value.toString() : Integer.toString(DEFAULT_AUTOMATE_PORT));

                value = panePrefs.get(USER_PREF);
                userField.setText(value != null ? value.toString() : DEFAULT_AUTOMATE_USERNAME);

                value = panePrefs.get(PASSWORD_PREF);
                passwordField.setText(value != null ? value.toString() : "");

                value = panePrefs.get(POLLING_PREF);
                Integer i = null;
                // The polling value may come back as an Integer or as a String. An empty or
                // non-numeric String is read as 0.
                if (value instanceof Integer) {
                    i = (Integer) value;
                } else if (value instanceof String) {
                    i = StringUtils.strToInt32((String) value, 0);
                }
                // A missing or unexpected value sets the spinner to 0. setValue goes through the
                // model's override, which logs rejected arguments instead of throwing.
                pollingIntervalSpinner.setValue((i != null) ? i : new Integer(0));
            } else if (!initialized) {
                // The layout is replaced because the pane was built with MigLayout, and the error
                // text fills the centre.
                setLayout(new BorderLayout());

                errorPane.setOpaque(false);
                errorPane.setEditable(false);
                errorPane.setCursor(null);
                errorPane.setMargin(new Insets(5, 5, 5, 5));
                errorPane.setEditorKit(IMEditorKit.defaultKit);
                errorPane.setText(errorText);

                add(errorPane, BorderLayout.CENTER);
                errorPane.setSize(350, 100);

                initialized = true;
            }
            revalidate();
            repaint();
            // Applied even when the layout was already built, so a later reply that is not ok
            // disables the form again.
            setEnabled(ok);
        }
    }


    /**
     * The base SpinnerNumberModel gets a floor of 0, so 0 is a legal value. The minimum field is
     * the lowest value other than zero. The two step methods jump between 0 and minimum and stay
     * on multiples of the step.
     */
    private static class IntervalSpinnerModel
            extends SpinnerNumberModel {
        private final int minimum;

        IntervalSpinnerModel(int minimum, int maximum, int step) {
            super(0, 0, maximum, step);

            this.minimum = minimum;

            // The check comes after super because the constructor call must be the first
            // statement. It throws for bounds such as 17 with a step of 5.
            if (maximum % step != 0 || minimum % step != 0)
                throw new IllegalArgumentException("One or both bounds (minimum=" + minimum + ", maximum=" + maximum + ") are not multiples of step(=" + step + ")");
        }

        /**
         * Catches the IllegalArgumentException thrown by super.setValue and prints it with the
         * argument's class. The model's value then stays as it was.
         */
        public void setValue(Object obj) {
            try {
                super.setValue(obj);
            } catch (IllegalArgumentException e) {
                System.err.println("Argument = (" + obj.getClass() + ") " + obj);
                e.printStackTrace(System.err);
            }
        }

        public final Integer getValue() {
            return (Integer) super.getValue();
        }


        /**
         * With a minimum of 15 and a step of 5: 15 or less gives 0, 20 gives 15, 23 gives 20, and
         * 50 gives 45. At 0 it returns 0, not null.
         */
        public final Object getPreviousValue() {
            Integer i = getValue();
            final int step = (Integer) getStepSize();
            if (i != null) {
                if (i <= this.minimum)
                    i = 0;
                else if (i - step <= this.minimum)
                    i = this.minimum;
                else
                    i = (i - 1) / step * step;
            }
            return i;
        }


        /**
         * With a minimum of 15, a step of 5 and a maximum of 120: 0 gives 15, 15 gives 20, 23
         * gives 25, and 117 gives 120. At 120 it returns null, so there is no next value.
         */
        public final Object getNextValue() {
            Integer i = getValue();
            final int step = (Integer) getStepSize();
            final int maximum = (Integer) getMaximum();
            if (i != null && i < maximum) {
                if (i + step >= maximum) {
                    i = maximum;
                } else if (i < minimum)
                    i = minimum;
                else
                    i = (i + step) / step * step;
            } else
                i = null;
            return i;
        }
    }


    /**
     * The declaration order sets the model column indices: 0 for the enabled checkbox, 1 for the
     * event and 2 for the task. The first column's header is blank.
     */
    public enum Column {
        ENABLED(""),
        EVENT(GUIResources.getText("column", "Event")),
        TASK(GUIResources.getText("column", "Task"));

        final String label;

        Column(String s) {
            this.label = s;
        }


        public String toString() {
            return this.label;
        }
    }

    /**
     * Adapts the list of IMAutoMateTask objects to a three-column table. concreteStore is the
     * model handed to ListTableModel, seen through its element type.
     */
    private class TaskListTableModel
            extends ListTableModel {

        @SuppressWarnings("unchecked")
        private final DefaultListModel<IMAutoMateTask> concreteStore = (DefaultListModel) super.getModel();

        private IMAutoMateTask getElementAt(int rowIndex) {
            return this.concreteStore.getElementAt(rowIndex);
        }


        void clear() {
            this.concreteStore.clear();
        }


        /**
         * Replaces every row with the given tasks, in the collection's iteration order.
         */
        private void repopulate(Collection<IMAutoMateTask> content) {
            clear();
            final Iterator<IMAutoMateTask> itr = content.iterator();
            while (itr.hasNext())
                this.concreteStore.addElement(itr.next());
        }


        public TaskListTableModel() {
            super(new DefaultListModel<IMAutoMateTask>());
        }


        public int getColumnCount() {
            return Column.values().length;
        }


        public String getColumnName(int column) {
            return Column.values()[column].toString();
        }


        /**
         * Giving column 0 the Boolean class makes JTable render and edit it as a checkbox.
         */
        public Class<?> getColumnClass(int columnIndex) {
            final Class<?> clazz;
            // N.B. identity
            switch (Column.values()[columnIndex]) {
                case EVENT:
                    clazz = String.class;
                    break;
                case TASK:
                    clazz = String.class;
                    break;
                case ENABLED:
                default:
                    clazz = Boolean.class;
            }
            return clazz;
        }


        /**
         * The event name is shown through a GUIResources label lookup when that lookup yields a
         * different non-empty text, and raw otherwise. A negative column gives null.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            Object value = null;
            final IMAutoMateTask task = getElementAt(rowIndex);
            if (columnIndex >= 0) {
                // N.B. identity
                switch (Column.values()[columnIndex]) {
                    case EVENT:
                        value = task.getEvent();
                        if (value != null) {
                            final String key = value.toString();
                            if (key != null && !key.isEmpty()) {
                                final String translated = GUIResources.getText("label", key);
                                if (translated != null && !translated.isEmpty() && !translated.equals(key))
                                    value = translated;
                            }
                        }
                        break;
                    case TASK:
                        value = task.getTask();
                        break;
                    case ENABLED:
                    default:
                        value = task.getEnabled();
                        break;
                }
            }
            return value;
        }


        /**
         * Only the checkbox column of an existing row is written. The new state is sent to the
         * server through editTask with the task's key, id and path, and then stored on the local
         * task, without waiting for a reply.
         */
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            if (columnIndex == 0 && rowIndex >= 0 && rowIndex < this.getRowCount()) {
                final IMAutoMateTask task = getElementAt(rowIndex);
                final boolean selected;
                if (value instanceof Boolean)
                    selected = ((Boolean) value).booleanValue();
                else if (value instanceof String)
                    selected = ("true".equalsIgnoreCase(String.valueOf(value)));
                else
                    selected = false;

                connection.editTask(task.getKey(),
                        selected,
                        task.isById(),
                        task.getPassword(),
                        task.getId(),
                        task.getPath());
                task.setEnabled(selected);
            }
        }


        /**
         * Only the checkbox of a task that has a non-empty name is editable. This matches the
         * double-click rule, which opens the dialog for everything else.
         */
        public final boolean isCellEditable(int rowIndex, int columnIndex) {
            final String value = this.getElementAt(rowIndex).getTask();
            return columnIndex == 0 && value != null && !value.isEmpty();
        }

    }


    /**
     * Adds a sorter that never sorts the checkbox column and fixes the column widths at 50, 100
     * and 300, with auto-resize turned off.
     */
    private class TaskTable
            extends GenericTableList {
        private static final int expectedRows = 3;

        private class TaskListTableRowSorter
                extends GenericTableRowSorter<TaskListTableModel> {
            TaskListTableRowSorter(TaskListTableModel model) {
                super(model);
            }


            public final boolean isSortable(int column){
                return (column != 0 && super.isSortable(column));
            }
        }


        TaskTable(TaskListTableModel model) {
            super(model);

            setRowSorter(new TaskListTableRowSorter(model));
            setAutoResizeMode(AUTO_RESIZE_OFF);

            getColumnModel().getColumn(0).setPreferredWidth(50);
            getColumnModel().getColumn(1).setPreferredWidth(100);
            getColumnModel().getColumn(2).setPreferredWidth(300);

            // The viewport keeps its preferred width, and its height is 3 × 2.5 = 7.5 rows. For
            // example, a row height of 16 gives 120 pixels, truncated by the int cast.
            setPreferredScrollableViewportSize(new Dimension((int) getPreferredScrollableViewportSize().getWidth(),
                    (int) (expectedRows * 2.5 * getRowHeight())));
        }

    }

}
