/*
 * Shows switch-to-switch connections in a read-only table inside a scroll pane. The constructor
 * builds a SwitchCopyingTable, gives it a SwitchToSwitchColumnModel, and copies three of the
 * table's actions onto the pane. It also creates one SwitchesTableModelInitializer, which
 * updateTable hands to the connection as the receiver of results and which dispose later
 * unregisters. Incoming packets either replace the table model's contents or append rows to them,
 * and server errors replace the table with a single "Error" column. init and save keep the table's
 * settings under a "switch2switch" child preference node.
 */
package com.dalteren.switches;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.util.StringComparator;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Component;
import java.awt.Dimension;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

@SuppressWarnings("serial")
public final class SwitchToSwitchPane extends GenericScrollPane implements PrefsSavable, ErrorDisplayer
{
    /**
     * The only view in the viewport; its switch columns resolve switch IDs to addresses through
     * the criteria model.
     */
    private final GenericTableList                  switchesTable;

    /**
     * One listener instance is shared by updateTable and dispose, so the object the connection was
     * given is the same one that is later removed.
     */
    private final SwitchesTableModelInitializer     initializer;

    SwitchToSwitchPane(SwitchesCriteriaTreeModel critModel, Map<Object, TableCellRenderer> renderers, Map<Object, Comparator<?>> comparators)
    {
        // The view is null at this point because the table can only be built after the superclass
        // constructor has run; the vertical scrollbar is always shown.
        super (null, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        this.switchesTable = new SwitchCopyingTable(critModel, SwitchToSwitchColumnModel.SWITCH_1_COLUMN, SwitchToSwitchColumnModel.SWITCH_2_COLUMN);
        switchesTable.setEditable(false);
        switchesTable.setDisabledGray(true);
        switchesTable.getTableHeader().setReorderingAllowed(false);
        // Column order is not restored from preferences, which matches header reordering being
        // switched off just above.
        switchesTable.putClientProperty(
                GenericTableList.INIT_COLUMN_ORDER_FROM_PREFS,
                Boolean.FALSE);
        setViewportView(switchesTable);

        // The column model needs the table, so it can only be created after the table, and it is
        // installed before any data arrives.
        SwitchesTableColumnModel columnModel = new SwitchToSwitchColumnModel(switchesTable, renderers, comparators);
        switchesTable.setColumnModel(columnModel);

        switchesTable.setDataConverter(new GenericTableList.RenderingTableDataConverter(switchesTable));

        // Install some of the table's actions to the context
        // menu parent.
        //
        ActionMap actionMap = getActionMap();
        // Actions that are missing from the table are skipped rather than inserted as null
        // entries.
        ActionMap tableActions = switchesTable.getActionMap();
        if (tableActions != null)
        {
            for (String cmd : new String[] {
                    "toggle-table-columns", "sort-list-action", "find" })
            {
                Action action = tableActions.get(cmd);
                if (action != null)
                {
                    // The pane's action map is keyed by each action's NAME value, not by the
                    // command string used for the lookup, so callers must look actions up by name.
                    actionMap.put(action.getValue(Action.NAME), action);
                }
            }
        }

        // This cast requires the table's model to be a DefaultTableModel. Passing this as the
        // ErrorDisplayer sends server errors through displayErrorMessage.
        this.initializer = new SwitchesTableModelInitializer((DefaultTableModel)switchesTable.getModel(), columnModel, this);
    }

    /**
     * Swing's Container.setEnabled does not reach child components, so the table is enabled or
     * disabled explicitly before the pane itself.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        switchesTable.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * The same key as SwitchToSwitchWindow uses, so a node the window has already resolved matches
     * the check in init and is used as is.
     */
    public String getKey()
    {
        return "switch2switch";
    }

    /**
     * Returns false without touching the table if the child node is missing or the backing store
     * fails. If the table's own init fails, the primary sort column is toggled, which with a
     * standard RowSorter reverses its current order.
     */
    public boolean init(Preferences prefs)
    {
        // If this preferences node is exactly the one that we save in then use it as is,
        // otherwise dig down into this node looking for the correct child.
        //
        boolean inited = true;
        String key = CUtils.escapePreferenceNode(getKey());
        if (!key.equals(prefs.name()))
        {
            try
            {
                if (prefs.nodeExists(key))
                {
                    prefs = prefs.node(key);
                }
                else
                {
                    inited = false;
                }
            }
            catch (BackingStoreException err)
            {
                inited = false;
            }
        }

        if (inited)
        {
            inited = switchesTable.init(prefs);
            if (!inited)
            {
                final RowSorter<?> sorter = switchesTable.getRowSorter();
                if (sorter != null)
                {
                    List<? extends RowSorter.SortKey> sortKeys = sorter.getSortKeys();
                    // An empty sort-key list means the table is unsorted, so there is nothing to
                    // toggle.
                    if (sortKeys.size() > 0)
                    {
                        sorter.toggleSortOrder(sortKeys.get(0).getColumn());
                    }
                }
            }
        }

        return inited;
    }

    /**
     * Unlike init, node(key) creates the child node if it does not exist, so saving always has a
     * place to write.
     */
    public void save(Preferences prefs)
    {
        String key = CUtils.escapePreferenceNode(getKey());
        if (!key.equals(prefs.name()))
        {
            prefs = prefs.node(key);
        }
        switchesTable.save(prefs);
    }

    /**
     * Replaces the whole table with one "Error" column holding one row with msg. The setter is
     * posted to the event thread with invokeLater, so this can be called from the packet listener.
     */
    public void displayErrorMessage(String msg)
    {
        SwingUtilities.invokeLater(
            new SwitchesTable.TableDataSetter((DefaultTableModel)switchesTable.getModel(),
                                              (SwitchesTableColumnModel)switchesTable.getColumnModel(),
                                             new String[] {GUIResources.getText("column", "Error") },
                                             new String[][] { {msg } }));
    }

    public GenericTableList getTable()
    {
        return switchesTable;
    }

    /**
     * The ID is reset even when connection is null; after the reset, any packet with an ID above
     * Long.MIN_VALUE is treated as the start of a new series.
     */
    public void dispose(SwitchesConnection connection)
    {
        if (connection != null)
        {
            // Removing the listener stops later packets from reaching the table model.
            connection.removeEventListener(13L, initializer);
        }
        initializer.resetID();
    }

    /**
     * Does nothing without a live connection. Results come back through the initializer's
     * eventReceived.
     */
    public void updateTable(String mapID, long startTime, long endTime, SwitchesConnection connection)
    {
        if ( (connection != null) && (connection.isConnected()) )
        {
            connection.getSwitchToSwitchList(mapID, startTime, endTime, initializer);
        }
    }

    /**
     * Maps a switch ID in a cell to an address: first the matching criteria node's info, then its
     * name if info is blank, and finally a hex-to-IPv4 conversion of the ID.
     */
    private static class SwitchCopyingTable extends Layer2Table
    {
        private final SwitchesCriteriaTreeModel criteriaModel;

        /**
         * @param ipColumns Column identifiers for the table columns holding switch IDs.
         */
        SwitchCopyingTable(SwitchesCriteriaTreeModel critModel, String... ipColumns)
        {
            super (ipColumns);
            criteriaModel = critModel;
        }

        @Override
        protected String getAddressAt(int row, int col)
        {
            Object value = getValueAt(row, col);
            // A null cell becomes "", so neither the lookup nor the conversion receives null.
            String switchID = (value == null ? "" : value.toString());
            String address;
            SwitchesCriteriaNode node = criteriaModel.getSwitch(switchID);
            if (node != null)
            {
                address = node.getInfo();
                if ( (address == null) || (address.trim().length() == 0))
                {
                    address = node.getName();
                }
            }
            else
            {
                address = null;
            }

            // One test covers both an unknown switch and a node whose info and name are both
            // blank.
            if ( (address == null) || (address.trim().length() == 0))
            {
                address = SwitchesContentPane.convertHexToIPv4(switchID);
            }

            return address;
        }
    }

    /**
     * Defines paired columns (switch1/switch2, port1/port2, vlan1/vlan2) by reusing the headers,
     * comparators, renderers and widths registered under the base names "switch", "port" and
     * "vlan". It adds four fixed-width flag columns: fdb, cdp, stp and lldp.
     */
    private static class SwitchToSwitchColumnModel extends SwitchesTableColumnModel
    {
        static final String SWITCH_1_COLUMN = "switch1";

        static final String SWITCH_2_COLUMN = "switch2";

        SwitchToSwitchColumnModel(GenericTableList t, Map<Object, TableCellRenderer> defaultRenderers, Map<Object, Comparator<?>> defaultComparators)
        {
            super (t, defaultRenderers, defaultComparators);
            L10N_HEADERS.put(SWITCH_1_COLUMN, GUIResources.getText("column", "Switch"));
            L10N_HEADERS.put("port1", GUIResources.getText("column", "Port"));
            L10N_HEADERS.put("vlan1", GUIResources.getText("column", "VLAN"));
            L10N_HEADERS.put(SWITCH_2_COLUMN, GUIResources.getText("column", "Switch"));
            L10N_HEADERS.put("port2", GUIResources.getText("column", "Port"));
            L10N_HEADERS.put("vlan2", GUIResources.getText("column", "VLAN"));
            L10N_HEADERS.put("fdb", GUIResources.getText("column", "Fdb"));
            L10N_HEADERS.put("cdp", GUIResources.getText("column", "CDP"));
            L10N_HEADERS.put("stp", GUIResources.getText("column", "STP"));
            L10N_HEADERS.put("lldp", GUIResources.getText("column", "LLDP"));

            // Map the columns now that they have new names.
            //
            Comparator<?> comp = comparators.get("switch");
            // A missing base comparator falls back to string ordering so that every paired column
            // stays sortable.
            if (comp == null)
            {
                comp = StringComparator.INSTANCE;
            }
            comparators.put(SWITCH_1_COLUMN, comp);
            comparators.put(SWITCH_2_COLUMN, comp);
            comp = comparators.get("port");
            if (comp == null)
            {
                comp = StringComparator.INSTANCE;
            }
            comparators.put("port1", comp);
            comparators.put("port2", comp);
            // The VLAN columns always sort as strings, whatever is registered for any base name.
            comparators.put("vlan1", StringComparator.INSTANCE);
            comparators.put("vlan2", StringComparator.INSTANCE);

            comp = comparators.get("flags");
            if (comp == null)
            {
                comp = StringComparator.INSTANCE;
            }
            comparators.put("fdb", comp);
            comparators.put("cdp", comp);
            comparators.put("stp", comp);
            comparators.put("lldp", comp);

            // Renderers are copied only when a base renderer exists; there is no fallback, so
            // otherwise these columns use the default rendering.
            TableCellRenderer rend = renderers.get("switch");
            if (rend != null)
            {
		        renderers.put(SWITCH_1_COLUMN, rend);
		        renderers.put(SWITCH_2_COLUMN, rend);
            }
            rend = renderers.get("port");
            if (rend != null)
            {
		        renderers.put("port1", rend);
		        renderers.put("port2", rend);
            }
            // Each flag column gets its own FlagsRenderer instance. Sharing one would leave the
            // last tooltip set on all four columns.
            FlagsRenderer flagsRenderer = new FlagsRenderer();
            flagsRenderer.setValueToolTip(
                GUIResources.getText("tooltip", "Switch forwarding database (Fdb) entries substantiate this connection."));
            renderers.put("fdb", flagsRenderer);
            flagsRenderer = new FlagsRenderer();
            flagsRenderer.setValueToolTip(
                GUIResources.getText("tooltip", "Cisco Discovery Protocol (CDP) information substantiates this connection."));
            renderers.put("cdp", flagsRenderer);
            flagsRenderer = new FlagsRenderer();
            flagsRenderer.setValueToolTip(
                GUIResources.getText("tooltip", "Spanning Tree Protocol (STP) information substantiates this connection."));
            renderers.put("stp", flagsRenderer);
            flagsRenderer = new FlagsRenderer();
            flagsRenderer.setValueToolTip(
                GUIResources.getText("tooltip", "Link Layer Discovery Protocol (LLDP) information substantiates this connection."));
            renderers.put("lldp", flagsRenderer);

            // Map the column widths if they exist.
            //
            columnWidths.put(L10N_HEADERS.get("flags"), FlagsRenderer.ICON_WIDTH * 2 + 4 /* middle */);
	        Integer colWidth = FlagsRenderer.ICON_WIDTH;
	        columnWidths.put(L10N_HEADERS.get("fdb"), colWidth);
	        columnWidths.put(L10N_HEADERS.get("cdp"), colWidth);
	        columnWidths.put(L10N_HEADERS.get("stp"), colWidth);
	        columnWidths.put(L10N_HEADERS.get("lldp"), colWidth);

	        // Port, VLAN and switch widths are copied only when the base column already has a
	        // width.
	        colWidth = columnWidths.get(L10N_HEADERS.get("port"));
	        if (colWidth != null)
	        {
                columnWidths.put(L10N_HEADERS.get("port1"), colWidth);
	            columnWidths.put(L10N_HEADERS.get("port2"), colWidth);
	        }
            colWidth = columnWidths.get(L10N_HEADERS.get("vlan"));
            if (colWidth != null)
            {
                columnWidths.put(L10N_HEADERS.get("vlan1"), colWidth);
                columnWidths.put(L10N_HEADERS.get("vlan2"), colWidth);
            }

            colWidth = columnWidths.get(L10N_HEADERS.get("switch"));
            if (colWidth != null)
            {
                columnWidths.put(L10N_HEADERS.get("switch1"), colWidth);
                columnWidths.put(L10N_HEADERS.get("switch2"), colWidth);
            }

	        // Hide the VLAN column by default.
            //
	        columnVisible.put(new ColumnKey("vlan", 9), Boolean.FALSE);
        }

        /**
         * After the normal add, flag columns are clamped between a minimum, measured from the
         * header, and a maximum, based on the icon width.
         */
        @Override
        public void addColumn(TableColumn column)
        {
            // Force the flag columns to a fixed width.
            //
            super.addColumn(column);

            // The localized status header may be null if it was never registered; the null check
            // in the loop below skips it.
            String[] flagColumns = new String[] { L10N_HEADERS.get("status_identifier"), "fdb", "cdp", "stp", "lldp" };
            Object columnID = column.getIdentifier();
            boolean isFlagColumn = false;
            for (int i = 0; (!isFlagColumn) && (i < flagColumns.length); ++i)
            {
                String hdr = flagColumns[i];
                isFlagColumn = ((hdr != null) && (hdr.equals(columnID)));
            }
            if (isFlagColumn)
            {
                int minWidth = FlagsRenderer.ICON_WIDTH;

                int maxWidth;
                String hdr = L10N_HEADERS.get("status_identifier");
                // The status column holds two icons plus a 4-pixel gap, while each single-flag
                // column holds one icon.
                if ( (hdr != null) && (hdr.equals(columnID)))
                {
                    maxWidth = FlagsRenderer.ICON_WIDTH * 2 + 4 /* middle */;
                }
                else
                {
                    maxWidth = FlagsRenderer.ICON_WIDTH;
                }

                // A column with no header renderer of its own is measured with the table header's
                // default renderer.
                TableCellRenderer headerRenderer = column.getHeaderRenderer();
                if (headerRenderer == null)
                {
                    headerRenderer = table.getTableHeader().getDefaultRenderer();
                }
                if (headerRenderer != null)
                {
                    // The column's current view index is passed so that the measurement matches
                    // where the header is actually drawn.
                    Component comp = headerRenderer.getTableCellRendererComponent(
                        table,
                        column.getHeaderValue(),
                        false, /* selected */
                        false, /* focused */
                        0, /* row */
                    table.convertColumnIndexToView(column.getModelIndex()));
                    if (comp != null)
                    {
                        Dimension size = comp.getPreferredSize();
                        if (size != null)
                        {
                            // On the Mac a couple of pixels are enough, elsewhere the intercell
                            // spacing is taken in to account as well.
                            //
                            int headerMargin = 2 + (CUtils.isMac ? 0 : table.getIntercellSpacing().width * 2);

                            // Sum the text and image sizes of the header.
                            //
                            minWidth = size.width + size.height + headerMargin;
                        }
                    }
                }

                // Always expand to fit at least the header/icon.
                //
                if (minWidth > maxWidth)
                {
                    // Raising the maximum to the minimum keeps setMaxWidth from being given a
                    // value below setMinWidth.
                    maxWidth = minWidth;
                }

                if (maxWidth > 0)
                {
                    column.setMaxWidth(maxWidth);
                }
                if (minWidth > 0)
                {
                    column.setMinWidth(minWidth);
                }
                // A column is resizable only if either bound is not positive or the range is wider
                // than 6 pixels. For example, min 50 and max 50 gives a column that cannot be
                // resized.
                column.setResizable( ( (minWidth <= 0) || (maxWidth <= 0)) || ( (maxWidth - minWidth) > 6));
            }
        }
    }

    /**
     * Turns server packets into table model updates. Each packet is compared with lastID: a higher
     * ID starts a new series that replaces the data, and an equal ID appends rows. Packets whose
     * command is 1 instead carry an error scalar.
     */
    private static final class SwitchesTableModelInitializer implements SwitchesEventListener
    {
        private final DefaultTableModel         model;

        private final SwitchesTableColumnModel  columnModel;

        private final ErrorDisplayer            errorDisplay;

        /**
         * Starts at Long.MIN_VALUE so that the first packet of any series always counts as newer.
         */
        private long                            lastID;

        public SwitchesTableModelInitializer(DefaultTableModel model,
                                             SwitchesTableColumnModel columnModel,
                                             ErrorDisplayer errorDisplay)
        {
            this.errorDisplay = errorDisplay;
            this.model = model;
            this.columnModel = columnModel;
            resetID();
        }

        public void resetID()
        {
            lastID = Long.MIN_VALUE;
        }

        public void eventReceived(SwitchesPacket pkt)
        {
            long pktID = pkt.getID();
            if (pkt.getCommand() != 1L)
            {
                SwitchesTable s2sTable = pkt.getTable("switch_to_switch");
                // Packets older than the current series are ignored, so late replies from an
                // earlier request cannot overwrite newer data.
                if (pktID > lastID)
                {
                    // Must be the first packet of a series, regardless of what the server
                    // thinks, this replaces the existing model information.
                    //
                    lastID = pktID;
                    Object[][] newData;
                    Object[] columns;
                    if (s2sTable != null)
                    {
                        newData = s2sTable.getDataArray();
                        columns = s2sTable.getColumnNames();
                    }
                    else
                    {
                        // A packet without a "switch_to_switch" table still resets the model,
                        // passing null columns and data to the setter.
                        newData = null;
                        columns = null;
                    }
                    new SwitchesTable.TableDataSetter(model, columnModel, columns, newData).execute();
                }
                else if ( (pktID == lastID) && (s2sTable != null))
                {
                    // Append the rows beyond the current row count of the model.
                    //
                    lastID = pktID;
                    // The packet's table is read from the model's current row count onward. For
                    // example, 100 rows in the model and 150 in the packet appends rows 100 to
                    // 149, that is 50 rows.
                    int oldRowCount = model.getRowCount();
                    new SwitchesTable.TableDataAdder(model, s2sTable.getDataArray(), oldRowCount, s2sTable.getRowCount() - oldRowCount).execute();
                }
            }
            else if (pktID >= lastID)
            {
                lastID = pktID;
                String val = pkt.getScalar("error");
                int error = 0;
                // A missing or unparseable error value stays 0 and is treated as no error.
                if (val != null)
                {
                    try
                    {
                        error = Integer.parseInt(val);
                    }
                    catch (NumberFormatException nfe)
                    {
                    }
                }
                // Only values other than 0 and 6 produce a message; 5 gets its own text, and every
                // other value gets the generic server-error text.
                if ( (error != 6)
                     && (error != 0))
                {
                    String status;
                    if (error == 5)
                    {
                        status = GUIResources.getText("errors", "Failed to execute switch-to-switch command: {0}");
                        status = MessageFormat.format(status, pkt.getScalar("info"));
                    }
                    else
                    {
                        status = GUIResources.getText("errors", "Unexpected server error: {0}");
                        status = MessageFormat.format(status, pkt.getScalar("info"));
                    }
                    // Without a displayer, the same single-cell "Error" table is built here
                    // directly and posted to the event thread.
                    if (errorDisplay != null)
                    {
                        errorDisplay.displayErrorMessage(status);
                    }
                    else
                    {
                        SwingUtilities.invokeLater(
                            new SwitchesTable.TableDataSetter(model, columnModel, new String[] { GUIResources.getText("column", "Error") }, new String[][] { { status } }));
                    }
                }
            }
        }
    }
}
