/*
 * Wires the pane together and routes its requests. The pane stays disabled until
 * init(SwitchesConnection) gets a connected connection. init and setMap call reload, which selects
 * the map into the criteria tree model and then asks for endpoints. Search actions, tree selection
 * and setHostFilter all run updateEndpoints, which sorts the selected tree nodes by category into
 * one getEndpoints request. Its replies go to EndpointsInitializer, which fills the table's shared
 * model, and every model change refreshes the total label. Connection state changes re-enable the
 * pane and are passed on to this pane's own change listeners.
 */
package com.dalteren.switches;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The layer-2 view: the switches, ports, vendors and VLANs of a map in a criteria tree, and the
 * endpoints found on the selected ones, narrowed by the search filter. Talks to the switches
 * server through a {@link SwitchesConnection}.
 */
@SuppressWarnings("serial")
public class SwitchesContentPane extends JPanel
        implements PrefsSavable, ErrorDisplayer, ChangeListener, ActionListener, TreeSelectionListener
{
    /** Newline separated addresses dragged or copied out of the switches tables. */
    public static final DataFlavor ADDRESS_LIST_FLAVOR =
            new DataFlavor("application/x-switches-address-list;class=java.lang.String", "Address List");

    /**
     * Passed to every getEndpoints request, in the argument right after the filter name.
     */
    private static final int ENDPOINT_LIMIT = 10000;

    /**
     * May be null, in which case showTotal does nothing.
     */
    private final JLabel totalLabel;
    private final SearchComponent search;
    private final SwitchesCriteriaTreeModel criteriaModel;
    private final JTree criteriaTree;
    private final Layer2Table endpointTable;
    private final SwitchesTableColumnModel columnModel;
    private final EndpointsInitializer endpointsInitializer;
    private final JButton switchToSwitchButton;
    /**
     * Both maps are empty and immutable, and they are shared with the column model and with every
     * SwitchToSwitchWindow, so a put on either one throws UnsupportedOperationException.
     */
    private final Map<Object, TableCellRenderer> renderers = Collections.emptyMap();
    private final Map<Object, Comparator<?>> comparators = Collections.emptyMap();

    /**
     * Null when no connection is held. A non-null connection holds one reference count taken by
     * this pane and has this pane as a change listener; disconnect releases both.
     */
    private SwitchesConnection connection;
    /**
     * Never null: setMap stores a null ID as the empty string.
     */
    private String mapID = "";

    public SwitchesContentPane()
    {
        // No total label and no server connection.
        this(null, null);
    }

    /**
     * @param total label showing the number of endpoints, or null
     * @param imConnection the server connection the switches server belongs to, or null
     */
    public SwitchesContentPane(JLabel total, IMConnection imConnection)
    {
        // The layout must be a BorderLayout because the search goes NORTH and the split goes
        // CENTER.
        super(new BorderLayout());
        totalLabel = total;

        switchToSwitchButton = new JButton(GUIResources.getText("button", "Switch to Switch..."));
        // Both the button and the search report to actionPerformed, which tells them apart by the
        // event source.
        switchToSwitchButton.addActionListener(this);
        search = new SearchComponent(switchToSwitchButton);
        search.addActionListener(this);
        add(search, BorderLayout.NORTH);

        criteriaModel = new SwitchesCriteriaTreeModel(this);
        criteriaTree = new JTree(criteriaModel);
        // With the root hidden, the root's children show as the top entries, and the handles let
        // them expand.
        criteriaTree.setRootVisible(false);
        criteriaTree.setShowsRootHandles(true);
        criteriaTree.addTreeSelectionListener(this);

        endpointTable = new Layer2Table(SwitchesTableColumnModel.IP_COLUMN);
        endpointTable.setEditable(false);
        columnModel = new SwitchesTableColumnModel(endpointTable, renderers, comparators);
        endpointTable.setColumnModel(columnModel);
        endpointTable.setDataConverter(new GenericTableList.RenderingTableDataConverter(endpointTable));
        // The cast needs Layer2Table's model to be a DefaultTableModel, otherwise it throws
        // ClassCastException. The initializer writes replies straight into that model.
        endpointsInitializer = new EndpointsInitializer((DefaultTableModel) endpointTable.getModel(), columnModel, this);
        // Any row change, whether from a reply or from an error message, updates the count in the
        // total label.
        endpointTable.getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e)
            {
                showTotal();
            }
        });

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                new JScrollPane(criteriaTree), new JScrollPane(endpointTable));
        // The tree gets a quarter of any extra width when the split is resized.
        split.setResizeWeight(0.25);
        add(split, BorderLayout.CENTER);

        // The table's column actions serve the device list's menus
        ActionMap actionMap = getActionMap();
        ActionMap tableActions = endpointTable.getActionMap();
        // Only actions the table defines are copied, so a missing one stays absent instead of
        // being mapped to null.
        for (String cmd : new String[] { "toggle-table-columns", "sort-list-action", "find" }) {
            Action action = tableActions.get(cmd);
            if (action != null)
                actionMap.put(cmd, action);
        }
        // Only init(SwitchesConnection) or a connection state change enables the pane.
        setEnabled(false);
    }

    public String getKey()
    {
        return "switches";
    }

    public boolean init(Preferences prefs)
    {
        // Returns false without touching the components when the node is missing or the store
        // fails.
        String key = CUtils.escapePreferenceNode(getKey());
        try {
            if (!prefs.nodeExists(key))
                return false;
        } catch (BackingStoreException err) {
            return false;
        }
        prefs = prefs.node(key);
        // Both init calls always run, because the search result is stored before the && is
        // evaluated. For example, if search gives false and the table gives true, the table
        // settings still load but the result is false.
        boolean inited = search.init(prefs);
        return endpointTable.init(prefs) && inited;
    }

    public void save(Preferences prefs)
    {
        // Preferences.node creates the node if it is missing.
        prefs = prefs.node(CUtils.escapePreferenceNode(getKey()));
        search.save(prefs);
        endpointTable.save(prefs);
    }

    /**
     * Uses the given switches server connection: loads the map's criteria and endpoints.
     */
    public void init(SwitchesConnection conn)
    {
        // When the same connection is passed again, the reference count and listener stay
        // untouched, so the count is never raised twice. The pane still reloads and fires.
        if (connection != conn) {
            disconnect();
            connection = conn;
            if (conn != null) {
                conn.incrementReferenceCount();
                conn.addChangeListener(this);
            }
        }
        // The enabled state follows whether the connection is open, not merely whether one is
        // held.
        setEnabled(isConnected());
        reload();
        fireStateChanged();
    }

    /** Stops using the switches server connection. */
    public void disconnect()
    {
        // The field is cleared before the callbacks, so isConnected is already false for any
        // listener reached from here.
        SwitchesConnection conn = connection;
        if (conn != null) {
            connection = null;
            conn.removeChangeListener(this);
            conn.decrementReferenceCount();
            setEnabled(false);
            fireStateChanged();
        }
    }

    public boolean isConnected()
    {
        return connection != null && connection.isConnected();
    }

    /** @param id the ID of the map whose switches are shown, or null for all maps */
    public void setMap(String id)
    {
        // While disconnected, reload does nothing; the ID is kept for the next init.
        mapID = (id == null ? "" : id);
        reload();
    }

    /** Shows the endpoints matching the host name or address. */
    public void setHostFilter(String filter)
    {
        // updateEndpoints also records the text as a recent search.
        search.setSearch(filter);
        updateEndpoints();
    }

    public void addChangeListener(ChangeListener l)
    {
        // listenerList is JComponent's EventListenerList, which fireStateChanged reads.
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l)
    {
        listenerList.remove(ChangeListener.class, l);
    }

    public void displayErrorMessage(String msg)
    {
        // Replaces the whole table with a single Error column holding one row with the message.
        // The setter is queued with invokeLater, so this can be called from a thread other than
        // the Swing event thread. The total label then counts that row.
        SwingUtilities.invokeLater(
            new SwitchesTable.TableDataSetter((DefaultTableModel) endpointTable.getModel(), columnModel,
                                             new String[] { GUIResources.getText("column", "Error") },
                                             new String[][] { { msg } }));
    }

    /**
     * @return the dotted address of a switch ID given as eight hex digits, else the ID itself
     */
    public static String convertHexToIPv4(String hex)
    {
        if (hex == null || hex.length() != 8)
            return hex;
        StringBuilder address = new StringBuilder(15);
        try {
            for (int i = 0; i < 8; i += 2) {
                if (i > 0)
                    address.append('.');
                address.append(Integer.parseInt(hex.substring(i, i + 2), 16));
            }
        } catch (NumberFormatException notHex) {
            return hex;
        }
        return address.toString();
    }

    // The switches connection opened or closed
    public void stateChanged(ChangeEvent e)
    {
        // Called by the connection when it opens or closes.
        setEnabled(isConnected());
        fireStateChanged();
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == switchToSwitchButton) {
            if (isConnected()) {
                // getAncestorOfClass gives null when the pane is not inside a Frame, so the window
                // may have no owner. The window shares this pane's criteria model and map ID.
                new SwitchToSwitchWindow((Frame) SwingUtilities.getAncestorOfClass(Frame.class, this),
                        connection, criteriaModel, renderers, comparators, mapID, 0L, 0L).setVisible(true);
            }
        } else {
            // Any other action comes from the search component and re-runs the query.
            updateEndpoints();
        }
    }

    public void valueChanged(TreeSelectionEvent e)
    {
        updateEndpoints();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Passing the state to each child keeps searches, selections and the button inert while
        // disconnected.
        super.setEnabled(enabled);
        search.setEnabled(enabled);
        criteriaTree.setEnabled(enabled);
        endpointTable.setEnabled(enabled);
        switchToSwitchButton.setEnabled(enabled);
    }

    // Asks for the map's criteria, then for its endpoints
    private void reload()
    {
        if (isConnected()) {
            // The criteria model's packet ID is reset before each select request for the map.
            criteriaModel.resetPktID();
            connection.selectMap(mapID, 0L, 0L, criteriaModel);
            // Runs right away with the current tree selection, without waiting for the criteria
            // reply.
            updateEndpoints();
        }
    }

    // Asks for the endpoints on the selected criteria that match the search
    private void updateEndpoints()
    {
        if (!isConnected())
            return;
        List<String> switches = new ArrayList<String>();
        List<String[]> ports = new ArrayList<String[]>();
        List<String> vendors = new ArrayList<String>();
        List<String> vlans = new ArrayList<String>();
        // getSelectionPaths gives null when nothing is selected. Every list then stays empty and
        // is sent as null.
        TreePath[] paths = criteriaTree.getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                Object last = path.getLastPathComponent();
                // A selected node may be a DefaultMutableTreeNode wrapping the criteria node, or
                // the criteria node itself.
                Object value = (last instanceof DefaultMutableTreeNode) ? ((DefaultMutableTreeNode) last).getUserObject() : last;
                if (value instanceof SwitchesCriteriaNode) {
                    SwitchesCriteriaNode node = (SwitchesCriteriaNode) value;
                    String category = node.getPath();
                    // The switch, vendor and VLAN paths collect IDs. Any other non-empty path is
                    // sent as a port pair {path, ID}. Nodes with a null or empty path are skipped.
                    if (SwitchesCriteriaTreeModel.SWITCHES_PATH.equals(category))
                        switches.add(node.getID());
                    else if (SwitchesCriteriaTreeModel.VENDORS_PATH.equals(category))
                        vendors.add(node.getID());
                    else if (SwitchesCriteriaTreeModel.VLANS_PATH.equals(category))
                        vlans.add(node.getID());
                    else if (category != null && category.length() > 0)
                        ports.add(new String[] { category, node.getID() });
                }
            }
        }
        String text = search.getSearchText();
        // Only non-blank text is stored, and it is stored trimmed.
        if (text != null && text.trim().length() > 0)
            search.addRecentSearch(text.trim());
        // Sets lastID back to Long.MIN_VALUE, so the first reply to this request replaces the rows
        // instead of being appended to the previous ones.
        endpointsInitializer.resetID();
        // Empty lists go as null, and the argument after vendors is always null. The search text
        // goes trimmed, or as "" when null.
        connection.getEndpoints(mapID, 0L, 0L,
                switches.isEmpty() ? null : switches,
                ports.isEmpty() ? null : ports.toArray(new String[ports.size()][]),
                vendors.isEmpty() ? null : vendors, null,
                vlans.isEmpty() ? null : vlans,
                text == null ? "" : text.trim(), search.getFilter().getName(),
                ENDPOINT_LIMIT, false, false, endpointsInitializer);
    }

    private void showTotal()
    {
        if (totalLabel != null) {
            String format = GUIResources.getText("label", "{0,number,integer} endpoints");
            // The integer pattern groups digits in the default locale; 12345 rows show as "12,345
            // endpoints" in English.
            totalLabel.setText(MessageFormat.format(format, endpointTable.getModel().getRowCount()));
        }
    }

    private void fireStateChanged()
    {
        // One event is shared by all listeners. Walking the array backwards calls the most
        // recently added listener first.
        ChangeEvent event = new ChangeEvent(this);
        ChangeListener[] listeners = listenerList.getListeners(ChangeListener.class);
        for (int i = listeners.length - 1; i >= 0; i--)
            listeners[i].stateChanged(event);
    }

    /**
     * Fills the endpoint table from the server's reply: a newer series replaces the rows, the same
     * series adds the rows past those shown, and an error reply is shown in the table.
     */
    private static final class EndpointsInitializer implements SwitchesEventListener
    {
        private final DefaultTableModel model;
        private final SwitchesTableColumnModel columnModel;
        private final ErrorDisplayer errorDisplay;
        /**
         * The highest reply ID accepted in the current series, or Long.MIN_VALUE after resetID.
         */
        private long lastID;

        EndpointsInitializer(DefaultTableModel model, SwitchesTableColumnModel columnModel, ErrorDisplayer errorDisplay)
        {
            this.model = model;
            this.columnModel = columnModel;
            this.errorDisplay = errorDisplay;
            resetID();
        }

        void resetID()
        {
            lastID = Long.MIN_VALUE;
        }

        public void eventReceived(SwitchesPacket pkt)
        {
            long pktID = pkt.getID();
            // Any command other than 1 carries table data, and only the table under the first list
            // key is used. With no keys, the setter gets null names and data.
            if (pkt.getCommand() != 1L) {
                Iterator<String> keys = pkt.getListKeys();
                SwitchesTable table = keys.hasNext() ? pkt.getTable(keys.next()) : null;
                // A higher ID replaces the rows, while an equal ID extends them. For example, with
                // lastID 5, a reply with ID 6 replaces the rows and sets lastID to 6. A later
                // reply with ID 6 and 120 rows, while 100 are shown, adds 20 rows. A reply with ID
                // 4 is ignored.
                if (pktID > lastID) {
                    lastID = pktID;
                    new SwitchesTable.TableDataSetter(model, columnModel,
                            table == null ? null : table.getColumnNames(),
                            table == null ? null : table.getDataArray()).execute();
                } else if (pktID == lastID && table != null) {
                    // Rows are taken from the reply's full data array, starting at the number of
                    // rows already shown.
                    int oldRowCount = model.getRowCount();
                    new SwitchesTable.TableDataAdder(model, table.getDataArray(), oldRowCount,
                            table.getRowCount() - oldRowCount).execute();
                }
            } else if (pktID >= lastID) {
                lastID = pktID;
                String error = pkt.getScalar("error");
                // No message is shown when "error" is missing, "0" or "6". Any other value is
                // shown together with the reply's "info" scalar.
                if (error != null && !"0".equals(error) && !"6".equals(error)) {
                    String status = GUIResources.getText("errors", "Unexpected server error: {0}");
                    errorDisplay.displayErrorMessage(MessageFormat.format(status, pkt.getScalar("info")));
                }
            }
        }
    }
}
