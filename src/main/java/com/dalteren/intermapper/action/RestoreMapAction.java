/*
 * Lets the user choose one of a map's backups on the server and restores the map from it.
 * restoreMap builds the chooser on the event dispatch thread. RestoreChoiceDialog requests the
 * 'snapshots' attribute and stays hidden until a successful, non-null reply has been parsed into
 * SnapshotInfo rows, shown newest first. Pressing Restore sends server.restoreMap with the
 * snapshot's tag and type name, while the document panel is disabled and shows a busy status.
 * RestoreListener reports any failure, then on the event thread clears the status, re-enables the
 * panel and reopens map status on a live connection.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TableDataConverter;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.NumberComparator;
import com.dalteren.util.StringComparator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class RestoreMapAction extends EditableAction {
    public RestoreMapAction (CIMDocPanel mPanel) {
        super("restore-map", mPanel);
    }

    /**
     * The action is enabled only when the caller asks for it, the panel is connected and a map is
     * open; if any of these is missing, it stays disabled.
     */
    public void setEnabled (boolean b) {
        super.setEnabled(b && docPanel.isConnected() && getMap() != null);
    }

    public boolean supportsListView () {
        return true;
    }
    
    public void actionPerformed (ActionEvent evt) {
        restoreMap(docPanel, docPanel.getServer(), docPanel);
    }

    protected boolean isDocumentModal () { return true; }

    /**
     * Restores the panel's current map, so the panel must hold a map here.
     */
    protected static void restoreMap (CIMDocPanel docPanel, IMConnection server, Component c) {
        restoreMap(docPanel, docPanel.getMap().getID(), server, c);
    }

    /**
     * The dialog is built on the event dispatch thread: directly when already there, otherwise
     * through invokeAndWait, which blocks the caller until construction ends. Construction only
     * sends the snapshot request; the dialog becomes visible later, when the reply arrives.
     */
    public static void restoreMap (CIMDocPanel docPanel, Object mapID, IMConnection server, Component c) {
        RestoreChoiceRunner runner = new RestoreChoiceRunner(docPanel, mapID, server, c);
        if (EventQueue.isDispatchThread()) {
            runner.run();
        } else {
            try {
                EventQueue.invokeAndWait(runner);
            } catch (Throwable t) { }
        }
    }

    /**
     * Disables the document panel and sets a busy status before sending the request. Only the
     * default RestoreListener, created when listener is null, re-enables the panel afterwards;
     * with a caller-supplied listener, this method leaves the panel disabled. With no connected
     * server, nothing is disabled and an error dialog is shown instead.
     */
    protected static void restoreMap (CIMDocPanel docPanel, Object mapID, Object snapshotID, Object typeName, IMConnection server, Component c, KaliEventListener listener) {
        if (server != null && server.isConnected()) {
            if (listener == null) {
                listener = new RestoreListener(server, docPanel, c, mapID);
            }
            if (docPanel != null) {
                Map map = docPanel.getMap();
                docPanel.setEnabled(false);
                if (map != null) {
                    map.setStatus(GUIResources.getText("label", "Restoring from backup..."), true);
                }
            }
            server.restoreMap(mapID, snapshotID, typeName, listener);

        } else {  /*  not connected  */
            OptionDialogFactory.showMessageDialog(
                    SwingUtilities.windowForComponent(c),
                    GUIResources.getText("errors", "Unable to restore Map from backup."),
                    GUIResources.getText("errors", "You must be connected to an InterMapper server in order to restore a Map."),
                    GUIResources.getText("errors", "Restore Error"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Modal chooser listing a map's backups; it serves as its own button, selection and
     * server-response listener. Subclasses can hide the list, change its label or supply a
     * different Initializer through the protected hooks.
     */
    public static class RestoreChoiceDialog extends CGenericDialog
        implements ActionListener, ListSelectionListener, KaliEventListener {

        /**
         * Starts with an empty model so the table exists before the server replies; Initializer
         * swaps in the real model once snapshots arrive.
         */
        protected final GenericTableList snapshotList = new GenericTableList(new SnapshotTableModel(Collections.<SnapshotInfo>emptyList()));
        protected final JButton OK = new JButton(GUIResources.getText("button", "Restore"));
        protected final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

        protected IMConnection server;
        protected Object mapID;
        protected CIMDocPanel docPanel;

        protected RestoreChoiceDialog (Dialog d, IMConnection conn, CIMDocPanel panel, Object mapID) {
            super(d, GUIResources.getText("title", "Restore from Backup"), true);
            init(panel, mapID, conn);
        }

        protected RestoreChoiceDialog (Frame f, IMConnection conn, CIMDocPanel panel, Object mapID) {
            super(f, GUIResources.getText("title", "Restore from Backup"), true);
            init(panel, mapID, conn);
        }

        /**
         * Shared by both constructors. It stores the panel, map ID and connection first, because
         * the snapshot request at the end reads server and mapID. That request goes out only when
         * shouldShowList() is true, and the dialog is packed and positioned here but not made
         * visible.
         */
        protected void init (CIMDocPanel mapPanel, Object id, IMConnection conn) {
            docPanel = mapPanel;
            mapID = id;
            server = conn;
            
            setModality(DOCUMENT_MODAL, true);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            JPanel contentPane = new CGenericPanel(null);
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

            if (shouldShowList()) {
                Container panel = new Box(BoxLayout.LINE_AXIS);
                JLabel label = new JLabel(getListLabel());
                label.setLabelFor(snapshotList);
                panel.add(label);
                panel.add(Box.createHorizontalGlue());
                contentPane.add(panel);
                contentPane.add(Box.createVerticalStrut(4));

                // Puts back a SnapshotTableModel if the list's model is of any other type, since
                // the renderers, comparators and row lookup rely on its columns.
                if (!(snapshotList.getModel() instanceof SnapshotTableModel)) {
                    snapshotList.setModel(new SnapshotTableModel(Collections.<SnapshotInfo>emptyList()));
                }
                snapshotList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                GenericScrollPane scrollPane = new GenericScrollPane(
                        snapshotList, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                contentPane.add(scrollPane);
                contentPane.add(Box.createVerticalStrut(8));
                snapshotList.setToolTipText(GUIResources.getText("tooltip", "Select a backup to restore"));
            }

            /*  OK/Cancel buttons  */
            Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
            // Restore stays disabled until valueChanged sees a selected row, which normally
            // happens when Initializer selects the newest backup.
            OK.setEnabled(false);
            layoutConfirmationButtons(buttonPanel, OK, cancel);
            contentPane.add(buttonPanel); 

            //  Set empty borders
            contentPane.setBorder(BorderFactory.createEmptyBorder(12, 18, 14, 18));
            setContentPane(contentPane);

            // Comparators are assigned to the Name and Date columns by index. The Date column's
            // Long class routes its cells to TimeRenderer.
            snapshotList.setColumnComparators(new Comparator[] {StringComparator.INSTANCE, NumberComparator.INSTANCE});
            snapshotList.setDefaultRenderer(String.class, new DefaultTableListRenderer());
            snapshotList.setDefaultRenderer(Long.class, new TimeRenderer());
            snapshotList.setDataConverter(new SnapshotTableDataConverter());

            snapshotList.getSelectionModel().addListSelectionListener(this);
            snapshotList.addActionListener(this);
            cancel.addActionListener(this);
            OK.addActionListener(this);
            getRootPane().setDefaultButton(OK);

            setResizable(false);
            pack();

            WindowPositioner.setLocationRelativeTo(getOwner(), this);
            initCancelButton(cancel);
            // The wait cursor marks the list as loading until Initializer clears it;
            // handleKaliResponse receives the reply to this request.
            if (shouldShowList()) {
                snapshotList.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                server.getAttribute(mapID, null, "snapshots", this);
            }
        }

        /**
         * Handles Restore, action events from the list, and Cancel. Any source other than cancel
         * attempts a restore; with no selected row, it only signals an error and keeps the dialog
         * open. Otherwise the dialog hides, and the restore uses getOwner() as the component for
         * later dialogs.
         */
        public void actionPerformed (ActionEvent evt) {
            boolean cancelled = evt.getSource() == cancel;
            if (!cancelled && server != null) {
                int row = snapshotList.getSelectedRow();
                if (row < 0) {
                    CDebug.provideErrorFeedback(OK);
                    return;
                }
                // Column -1 matches none of SnapshotTableModel's column cases, so its getValueAt
                // returns the whole SnapshotInfo.
                SnapshotInfo ss = (SnapshotInfo) snapshotList.getValueAt(row, -1);
                String tag = ss.tag;
                // Maps the type back to the suffix it was parsed from: AUTO_SNAPSHOT to "auto",
                // SCHEDULED_SNAPSHOT to "sched", and a manual backup to null.
                String type = (ss.type == SnapshotInfo.AUTO_SNAPSHOT ? "auto" :
                              (ss.type == SnapshotInfo.SCHEDULED_SNAPSHOT ? "sched" : null ));
                RestoreMapAction.restoreMap(docPanel, mapID, tag, type, server, getOwner(), null);
            }
            setVisible(false);
        }

        public void valueChanged (ListSelectionEvent evt) {
            OK.setEnabled(snapshotList.getSelectedRowCount() > 0);
        }

        /**
         * Reply to the 'snapshots' request. On OK with a value, the text is parsed and the table
         * filled on the event thread, which also shows the dialog. OK with no value is reported as
         * no backups available. Each handled error sets status, and a status produces one error
         * dialog whose detail defaults to the response value and whose title defaults to Restore
         * Error. Unlisted codes go to KaliDebug.handleError with no dialog. On every failure path
         * the chooser itself is not shown.
         */
        public void handleKaliResponse (KaliResponse evt) {
            int error = evt.getResponseCode();
            String status = null;
            String reason = null;
            String title = null;
            switch (error) {
                case KaliResponse.OK:  /*  success  */
                    Object value = evt.getValue();
                    if (value != null) {
                        // SnapshotListInitializer parses value in its constructor, on the thread
                        // delivering this response, before the table update is queued.
                        EventQueue.invokeLater(new SnapshotListInitializer(createInitializer(), value));
                    } else {
                        status = GUIResources.getText("errors", "Unable to restore this map from a backup.");
                        reason = GUIResources.getText("errors", "There are no backups available for this map.");
                        title = GUIResources.getText("errors", "No Backups Available");
                    }
                    break;

                // UNDEFINED, UNIMPLEMENTED and BAD_PARAMETER are all treated as a server without
                // backup support and get an upgrade message.
                case KaliResponse.UNDEFINED:
                case KaliResponse.UNIMPLEMENTED:
                case KaliResponse.BAD_PARAMETER:
                    status = GUIResources.getText("errors", "Unable to restore Map from a backup.");
                    String line1 = GUIResources.getText("errors", "This feature is not implemented in this version of the InterMapper server software.");
                    String line2 = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");
                    reason = line1 + "\n" + MessageFormat.format(line2, "4.5");
                    title = GUIResources.getText("errors", "Unimplemented Feature");
                    break;

                case KaliResponse.UNAUTHORIZED:
                case KaliResponse.NOT_FOUND:
                case KaliResponse.UNKNOWN_USER:
                    status = GUIResources.getText("errors", "Access Denied");
                    break;

                case KaliResponse.SERVER_ERROR:
                    status = GUIResources.getText("errors", "Server Error");
                    break;

                default:
                    KaliDebug.handleError(evt);
            }
            if (status != null) {
                if (reason == null) {
                    reason = (String) evt.getValue();
                }
                if (title == null) {
                    title = GUIResources.getText("errors", "Restore Error");
                }
                OptionDialogFactory.showMessageDialog(getOwner(), status, reason, title, JOptionPane.ERROR_MESSAGE);
            }
        }

        public void handleKaliUpdate (KaliUpdate evt) { }

        /**
         * Hook for subclasses: returning false skips the label, the table and the snapshot
         * request, leaving only the buttons.
         */
        protected boolean shouldShowList () {
            return true;
        }

        protected Initializer createInitializer () {
            return new Initializer(this, snapshotList);
        }

        protected String getListLabel () {
            return GUIResources.getText("errors", "Available Backups:");
        }

        /*  Helper classes  */
        protected static class Initializer {
            protected final Window win;
            protected final GenericTableList snapshotList;

            public Initializer (Window window, GenericTableList list) {
                win = window;
                snapshotList = list;
            }

            /**
             * Runs on the event thread from SnapshotListInitializer: it fills the table, then
             * shows the dialog. Because the dialog is modal, setVisible(true) returns only after
             * it closes.
             */
            public void run (List<SnapshotInfo> snapshots) {
                initSnapshotList(snapshots);
                win.setVisible(true);
            }

            /**
             * Replaces the model, sorts newest first when the list has a row sorter, clears the
             * wait cursor and selects the newest row. That selection in turn enables Restore
             * through valueChanged.
             */
            protected void initSnapshotList (List<SnapshotInfo> snapshots) {
                snapshotList.setModel(new SnapshotTableModel(snapshots));

                //  Sort by timestamp by default
                RowSorter<?> rowSorter = snapshotList.getRowSorter();
                if (rowSorter != null) {
                    List<RowSorter.SortKey> defSortKeys = new ArrayList<RowSorter.SortKey>();
                    defSortKeys.add(new RowSorter.SortKey(SnapshotTableModel.TIMESTAMP_COL, SortOrder.DESCENDING));
                    rowSorter.setSortKeys(defSortKeys);
                }

                snapshotList.setCursor(null);
                
                //  Select most recent by default
                int numRows = snapshotList.getRowCount();
                if (numRows > 0) {
                    // Scans view rows for the largest timestamp rather than assuming the sort put
                    // it first, so the choice also holds without a sorter. Example: timestamps
                    // 100, 300, 200 in view order select row 1. Starting at -1 lets any
                    // non-negative timestamp win; if no cell is a Number, row 0 stays selected.
                    long         lastTime = -1;
                    int             latestRow = 0;
                    int right =  snapshotList.convertColumnIndexToView(SnapshotTableModel.TIMESTAMP_COL);
                    for (int i = 0; i < numRows; i++) {
                        Object value = snapshotList.getValueAt(i, right);
                        if (value instanceof Number) {
                            long time = ((Number) value).longValue();
                            if (time > lastTime) {
                                lastTime = time;
                                latestRow = i;
                            }
                        }
                    }
                    snapshotList.getSelectionModel().setSelectionInterval(latestRow, latestRow);
                }
                snapshotList.setEnabled(true);
            }
        }

        /**
         * One backup entry: a timestamp, which the renderers treat as seconds, plus a tag and a
         * kind parsed from the info text.
         */
        protected static class SnapshotInfo {

            static final int USER_SNAPSHOT = 0;
            static final int AUTO_SNAPSHOT = 1;
            static final int SCHEDULED_SNAPSHOT = 2;
            
          static final String MANUAL_TEXT = GUIResources.getText("label", "manual");
          static final String AUTOMATIC_TEXT = GUIResources.getText("label", "automatic");
          static final String SCHEDULED_TEXT = GUIResources.getText("label", "scheduled");
          
            final long timestamp;
            final String tag;
            final int type;

            /**
             * Splits info at the first comma. For example, "daily,sched" gives tag "daily" and
             * SCHEDULED_SNAPSHOT, and "x,auto" gives AUTO_SNAPSHOT. Text with no comma, or with
             * any other suffix, is a USER_SNAPSHOT. The suffix must match exactly, so "x, sched"
             * with a space falls back to USER_SNAPSHOT.
             */
            SnapshotInfo (long time, String info) {
                timestamp = time;
                int ti = info.indexOf(",");
                if (ti == -1) {
                    tag = info;
                    type = USER_SNAPSHOT;
                } else {
                    tag = info.substring(0, ti);
                    if (info.substring(ti + 1).equals("sched")) {
                        type = SCHEDULED_SNAPSHOT;
                    } else if (info.substring(ti + 1).equals("auto")) {
                        type = AUTO_SNAPSHOT;
                    } else {
                        type = USER_SNAPSHOT;
                    }
                }
            }

            /**
             * Returns the localized label for the Type column; any unknown type reads as manual.
             */
            String getType () {
                switch (type) {
                    case AUTO_SNAPSHOT:
                        return AUTOMATIC_TEXT;
                    case SCHEDULED_SNAPSHOT:
                        return SCHEDULED_TEXT;
                    default:
                        return MANUAL_TEXT;
                }
            }
        }

        /**
         * Carries already-parsed snapshots to the event thread, where run() hands them to the
         * Initializer.
         */
        protected static class SnapshotListInitializer implements Runnable {
            protected final Initializer initializer;
            protected final List<SnapshotInfo> snapshots;

            SnapshotListInitializer (Initializer r, Object value) {
                initializer = r;
                snapshots = parseSnapshots(value);
            }

            public void run () {
                initializer.run(snapshots);
            }

            /**
             * Matches each line of the form digits, comma, rest, allowing spaces around both
             * parts. For example, " 1700 , nightly,auto" yields timestamp 1700 and info
             * "nightly,auto". Lines that don't match are skipped without a warning, and a null
             * value gives an empty list. Since \d+ matches one or more ASCII digits, only a digit
             * string too large for a long reaches the catch.
             */
            protected static List<SnapshotInfo> parseSnapshots (Object value) {
                List<SnapshotInfo> list = new ArrayList<SnapshotInfo>();
                if (value != null) {
                    Pattern p = Pattern.compile("^\\s*(\\d+)\\s*,\\s*([^\\n]*)\\s*$", Pattern.MULTILINE);
                    Matcher m = p.matcher(value.toString());
                    while (m.find()) {
                        String timestamp = m.group(1);
                        String tag = m.group(2);
                        if (timestamp != null && timestamp.length() > 0) {
                            try {
                                list.add(new SnapshotInfo(Long.parseLong(timestamp), tag));
                            } catch (NumberFormatException err) {
                                CDebug.warn("RestoreMapAction", "Bad timestamp format in 'snapshots' attribute: " + timestamp
                                                + "\n\t" + m.group() + "\n" + value);
                            }
                        } else {
                            CDebug.warn("RestoreMapAction", "Bad format in 'snapshots' attribute: " + m.group() + "\n" + value);
                        }
                    }
                }
                return list;
            }
        }

        //  TableModel for snapshots
        protected static class SnapshotTableModel extends javax.swing.table.AbstractTableModel {
            /**
             * These indexes fix the display order Name, Date, Type; COLUMNS is filled through
             * them, so headers stay aligned with the cases in getValueAt.
             */
            public static final int TYPE_COL = 2;
            public static final int TIMESTAMP_COL = 1;
            public static final int TAG_COL = 0;

            private static final String[] COLUMNS;
            static {
                String[] temp = new String[3];
                temp[TYPE_COL] = GUIResources.getText("column", "Type");
                temp[TIMESTAMP_COL] = GUIResources.getText("column", "Date");
                temp[TAG_COL] = GUIResources.getText("column", "Name");
                COLUMNS = temp;
            }

            private final List<SnapshotInfo> snapshots;

            SnapshotTableModel (List<SnapshotInfo> list) {
                snapshots = list;
            }

            public int getRowCount () {
                return snapshots.size();
            }

            public int getColumnCount () {
                return COLUMNS.length;
            }

            public String getColumnName (int col) {
                return COLUMNS[col];
            }

            /**
             * Only the Date column reports Long, which selects TimeRenderer for it; the other
             * columns use the String renderer.
             */
            public Class<?> getColumnClass (int col) {
                switch (col) {
                    case TIMESTAMP_COL:
                        return Long.class;
                    default:
                        return String.class;
                }
            }

            /**
             * A column outside 0 to 2 falls through the switch and returns the SnapshotInfo
             * itself, which is how the dialog recovers the chosen entry.
             */
            public Object getValueAt (int r, int c) {
                SnapshotInfo snapshot = snapshots.get(r);
                if (snapshot != null) {
                    switch (c) {
                        case TAG_COL:
                            return snapshot.tag;
                        case TIMESTAMP_COL:
                            return snapshot.timestamp;
                        case TYPE_COL:
                            return snapshot.getType();
                    }
                }
                return snapshot;
            }
        }

        protected static class TimeRenderer extends DefaultTableListRenderer {
            /**
             * One shared formatter in the default locale's date-time style, also used by
             * SnapshotTableDataConverter, so both produce the same text.
             */
            static final DateFormat formatter = DateFormat.getDateTimeInstance();
            TimeRenderer () { }
            public Dimension getMaximumSize () {
                return getPreferredSize();
            }
            /**
             * Treats the value as seconds and multiplies by 1000 for Date's milliseconds: 60
             * becomes 60000 ms, one minute after the epoch. A null cell shows as empty text.
             */
            public void setValue (Object value) {
                String str;
                if (value != null) {
                    str = formatter.format(new Date(((Number) value).longValue() * 1000));
                } else {
                    str = "";
                }
                setText(str);
            }
        }

        protected static class SnapshotTableDataConverter implements TableDataConverter {
            SnapshotTableDataConverter () { }
            /**
             * Gives a cell's text form: numbers are formatted as dates exactly as TimeRenderer
             * does, other values go through String.valueOf, and null becomes an empty string.
             */
            public String dataToString (int row, int col, Object value) {
                String str = "";
                if (value != null) {
                    if (value instanceof Number) {
                        str = TimeRenderer.formatter.format(new Date(((Number) value).longValue() * 1000));
                    } else {
                        str = String.valueOf(value);
                    }
                }
                return str;
            }
        }
    }  /*  End RestoreChoiceDialog  */

    /**
     * Completion listener for a restore request. It reports failures much like the chooser does,
     * except that BAD_PARAMETER here means an invalid snapshot rather than an old server. After
     * any response, success included, it queues run().
     */
    private static class RestoreListener implements KaliEventListener, Runnable {
        private final Component comp;
        private final CIMDocPanel docPanel;
        private final Object mapID ;
        private final IMConnection conn;

        RestoreListener (IMConnection conn, CIMDocPanel mapPanel, Component c, Object mapID) {
            this.conn = conn;
            this.mapID = mapID;
            docPanel = mapPanel;
            comp = c;
        }

        public void handleKaliResponse (KaliResponse evt) {
            int error = evt.getResponseCode();
            String status = null;
            String reason = null;
            String title = null;
            switch (error) {
                case KaliResponse.OK:  /*  success  */
                    break;

                case KaliResponse.UNDEFINED:
                case KaliResponse.UNIMPLEMENTED:
                    status = GUIResources.getText("errors", "Unable to restore Map from a backup.");
                    String line1 = GUIResources.getText("errors", "This feature is not implemented in this version of the InterMapper server software.");
                    String line2 = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");
                    reason = line1 + "\n" + MessageFormat.format(line2, "4.5");
                    title = GUIResources.getText("errors", "Unimplemented Feature");
                    break;

                case KaliResponse.UNAUTHORIZED:
                case KaliResponse.NOT_FOUND:
                case KaliResponse.UNKNOWN_USER:
                    status = GUIResources.getText("errors", "Access Denied");
                    break;

                case KaliResponse.BAD_PARAMETER:
                    status = GUIResources.getText("errors", "Invalid Snapshot");
                    break;

                case KaliResponse.SERVER_ERROR:
                    status = GUIResources.getText("errors", "Server Error");
                    break;

                default:
                    KaliDebug.handleError(evt);
            }
            if (status != null) {
                if (reason == null) {
                    reason = (String) evt.getValue();
                }
                if (title == null) {
                    title = GUIResources.getText("errors", "Restore Error");
                }
                OptionDialogFactory.showMessageDialog(SwingUtilities.windowForComponent(comp), status, reason, title, JOptionPane.ERROR_MESSAGE);
            }
            // Queued for every response code, so the panel disabled in restoreMap is re-enabled
            // even after an error or an unhandled code.
            EventQueue.invokeLater(this);
        }

        public void handleKaliUpdate (KaliUpdate evt) { }

        /*  Runnable  */
        public void run () {
            // Runs on the event thread: the busy status is cleared before the panel is re-enabled,
            // and map status is reopened only while the connection is still live.
            if (docPanel != null) {
                Map map = docPanel.getMap();
                if (map != null) {
                    map.setStatus(null, false);
                }
                docPanel.setEnabled(true);
            }
            if (conn != null && conn.isConnected()) {
                conn.openMapStatusAll(null);
            }
        }
    }

    /**
     * Builds the chooser owned by the active frame for comp or, failing that, the frame
     * JOptionPane finds for comp.
     */
    private static class RestoreChoiceRunner implements Runnable {
        private final CIMDocPanel docPanel;
        private final Object mapID;
        private final IMConnection server;
        private final Component comp;

        RestoreChoiceRunner (CIMDocPanel mapPanel, Object mID, IMConnection conn, Component c) {
            docPanel = mapPanel;
            mapID = mID;
            server = conn;
            comp = c;
        }

        public void run () {
            Frame win = WindowManager.getActiveFrame(comp);
            if (win == null) {
                win = JOptionPane.getFrameForComponent(comp);
            }
            // Creating the dialog is enough: its constructor sends the snapshot request whose
            // reply later shows it.
            new RestoreChoiceDialog(win, server, docPanel, mapID);
        }
    }
}
