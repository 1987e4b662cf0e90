/*
 * Shows a non-modal Swing dialog that tabulates per-interface traffic, error and discard figures
 * for devices selected on a map. The action enables itself from the current selection. When it
 * fires, it takes the first selected vertex's ID as the device ID and calls multipleRecordTable.
 * That method enumerates the device's interface IDs on a background thread and hands them to
 * helper, which batches them into comma-separated queries. Each Interface that comes back is
 * appended as a row of the dialog's table model, and results from the final batch pack and show
 * the dialog. The table model keeps rows in a DefaultListModel and keeps a column list pruned by
 * the router and status flags, and a renderer greys out rows whose interface asks to be dimmed.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.intermapper.AbstractInterfaceThresholdPane;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Interface;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.SelectedAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.Interfaces;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

/**
 * Map action that opens the interface statistics table for the selected device; its static helpers
 * are also callable directly with a device ID and interface IDs.
 */
public class InterfaceStatisticsAction extends SelectedAction {

    // static stuff

    private final static boolean debug = false;
    private final static String LOG = InterfaceStatisticsAction.class.getSimpleName();

    // constructors

    public InterfaceStatisticsAction(CIMDocPanel panel) { super("interface-statistics-action", panel); }

    /**
     * Lets subclasses register the same behaviour under a different action name.
     */
    protected InterfaceStatisticsAction(String name, CIMDocPanel panel) { super(name, panel); }

    @Override
    public final boolean supportsListView() { return true; }

    /**
     * Enables only when the caller passes true, a map is loaded, the selection type is 0 or 1, and
     * the first selected vertex has at least one incident edge and is either type 1 or a type-0
     * vertex that is not really a sub-map. When several vertices are selected, they must also
     * agree on type.
     */
    @Override
    public final void setEnabled(boolean b) {
        boolean isEnabled = false;
        if (b && map != null) {
            int selectionType = docPanel.getSelectionType();
            if (selectionType == 0 || selectionType == 1) {
                Iterator< Vertex2D > itr = docPanel.getSelectedVertices();
                if (itr.hasNext()) {
                    Vertex2D vertex1 = itr.next();
                    int firstType = vertex1.getType();
                    if (! itr.hasNext()) {
                        isEnabled = vertex1.getIncidentEdgesCount() >= 1 && (firstType == 1 || (firstType == 0 && ! vertex1.isReallySubMap()));
                    } else {
                        // all selected (non sub-map) vertices must share the first vertex's type
                        int type = firstType;
                        // Stops at the first non-sub-map vertex whose type differs; sub-map
                        // vertices keep the previous type and so never break the match. Example:
                        // selected types 0, 0, 1 leave type at 1, which is not 0, so the action
                        // stays disabled.
                        while (itr.hasNext() && type == firstType) {
                            Vertex2D vertex = itr.next();
                            if (! vertex.isReallySubMap()) type = vertex.getType();
                        }
                        // Later vertices are checked only for type; the edge count and sub-map
                        // test come from the first vertex alone.
                        if (type == firstType) {
                            isEnabled = vertex1.getIncidentEdgesCount() >= 1 && (firstType == 1 || (firstType == 0 && ! vertex1.isReallySubMap()));
                        }
                    }
                }
            }
        }
        super.setEnabled(isEnabled);
    }

    /**
     * Collects the IDs of the map's selected vertices on a new thread and passes them to
     * Interfaces.queryThresholds, so the calling thread is not held up by the network query.
     */
    private static final void interfaceThresholdQuery(final IMConnection connection, final Map map) {
        Runnable r1 = new Runnable() {
            private static final boolean wholeMap = false;
            @Override
            public final  void run() {
                List< Object > devices = new ArrayList< Object >();
                Iterator< Vertex2D > i = map.getSelectedVertices();
                while (i.hasNext()) { devices.add(i.next().getID()); }
                Interfaces.queryThresholds(connection, map, devices);
            }
        };
        new Thread(r1).start();
    }

    /**
     * Only the first selected vertex is used, and its ID string becomes the device ID. With no
     * selection nothing happens, and the router column is included only for selection type 1.
     */
    @Override
    public final void actionPerformed(ActionEvent evt) {
        int selectionType = docPanel.getSelectionType();
        Iterator< Vertex2D > i = docPanel.getSelectedVertices();
        if (i.hasNext()) {
            // windowForComponent gives the panel's ancestor window or null; multipleRecordTable
            // uses it as the owner only if it is a Frame.
            Window w = SwingUtilities.windowForComponent(docPanel);
            Vertex2D vertex = i.next();
            Object vertexId = vertex.getID();
            boolean includeRouter = (selectionType == 1);
            multipleRecordTable(w, docPanel, docPanel.getServer(), map, vertexId.toString(), includeRouter);
        }
    }

    protected static class InterfaceStatisticsDialog extends CGenericDialog {

        private static final String TITLE = GUIResources.getText("title", "Interface Statistics");
        /**
         * Non-modal, so the owner window stays usable while the dialog is open and rows are still
         * arriving.
         */
        protected static final boolean MODAL = false;

        //
        // Columns
        //

        private enum ColumnType {
            /**
             * Groups columns into identifying text, interface status and measured rates; the
             * model's isLabelColumn, isStatusColumn and isThresholdColumn test these groups.
             */
            LABEL_DATA,
            STATUS_DATA,
            THRESHOLD_DATA
        }

        /**
         * Declaration order is the display order; the model copies every constant and then removes
         * the router and status columns when they are not wanted.
         */
        private enum Column {

            INTERFACE_ROUTER( ROUTER_COLUMN_NAME, ColumnType.LABEL_DATA),
            INTERFACE_INDEX( GUIResources.getText("column", "Index"), ColumnType.LABEL_DATA),
            INTERFACE_NAME( GUIResources.getText("column", "Name"), ColumnType.LABEL_DATA),
            INTERFACE_STATUS( GUIResources.getText("column", "Status"), ColumnType.STATUS_DATA),
            INTERFACE_UTILIZATION( GUIResources.getText("column", "Total Utilization %"), ColumnType.THRESHOLD_DATA),
            INTERFACE_ERROR_RATE( GUIResources.getText("column", "Total Errors/min"), ColumnType.THRESHOLD_DATA),
            INTERFACE_DISCARDS_RATE( GUIResources.getText("column", "Total Discards/min"), ColumnType.THRESHOLD_DATA),
            INTERFACE_OUT_UTILIZATION( GUIResources.getText("column", "Tx Utilization %"), ColumnType.THRESHOLD_DATA),
            INTERFACE_OUT_ERROR_RATE( GUIResources.getText("column", "Tx Errors/min"), ColumnType.THRESHOLD_DATA),
            INTERFACE_OUT_DISCARDS_RATE( GUIResources.getText("column", "Tx Discards/min"), ColumnType.THRESHOLD_DATA),
            INTERFACE_IN_UTILIZATION( GUIResources.getText("column", "Rx Utilization %"), ColumnType.THRESHOLD_DATA),
            INTERFACE_IN_ERROR_RATE( GUIResources.getText("column", "Rx Errors/min"), ColumnType.THRESHOLD_DATA),
            INTERFACE_IN_DISCARDS_RATE( GUIResources.getText("column", "Rx Discards/min"), ColumnType.THRESHOLD_DATA);

            final String label;
            final ColumnType type;

            Column(String s, ColumnType t) { label = s; type = t; }

            /**
             * Returns the localized label, which getColumnName uses as the header text.
             */
            public String toString() { return label; }

            public ColumnType getColumnType() { return type; }
        }

        //
        // Model (store and columns)
        //

        protected class InterfaceStatisticsTableModel extends ListTableModel< Interface > {

            /**
             * The same DefaultListModel handed to the superclass, cast back from getModel so rows
             * can be inserted and replaced in place.
             */
            private final DefaultListModel< Interface > concreteStore;
            /**
             * Visible columns in enum order; a table column index is an index into this list, so
             * every per-column switch goes through getColumn.
             */
            private List< Column > columns = new ArrayList< Column >();

            /**
             * initModel passes false for includesStatus, so the default dialog has no status
             * column unless a subclass overrides initModel.
             */
            public InterfaceStatisticsTableModel(boolean includesRouter, boolean includesStatus) {
                super(new DefaultListModel< Interface >());
                concreteStore = (DefaultListModel< Interface >) getModel();
                for (Column column : Column.values()) columns.add(column);
                if (! includesRouter) columns.remove(Column.INTERFACE_ROUTER);
                if (! includesStatus) columns.remove(Column.INTERFACE_STATUS);
            }

            /**
             * rowIndex is a model index; an index outside the store makes DefaultListModel throw
             * ArrayIndexOutOfBoundsException.
             */
            public Interface getElementAt(int rowIndex) { return concreteStore.getElementAt(rowIndex); }

            private Column getColumn(int columnIndex) { return columns.get(columnIndex); }

            public final int getColumnCount() { return columns.size(); }

            public final String getColumnName(int column) { return getColumn(column).toString(); }

            public final int indexOf(Interface e) { return concreteStore.indexOf(e); }

            /**
             * A null row is treated as dimmed.
             */
            public final boolean shouldUIBeDimmed(int rowIndex) {
                Interface interphace = getElementAt(rowIndex);
                return (interphace != null ? interphace.shouldUIBeDimmed() : true);
            }

            /**
             * The router, index and name columns carry no alert and fall to ACTIVE; the other
             * columns ask the row's Interface for its matching alert status, so the row must not
             * be null.
             */
            public Interface.Status getAlertStatusAt(int rowIndex, int columnIndex) {
                Interface interphace = getElementAt(rowIndex);
                Interface.Status status;
                switch (getColumn(columnIndex)) {
                case INTERFACE_UTILIZATION: status = interphace.getUtilizationAlertStatus(); break;
                case INTERFACE_ERROR_RATE: status = interphace.getErrorsAlertStatus(); break;
                case INTERFACE_DISCARDS_RATE: status = interphace.getDiscardsAlertStatus(); break;
                case INTERFACE_OUT_UTILIZATION: status = interphace.getOutUtilizationAlertStatus(); break;
                case INTERFACE_OUT_ERROR_RATE: status = interphace.getOutErrorsAlertStatus(); break;
                case INTERFACE_OUT_DISCARDS_RATE: status = interphace.getOutDiscardsAlertStatus(); break;
                case INTERFACE_IN_UTILIZATION: status = interphace.getInUtilizationAlertStatus(); break;
                case INTERFACE_IN_ERROR_RATE: status = interphace.getInErrorsAlertStatus(); break;
                case INTERFACE_IN_DISCARDS_RATE: status = interphace.getInDiscardsAlertStatus(); break;
                case INTERFACE_STATUS: status = interphace.getStatus(); break;
                default: status = Interface.Status.ACTIVE;
                }
                return status;
            }

            public boolean isLabelColumn(int columnIndex) {
                Column col = getColumn(columnIndex);
                return ( col != null ? col.getColumnType().equals(ColumnType.LABEL_DATA) : true );
            }

            public boolean isStatusColumn(int columnIndex) {
                return ColumnType.STATUS_DATA.equals(getColumn(columnIndex).getColumnType());
            }

            public boolean isThresholdColumn(int columnIndex) {
                return ColumnType.THRESHOLD_DATA.equals(getColumn(columnIndex).getColumnType());
            }

            /**
             * Total, Tx and Rx variants of one measure share a threshold category; columns that
             * are not rates map to ALL.
             */
            public AbstractInterfaceThresholdPane.ThresholdType getThresholdType(int columnIndex) {
                AbstractInterfaceThresholdPane.ThresholdType rv;
                switch (getColumn(columnIndex)) {
                case INTERFACE_UTILIZATION:
                case INTERFACE_OUT_UTILIZATION:
                case INTERFACE_IN_UTILIZATION:
                    rv = AbstractInterfaceThresholdPane.ThresholdType.TRAFFIC;
                    break;
                case INTERFACE_ERROR_RATE:
                case INTERFACE_OUT_ERROR_RATE:
                case INTERFACE_IN_ERROR_RATE:
                    rv = AbstractInterfaceThresholdPane.ThresholdType.ERRORS;
                    break;
                case INTERFACE_DISCARDS_RATE:
                case INTERFACE_OUT_DISCARDS_RATE:
                case INTERFACE_IN_DISCARDS_RATE:
                    rv = AbstractInterfaceThresholdPane.ThresholdType.DISCARDS;
                    break;
                default:
                    rv = AbstractInterfaceThresholdPane.ThresholdType.ALL;
                    break;
                }
                return rv;
            }

            /**
             * Three cases. A negative index appends, which is what replaceElement relies on when
             * indexOf finds nothing. An index equal to the size also appends, while a larger one
             * makes DefaultListModel.add throw. Any other index replaces the existing row. Example
             * with three rows: -1 or 3 appends a fourth row, and 1 overwrites the second.
             * Synchronized so concurrent callback threads update the store one at a time.
             */
            public final synchronized void setValueAt(Interface value, int rowIndex) {
                if (rowIndex < 0) concreteStore.add(concreteStore.getSize(), value);
                else if (rowIndex >= concreteStore.getSize()) concreteStore.add(rowIndex, value);
                else concreteStore.setElementAt(value, rowIndex);
            }

            /**
             * The row sorter uses these classes, so index and error/discard counts sort as Integer
             * and utilizations as Double. Router, status and name columns report String.
             */
            public final Class< ? > getColumnClass(int columnIndex) {
                Class< ? > clazz;
                switch (getColumn(columnIndex)) {
                case INTERFACE_INDEX: clazz = Integer.class; break;
                case INTERFACE_ERROR_RATE:
                case INTERFACE_DISCARDS_RATE:
                case INTERFACE_OUT_ERROR_RATE:
                case INTERFACE_OUT_DISCARDS_RATE:
                case INTERFACE_IN_ERROR_RATE:
                case INTERFACE_IN_DISCARDS_RATE: clazz = Integer.class; break;
                case INTERFACE_UTILIZATION:
                case INTERFACE_OUT_UTILIZATION:
                case INTERFACE_IN_UTILIZATION: clazz = Double.class; break;
                default: clazz = String.class;
                }
                return clazz;
            }

            /**
             * The default case serves INTERFACE_NAME, the only Column constant without its own
             * case.
             */
            public final Object getValueAt(int rowIndex, int columnIndex) {
                Interface interphace = getElementAt(rowIndex);
                Object value;
                switch (getColumn(columnIndex)) {
                case INTERFACE_ROUTER: value = interphace.getRouter(); break;
                case INTERFACE_INDEX: value = interphace.getIndex(); break;
                case INTERFACE_STATUS: value = interphace.getStatus().toXML(); break;
                case INTERFACE_UTILIZATION: value = interphace.getUtilization(); break;
                case INTERFACE_ERROR_RATE: value = interphace.getErrorsPerMin(); break;
                case INTERFACE_DISCARDS_RATE: value = interphace.getDiscardsPerMin(); break;
                case INTERFACE_OUT_UTILIZATION: value = interphace.getOutUtilization(); break;
                case INTERFACE_OUT_ERROR_RATE: value = interphace.getOutErrorsPerMin(); break;
                case INTERFACE_OUT_DISCARDS_RATE: value = interphace.getOutDiscardsPerMin(); break;
                case INTERFACE_IN_UTILIZATION: value = interphace.getInUtilization(); break;
                case INTERFACE_IN_ERROR_RATE: value = interphace.getInErrorsPerMin(); break;
                case INTERFACE_IN_DISCARDS_RATE: value = interphace.getInDiscardsPerMin(); break;
                default: value = interphace.getName();
                }
                return value;
            }

        }

        //
        // Table View
        //

        public static class InterfaceStatisticsTable extends GenericTableList {
            private final StatisticsRenderer cellRenderer;

            InterfaceStatisticsTable(InterfaceStatisticsTableModel m) {
                super(m);
                cellRenderer = new StatisticsRenderer(m);
                // Sorting makes view rows differ from model rows, which is why the renderer
                // converts the row index before looking up the interface.
                setRowSorter(new TableRowSorter< InterfaceStatisticsTableModel >(m));
                // Five pixels between columns and none between rows.
                setIntercellSpacing(new Dimension(5, 0));
            }

            private class StatisticsRenderer extends DefaultTableCellRenderer {

                private final InterfaceStatisticsTableModel m;

                StatisticsRenderer(InterfaceStatisticsTableModel im) { m = im; }

                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    // DefaultTableCellRenderer returns itself, so this same JLabel is reused for
                    // every cell. The super call resets its foreground each time, so the dimmed
                    // colour does not carry over to the next row.
                    JLabel rv = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    if (m.shouldUIBeDimmed(table.convertRowIndexToModel(row))) rv.setForeground(Interface.IGNORED_INTERFACE_COLOR);
                    // getBorder is the border the super call just installed on this label, so the
                    // 1/4 pixel padding wraps it fresh on each call instead of nesting.
                    rv.setBorder(new CompoundBorder(new EmptyBorder(new Insets(1, 4, 1, 4)), getBorder()));
                    return rv;
                }

            }
        }

        /**
         * Header text for the optional router column, read by Column.INTERFACE_ROUTER.
         */
        protected static final String ROUTER_COLUMN_NAME = GUIResources.getText("column", "Router");

        public InterfaceStatisticsDialog(Frame f, boolean includeRouter, Dimension preferredSize) {
            this(f, includeRouter, preferredSize, TITLE);
        }

        /**
         * initModel and initTable are overridable and run inside this constructor, so an override
         * sees its own subclass fields still uninitialized. A null preferred size gives a fixed,
         * non-resizable 600 by 150 window.
         */
        public InterfaceStatisticsDialog(Frame f, boolean includeRouter, Dimension preferredSize, String title) {
            super(f, title, MODAL);
            model = initModel(includeRouter);
            table = initTable(model);
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            JScrollPane scrollPane = new GenericScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            add(scrollPane);
            if (preferredSize != null) {
                setResizable(true);
                setPreferredSize(preferredSize);
            } else {
                setResizable(false);
                setPreferredSize(new Dimension(600, 150));	// catch all
            }
        }

        /**
         * Set once in the constructor from initTable and initModel; every row update goes through
         * model.
         */
        protected final InterfaceStatisticsTable table;
        protected final InterfaceStatisticsTableModel model;

        // override to change component...
        protected InterfaceStatisticsTable initTable(InterfaceStatisticsTableModel model) { return new InterfaceStatisticsTable(model); }

        // override to change model...
        protected InterfaceStatisticsTableModel initModel(boolean includeRouter) { return new InterfaceStatisticsTableModel(includeRouter, false); }

        /**
         * No router column and the fixed 600 by 150 size; singleRecordTable uses this form.
         */
        public InterfaceStatisticsDialog(Frame f) { this(f, false, null); }

        /**
         * k follows the model's setValueAt rules: negative or equal to the row count appends, and
         * an existing index replaces.
         */
        public final void setElementAt(int k, Interface interphace) { model.setValueAt(interphace, k); }

        /**
         * Passing the current row count makes setValueAt append, so rows appear in arrival order.
         */
        public final void setElement(Interface interphace) {
            int rowIndex = model.getRowCount();
            model.setValueAt(interphace, rowIndex);
        }

        public final int getRowCount() { return model.getRowCount(); }

        // add or replace existing...
        public final void replaceElement(Interface interphace) {
            // indexOf compares with equals; an unknown interface yields -1, which setValueAt turns
            // into an append.
            int rowIndex = model.indexOf(interphace);
            model.setValueAt(interphace, rowIndex);
        }

    }

    /**
     * Runs every query on one new thread. IDs are joined with commas, starting from one ID and
     * adding more while the argument is under 224 characters, so a batch can end past that limit.
     * Example: ten-character IDs give 10 + 11k characters after k additions; at k = 19 the length
     * is 219, so one more is added, giving 21 IDs in 230 characters. An empty collection issues no
     * query and the dialog is never shown.
     */
    private static void helper(final JComponent component,
            final IMConnection connection,
            final Map map,
            final String deviceId,
            final InterfaceStatisticsDialog dialog,
            final Collection< String > interfaces,
            final boolean includeRouter) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Iterator< String > i = interfaces.iterator();
                while (i.hasNext()) {
                    String link = i.next();
                    // batch interface ids into one comma separated argument
                    StringBuilder argument = new StringBuilder(link);
                    while (i.hasNext() && argument.length() < 224) {
                        argument.append(",").append(i.next());
                    }
                    // Fixed before the query so the callback knows whether its interface came from
                    // the final batch. Every interface returned for that batch re-packs, positions
                    // and shows the dialog.
                    boolean last = ! i.hasNext();
                    Interfaces.query(connection, map, deviceId, argument.toString(), new Consumer< Interface >() {
                        public void accept(Interface interphace) {
                            dialog.setElement(interphace);
                            if (last) {
                                dialog.pack();
                                if (component != null) dialog.setLocationRelativeTo(component);
                                dialog.setVisible(true);
                            }
                        }
                    });
                }
            }
        });
        t.start();
    }

    //
    // Selected Interfaces
    //

    public static final void selectedRecordTable(Window w, final JComponent component, final IMConnection connection, final Map map, final String deviceId, final boolean includeRouter, final Collection< String > interfaces) {
        // Resizable 600 by 450 dialog for a caller-chosen set of interface IDs. It has no owner
        // when the window is null or not a Frame.
        final InterfaceStatisticsDialog dialog = new InterfaceStatisticsDialog((w instanceof Frame ? (Frame) w : (Frame) null), includeRouter, new Dimension(600, 450));
        helper(component, connection, map, deviceId, dialog, interfaces, includeRouter);
    }

    //
    // All Interfaces on a Device
    //

    public static final void multipleRecordTable(Window w, final JComponent component, final IMConnection connection, final Map map, final String deviceId, final boolean includeRouter) {
        // Enumeration runs on its own thread, and each enumeration callback then starts helper's
        // query thread with the IDs it received.
        final InterfaceStatisticsDialog dialog = new InterfaceStatisticsDialog((w instanceof Frame ? (Frame) w : (Frame) null), includeRouter, new Dimension(600, 450));
        Runnable r = new Runnable() {
            public void run() {
                Interfaces.enumerate(connection, map, deviceId, new Consumer< Collection< String > >() {
                    public void accept(Collection< String > interfaces) {
                        helper(component, connection, map, deviceId, dialog, interfaces, includeRouter);
                    }
                });
            }
        };
        new Thread(r).start();
    }

    /**
     * Same as the full form without the router column.
     */
    public static final void multipleRecordTable(Window w, final JComponent component, final IMConnection connection, final Map map, final String deviceId) {
        multipleRecordTable(w, component, connection, map, deviceId, false);
    }

    /**
     * Queries one interface on a new thread into the fixed-size default dialog. Index 0 on the
     * empty model appends the row, and the dialog is shown even when the query returns null,
     * leaving the table empty.
     */
    private static final void singleRecordTable(Window w, final JComponent component, final IMConnection connection, final Map map, final String deviceId, final String linkId) {
        final InterfaceStatisticsDialog dialog = new InterfaceStatisticsDialog(w instanceof Frame ? (Frame) w : (Frame) null);
        Runnable r = new Runnable() {
            public void run() {
                Interfaces.query(connection, map, deviceId, linkId, new Consumer< Interface >() {
                    public void accept(Interface interphace) {
                        if (interphace != null) {
                            int i = 0;
                            dialog.setElementAt(i, interphace);
                        }
                        dialog.pack();
                        if (component != null) dialog.setLocationRelativeTo(component);
                        dialog.setVisible(true);
                    }
                });
            }
        };
        new Thread(r).start();
    }

    /**
     * Derives the owner window from the map component and the connection from map.getServer().
     */
    public static final void singleRecordTable(final Map map, final JComponent component, final String deviceId, final String linkId) {
        singleRecordTable(SwingUtilities.windowForComponent(map), component, map.getServer(), map, deviceId, linkId);
    }

    /**
     * Takes the window from the panel, the connection from the panel's server and the map from the
     * panel, and positions the dialog relative to the panel.
     */
    public static final void singleRecordTable(final CIMDocPanel panel, final String deviceId, final String linkId) {
        singleRecordTable(SwingUtilities.windowForComponent(panel), panel, panel.getServer(), panel.getMap(), deviceId, linkId);
    }

}
