package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.intermapper.graph.graph2d.edit.Edge2DShowEdit;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.Interfaces;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Panel showing the list of links of a device with their alert status
 */
public class InterfaceAlertStatusPane extends CGenericPanel
        implements ActionListener, PropertyChangeListener, PrefsSavable, KaliEventListener,
        Interface.InterfaceViewer {

    /**
     * Table header name for the Router column
     */
    protected static final String ROUTER_COLUMN_NAME = GUIResources.getText("column", "Router");

    private static final String LOG = "InterfaceAlertStatusAction";

    final CGenericDialog parentWindow;

    final IMConnection connection;

    final Map map;

    /** GUI viewId, not the map id */
    final String viewId;

    final CIMDocPanel docPanel;

    /**
     * Window title name
     */
    final String name;

    /**
     * Current device id
     */
    final Object deviceID;

    /**
     * True while a map is attached and the server is connected.
     */
    protected boolean isOpen = false;

    /**
     * Model for Interface list
     */
    protected final InterfaceStatsTableModel interfaceTableModel;

    /** Interfaces scrollpane */
    protected JScrollPane scrollPane = null;

    /**
     * Table for interface list
     */
    protected final InterfaceAlertStatusTable interfaceTable;
    
    protected final JLabel total;
    
    /**
     * The alert status timer
     */
    private AlertStatusUpdater statusUpdater = null;

    /**
     * Refresh link statuses
     */
    private Interface.LinkUpdateListener updateListener = null;

    /**
     * total queued update commands
     */
    private int queuedUpated = 0;

    /** Shared device interface list */
    final Interface.InterfaceList fullInterfaceList;

    /**
     * Constructor for status dialog
     * 
     * @param hostingWind
     *            Dialog that contains this component
     * @param pane
     *            Host document panel (map displayed in dialog)
     * @param title
     *            Window title
     * @param deviceId
     *            Device ID
     */
    public InterfaceAlertStatusPane(CGenericDialog hostingWind, String viewId, CIMDocPanel pane,
            String title, Object deviceId, List<String> links, boolean isRouter,
            boolean isStatus, Interface.InterfaceList full_interfaceList, Interface.InterfaceList subinterfaceList,
            boolean displayUnnumbered) {
        total = new JLabel();
        parentWindow = hostingWind;
        connection = pane.getServer();
        fullInterfaceList = full_interfaceList;
        this.viewId = viewId;
        docPanel = pane;
        name = title;
        deviceID = deviceId;
        map = docPanel.getMap();
        // Without a map, the map ID comes from the device ID with everything from the last "-r"
        // dropped, so "abc-r5" gives "abc". A "-r" at index 0 is kept because k must be positive.
        String mapID = null;
        if (map != null) {
            mapID = map.getID().toString();
        } else {
            mapID = deviceId.toString();
            int k = mapID.lastIndexOf("-r");
            if (k > 0) {
                mapID = mapID.substring(0, k);
            }
        }
        interfaceTableModel = new InterfaceStatsTableModel(isRouter, isStatus,
                mapID, subinterfaceList,
                displayUnnumbered);
        interfaceTable = new InterfaceAlertStatusTable(interfaceTableModel, map);
        interfaceTable.setGridColor(Color.lightGray);
        // Horizontal grid lines are drawn only when rows are not striped.
        interfaceTable.setShowHorizontalLines(!interfaceTable.isRowStriping());

        // Three columns, the last pushed to the trailing edge. The first row fills with the table
        // and the next two rows never grow. Hidemode 3 lets hidden components take no space.
        MigLayout layout = new MigLayout("insets dialog, fill, hidemode 3",
                // columns
                "[align leading]unrelated[align leading]unrelated:push[align trailing]",
                // rows
                "[fill]unrelated[grow 0]related[grow 0]");

        setLayout(layout);
        setOpaque(true);

        scrollPane = new GenericScrollPane(interfaceTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setViewportBorder(null);
        add(scrollPane, "span,grow,wrap");

        // The panel reports map swaps and enabled changes; propertyChange routes "map" to
        // onChangeMap and everything else to checkEnabled.
        docPanel.addPropertyChangeListener("map", this);
        docPanel.addPropertyChangeListener("enabled", this);

        // Then start the alertstatus timer task
        statusUpdater = new AlertStatusUpdater(deviceID.toString(), false);
        if (hostingWind != null) {
            hostingWind.addWindowListener(statusUpdater);
        }
        statusUpdater.startRun();
    }

    /**
     * Get the reference to interface table
     * 
     * @return The table instance
     */
    public InterfaceAlertStatusTable getInterfaceTable() {
        return interfaceTable;
    }

    /**
     * Count one more queued update.
     */
    public void incrementUpdate() {
        queuedUpated++;
    }

    /**
     * Reopen the interface list and restart the status timer
     */
    public void onShowingPanel() {
        if (connection != null && fullInterfaceList != null) {
            // Opens the list with level 4, the same value the query task uses when stamping update
            // times.
            fullInterfaceList.openInterfaceList(connection, deviceID.toString(), this,
                    (byte) 4);
        }
        // startRun does nothing while a task is already scheduled, so showing the panel again
        // never stacks a second task.
        statusUpdater.startRun();
    }

    /**
     * Stop the status timer
     */
    public void onHidingPane() {
        statusUpdater.stopRun();
    }

    /**
     * Set the update event listener
     * 
     * @param updateListener
     *            The listener
     */
    public void setInterfaceUpdateListener(Interface.LinkUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * Display unnumbered links
     * 
     * @param bSettingOn
     *            TRUE if unnumbered links should be displayed
     */
    public void onSetDisplayUnnumberedLinks(boolean bSettingOn) {
        interfaceTableModel.onSetDisplayUnnumberedLinks(bSettingOn);
    }

    public void actionPerformed(ActionEvent evt) {
        evt.getSource();
    }

    /* begin implement PropertyChangeListener */

    public void propertyChange(PropertyChangeEvent evt) {
        Object source = evt.getSource();
        if (source == docPanel) {
            // Property names are matched ignoring case.
            if ("map".equalsIgnoreCase(evt.getPropertyName()))
                onChangeMap((Map) evt.getOldValue(), (Map) evt.getNewValue());
            else
                checkEnabled();
        } else if (docPanel != null && source == docPanel.getMap()) {
            // Changes on the current map, such as its "editor" property, also recheck the enabled
            // state.
            checkEnabled();
        }
    }

    /* end implement PropertyChangeListener */

    public void checkEnabled() {
        // The table is enabled only with an enabled panel and a connected server. It is editable
        // only if, in addition, the map exists, is enabled and is in editing mode.
        boolean isEditing = false;
        boolean isEnabled = false;
        if (docPanel != null) {
            IMConnection conn = docPanel.getServer();
            isEnabled = docPanel.isEnabled() && conn != null && conn.isConnected();
            if (isEnabled) {
                Map map = docPanel.getMap();
                isEditing = map != null && map.isEnabled() && map.isEditing();
            }
        }
        interfaceTableModel.setEditable(isEditing);
        interfaceTable.setEnabled(isEnabled);
        interfaceTable.repaint();
    }

    public void showInterfaces(List<Object> links) {
        Map map = docPanel.getMap();
        if (map != null) {
            Edge2DShowEdit showedit = new Edge2DShowEdit(map, true);
            for (Object l : links) {
                showedit.addLink(l);
            }
            // The edit is posted only when it is significant, so the map gets no empty edits.
            if (showedit.isSignificant()) {
                map.postEdit(showedit);
            }
        }
    }

    public void hideInterfaces(List<Object> links) {
        Map map = docPanel.getMap();
        if (map != null) {
            Edge2DShowEdit hideEdit = new Edge2DShowEdit(map, false);
            for (Object l : links) {
                hideEdit.addLink(l);
            }
            if (hideEdit.isSignificant()) {
                map.postEdit(hideEdit);
            }
        }
    }

    /* begin implement PrefsSavable */

    public void save(Preferences prefs) {
        interfaceTable.save(prefs);
    }

    public boolean init(Preferences prefs) {
        return interfaceTable.init(prefs);
    }

    /* end implement PrefsSavable */

    /* begin implement KaliEventListener */

    public void handleKaliResponse(KaliResponse evt) {
        // The cursor is reset only if the dialog shows the default wait cursor; any other cursor
        // is left alone.
        if (parentWindow != null && CGenericFrame.DEFAULT_WAIT_CURSOR == parentWindow.getCursor()) {
            parentWindow.setCursor(null);
        }
        int error = evt.getResponseCode();
        // Only response code 200 refreshes the table. Other codes just restore the cursor.
        if (error == KaliResponse.OK) {
            interfaceTableModel.fireTableDataChanged();
        }
    }

    /**
     * Set the table data visible
     */
    public void setVisible() {
        interfaceTable.setVisible(true);
    }

    /**
     * @return The window listener for the status timer.
     */
    public WindowListener getWindowListener() {
        return statusUpdater;
    }

    /**
     * Delegate the change event from the controller only when the local timer is
     * not querying.
     * 
     * @param evt
     */
    public void ExternKaliUpdate(KaliUpdate evt) {
        // This is called externally, only handle the event if the timer
        // is not querying
        if (statusUpdater != null && !statusUpdater.isRunning()) {
            handleKaliUpdate(evt);
        }
    }

    public void handleKaliUpdate(KaliUpdate evt) {
        int updateType = evt.getType();

        if (updateType == KaliUpdate.ATTRIBUTE_CHANGE) {
            evt.getAttributes().get("attribute");

            IMConnection connection = docPanel.getServer();
            if (docPanel.isEnabled() && connection != null && connection.isConnected()) {
                docPanel.getMap();
            }
        }
    }

    public void onChangeMap(Map oldMap, Map newMap) {
        IMConnection connection;
        if (docPanel != null) {
            connection = docPanel.getServer();
        } else {
            connection = null;
        }

        // Listeners are taken off the old map before they are added to the new one, so the pane
        // follows at most one map. isOpen is true only with a new map and a connected server.
        if (oldMap != null) {
            oldMap.removePropertyChangeListener("editor", this);
            oldMap.removeAttributeListener(deviceID);
        }
        isOpen = false;
        checkEnabled();
        if (newMap != null) {
            newMap.addPropertyChangeListener("editor", this);
            newMap.addAttributeListener(deviceID, this);
            if (connection != null && connection.isConnected()) {
                isOpen = true;
            }
        }

    }

    /* end implement KaliEventListener */

    public String getKey() {
        return null;
    }

    /**
     * Update the table model
     * 
     * @param interphace
     *            New interface instance
     */
    public final void setElement(Interface interphace) {
        interfaceTableModel.setElement(interphace);
    }

    /**
     * Get the row count
     * 
     * @return Number of interfaces/links
     */
    public final int getRowCount() {
        return interfaceTableModel.getRowCount();
    }

    /**
     * Replace the existing Interface in the list with same interface data
     * 
     * @param interphace
     *            New instance referencing to the same interface index
     */
    public final void replaceElement(Interface interphace) {

        // index is negative when the model does not hold this interface. The status is then kept
        // unchanged.
        int index = interfaceTableModel.indexOf(interphace);

        // Refresh all the alert status for the selected interface
        Interface.Status oldStatus = interphace.getStatus();
        Interface.Status newStatus;
        // DOWN, NOT_POLLING and acknowledged statuses are kept. Any other status is replaced by
        // the interface's worst alert status.
        if (index < 0 || oldStatus == Interface.Status.DOWN || oldStatus == Interface.Status.NOT_POLLING
        // do not clear the ACKED status every refresh
                || Interface.Status.isAckedStatus(oldStatus)) {
            newStatus = oldStatus;
        }
        else {
            newStatus = interphace.getWorstAlertStatus();
        }
        // update the interface if necessary
        if (newStatus != oldStatus) {
            interphace.setStatus(newStatus);
        }
        // Now update the table
        interfaceTableModel.setValueAt(interphace, index);
        interfaceTableModel.fireTableRowUpdated(index);        

        // Notify the listener of the new status
        if (updateListener != null) {
            // The listener is told on every refresh, even when the status did not change.
            updateListener.replaceInterface(interphace, newStatus);
        }
    }

    /**
     * The timer task invoke the queryInterfaceThresholds CLI to refresh all the
     * interfaces data.
     *
     */
    protected class AlertStatusUpdater implements WindowListener {
        /** Interval to poll the server for alert status table */
        private static final int TABLE_REFRESH_INTERVAL_MIL = 1000;

        private final static boolean debug = false;

        private List<Object> devices;

        private boolean includeRouter;

        private Timer timer = null;

        private InterfaceQueryTask queryTask = null;

        AlertStatusUpdater(final String deviceID, boolean includeRouter) {
            this.devices = Collections.singletonList(deviceID);
            this.includeRouter = includeRouter;
        }

        /**
         * @return The timer & timer task are running
         */
        synchronized boolean isRunning() {
            // True only while the current task is inside a query run. A stopped updater always
            // reports false.
            return (timer != null && queryTask != null && queryTask.isInQuerying);
        }

        /**
         * Start the timer in background. The timer task only starts querying
         * threshold after the delay then scheduled.
         */
        void startRun() {
            // The timer is reused if present. The first query runs after 500 ms, then every 1000
            // ms at a fixed rate.
            if (timer == null) {
                timer = new Timer();
            }
            if (queryTask == null) {
                queryTask = new InterfaceQueryTask();
                timer.scheduleAtFixedRate(queryTask, 500, TABLE_REFRESH_INTERVAL_MIL);
            }

        }

        /**
         * Stop the timer
         */
        void stopRun() {
            // A cancelled Timer cannot be reused and loses its tasks, so both fields are cleared
            // for startRun to build new ones. Repeat calls are tolerated because the timer is
            // null-checked.
            if (timer != null) timer.cancel();

            timer = null;
            queryTask = null;
        }

        @Override
        public void windowClosed(WindowEvent event) {
            stopRun();
        }

        @Override
        public void windowClosing(WindowEvent event) {
            stopRun();
        }

        @Override
        public void windowActivated(WindowEvent event) {
        }

        @Override
        public void windowDeactivated(WindowEvent event) {
        }

        @Override
        public void windowDeiconified(WindowEvent event) {
        }

        @Override
        public void windowIconified(WindowEvent event) {
        }

        @Override
        public void windowOpened(WindowEvent event) {
        }

        /**
         * Timer task that refresh the Interface list on the timer
         * 
         */
        class InterfaceQueryTask extends TimerTask {
            boolean isInQuerying = false;

            synchronized boolean isInQuerying() {
                return isInQuerying;
            }

            @Override
            public void run() {
                // The flag stays set for the whole run, so ExternKaliUpdate skips external updates
                // while this query is in progress.
                isInQuerying = true;
                Consumer<Interface> refreshConsumer = new Consumer<Interface>() {
                    @Override
                    public void accept(Interface interphace) {
                        InterfaceAlertStatusPane.this.replaceElement(interphace);
                    }
                };
                // The map the document panel shows now, which may have changed since construction.
                final Map map = docPanel.getMap();
                try {
                    // Each refreshed interface goes through replaceElement, called on the event
                    // thread by the worker's done(), not on this timer thread.
                    Interfaces.queryInterfaceThresholds(connection, map, devices, refreshConsumer);
                    // Once the update has been set, reset the last update time
                    if (map != null && devices != null && devices.size() > 0) {
                        String mapId = map.getID().toString();
                        final int nStart = 0;
                        for (int k = nStart; k < devices.size(); k++) {
                            Object idObj = devices.get(k);
                            if (idObj != null) {
                                String deviceId;
                                if (idObj instanceof String) {
                                    deviceId = (String) idObj;
                                } else {
                                    deviceId = idObj.toString();
                                }
                                Interface.InterfaceList.setUpdateTimeForInfList(mapId, deviceId,
                                        (byte) 4);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Do not print anything. This should be done as silently
                    // as possible. At most, provide a low-level debugging
                    // message.
                } catch (Exception e) {
                    CDebug.debug(LOG, "query failed to refresh: " + e);
                }
                // Reached after any caught exception too, so a failed query never leaves the flag
                // set.
                isInQuerying = false;
            }

        }
    }
}
