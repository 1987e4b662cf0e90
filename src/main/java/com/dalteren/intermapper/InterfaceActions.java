/*
 * Swing actions for a table whose rows are network Interface objects, each enabling itself from
 * the current selection and acting on the selected model rows: showing status popups,
 * acknowledging or unacknowledging on the server, opening flow windows, removing, showing or
 * hiding links, and opening statistics, threshold, notifier and chart views. SelectionAction
 * builds on TableSelectionAction, and TableSelectionEditAction builds on EditAction and registers
 * itself on the table's selection model. Both merge a burst of selection events into one deferred
 * enablement check on the Swing event thread. When an action fires, both convert the selected view
 * rows to model rows before calling the subclass's doAction. The static helpers at the end attach
 * property listeners to edges and devices in a Map, so later mark, halo and status changes are
 * reported back to an Interface.LinkUpdateListener.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.JTableList;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.action.TableSelectionAction;
import com.dalteren.intermapper.action.EditAction;
import com.dalteren.intermapper.action.FlowWindowAction;
import com.dalteren.intermapper.chart.ChartMenuPopulator;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.action.Edge2DAcknowledgeAction;
import com.dalteren.intermapper.graph.graph2d.action.Edge2DPopupAction;
import com.dalteren.intermapper.graph.graph2d.action.Edge2DUnacknowledgeAction;
import com.dalteren.intermapper.graph.graph2d.action.InterfaceStatisticsAction;
import com.dalteren.intermapper.graph.graph2d.drawable.Mark;
import com.dalteren.intermapper.graph.graph2d.drawable.MarkIcon;
import com.dalteren.intermapper.graph.graph2d.edit.Edge2DRemoveEdit;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * The class is never instantiated. It only groups the nested action classes and the two static
 * listener helpers.
 */
@SuppressWarnings("serial")
public class InterfaceActions {
    /**
     * The private constructor prevents instances, so every member is reached through the nested
     * types or the static methods.
     */
    private InterfaceActions() {}

    /**
     * As the selection in a table changes, enable or disable an action based on the cells.
     */
    private static abstract class SelectionAction extends TableSelectionAction implements Runnable {
        /**
         * The column that enableAction reads when the table model is not a ListTableModel.
         * Subclasses can override getColumn to ignore it, as the threshold and statistics actions
         * do by returning 0.
         */
        final int statusCol;
        /**
         * Can be null. The shown isEnabled overrides and isServerMinimumVersion check it for null
         * before using it.
         */
        final CIMDocPanel docPanel;

        protected SelectionAction(String name, JTable list, CIMDocPanel docPanel, int statusCol) {
            super(name, list);

            // Enablement is computed here before docPanel and statusCol are assigned, so at this
            // point docPanel reads as null and statusCol as 0. Overrides that require a non-null
            // docPanel report disabled until the next selection or model event runs enableAction
            // again.
            enableAction();

            this.docPanel = docPanel;
            this.statusCol = statusCol;
        }

        /**
         * An empty selection does nothing. Otherwise the view rows are converted to model rows, so
         * doAction can index the model directly even when the table is sorted.
         */
        public final void actionPerformed(ActionEvent evt) {
            if (table.getSelectedRowCount() > 0) {
                doAction(convertRowIndicesToModel(table.getSelectedRows(), table));
            }
        }

        //= Let the list's selection change, then check for enablement

        private volatile boolean needRunEnabled = false;

        /**
         * The first event of a burst sets the flag and posts this Runnable once. Further events
         * while the flag is set post nothing. A drag across ten rows therefore triggers one
         * enablement pass after the selection settles, not ten.
         */
        public final void valueChanged(ListSelectionEvent e) {
            boolean wasNeeded = needRunEnabled;
            needRunEnabled = true;
            if (false == wasNeeded) {
                SwingUtilities.invokeLater(this);
            }
        }

        /**
         * The flag is cleared before recomputing, so a selection change that arrives during
         * enableAction schedules a fresh pass instead of being lost.
         */
        public final void run() {
            needRunEnabled = false;
            enableAction();
        }

        //= Support enablement by value in the status column

        /** @return a column index from which to take the value by which we decide enablement. */
        protected int getColumn() {
            return statusCol;
        }

        /**
         * Do something to the specified items. Rows are in the model's row indices.
         * To get rows in view instead, use {@link #table}.{@link JTable#convertRowIndexToView(int)}
         */
        protected abstract void doAction(int[] rows);

        /**
         * Determine enablement for a non-null value of a selected row.
         * The action is enabled if this returns true for any selected row.
         */
        protected abstract boolean isEnabled(Object value);

        /**
         * Update the enablement of this menu item from table selection and status.
         * Call this whenever you suspect we can become enabled or disabled.
         * @see #isEnabled(Object)
         */
        protected final void enableAction() {
            // Starts as disabled, so an empty selection, or a selection where every value is null,
            // leaves the action disabled.
            boolean isEnabled = false;
            if (table.getSelectedRowCount() > 0) {
                int[] viewRows = table.getSelectedRows();
                TableModel model = table.getModel();
                // With a ListTableModel, the whole row object is handed to isEnabled and getColumn
                // is not consulted. With any other model, the cell at the view row and column
                // getColumn() is used.
                ListTableModel<?> listModel = (model instanceof ListTableModel) ? (ListTableModel<?>)model : null;
                // This index is used directly as a view column with no model-to-view conversion,
                // unlike TableSelectionEditAction.shouldEnable.
                int viewColumn = getColumn();
                for (int viewRow : viewRows) {
                    // The row object must be fetched by model row, while getValueAt below takes
                    // the view row, so both indices are kept.
                    int modelRow = table.convertRowIndexToModel(viewRow);
                    Object rowValue = (listModel != null)
                        ? listModel.getRowObject(modelRow)
                        : table.getValueAt(viewRow, viewColumn);
                    // Null values are skipped, and the loop stops at the first row that enables.
                    // For example, with selected values null, a value isEnabled rejects, and a
                    // value it accepts, the action ends up enabled on the third row.
                    if (rowValue != null) {
                        isEnabled = isEnabled(rowValue);
                        if (isEnabled) {
                            break;
                        }
                    }
                }
            }
            setEnabled(isEnabled);
        }

        /** Convert all elements in <code>viewRows</code> from the view to model coordinates. */
        protected static int[] convertRowIndicesToModel(int[] viewRows, JTable table) {
            // The output has the same length and order as the input. With a sorted table, view row
            // 0 might map to model row 5, so doAction always receives model indices.
            int[] modelRows = new int[viewRows.length];
            for (int i = 0; i < modelRows.length; i++) {
                modelRows[i] = table.convertRowIndexToModel(viewRows[i]);
            }
            return modelRows;
        }

        /**
         * @return whether version of server &gt;= <code>minimumVersion</code>.
         * Returns false if server is not connected.
         */
        protected final boolean isServerMinimumVersion(String minimumVersion) {
            // Answers false when docPanel is null, when it has no server connection, or when that
            // connection is not connected. The version comparison is only asked of a live
            // connection.
            boolean result = false;
            IMConnection conn = (docPanel == null) ? null : docPanel.getServer();
            if (conn != null) {
                if (conn.isConnected()) {
                    result = conn.isServerVersionNewerOrEqualTo(minimumVersion);
                }
            }
            return result;
        }
    }

    /**
     * As the selection in a table changes, enable or disable an edit action.
     */
    private static abstract class TableSelectionEditAction extends EditAction implements ListSelectionListener, Runnable {
    	/**
    	 * The table whose selection drives enablement and whose selected rows doAction receives.
    	 */
    	protected final JTable list;
    	protected final int statusCol;
    	
        TableSelectionEditAction(String name, JTable table, CIMDocPanel panel, int statusCol) {
        	super(name, panel);
        	
        	// Both fields are assigned before the listener is registered and before enableAction
        	// runs, so shouldEnable sees the real table and column from the first check.
        	list= table;
        	this.statusCol= statusCol;
        	
            // Registers on the table's own selection model. The listener stays there as long as
            // the selection model keeps it, since nothing here removes it.
            list.getSelectionModel().addListSelectionListener(this);
            enableAction();
        }
        
        /** @see {@link #shouldEnable()} for other enablement determination. */
        public void setEnabled(boolean b) {
        	// Every enable request, whatever its source, is ANDed with shouldEnable. A caller can
        	// therefore disable freely but can enable only when the selection allows it.
        	// Subclasses that return true from shouldEnable pass the flag through unchanged.
        	super.setEnabled( b && shouldEnable() );
        }

        public void actionPerformed(ActionEvent evt) {
            // Same behavior as SelectionAction.actionPerformed. It reuses that class's static
            // converter, so doAction gets model rows.
            if (list.getSelectedRowCount() > 0) {
                doAction(SelectionAction.convertRowIndicesToModel(list.getSelectedRows(), list));
            }
        }

        //= Let the list's selection change, then check for enablement

        private volatile boolean needRunEnabled = false;

        /**
         * Same coalescing as SelectionAction: one deferred run per burst of selection events,
         * guarded by needRunEnabled.
         */
        public final void valueChanged(ListSelectionEvent e) {
            boolean wasNeeded = needRunEnabled;
            needRunEnabled = true;
            if (false == wasNeeded) {
                SwingUtilities.invokeLater(this);
            }
        }

        /**
         * Clearing the flag first lets a change that arrives during the pass schedule another one.
         */
        public final void run() {
            needRunEnabled = false;
            enableAction();
        }

        //= Support enablement by value in the status column

        /** @return a column index from which to take the value by which we decide enablement. */
        protected int getColumn() {
            return statusCol;
        }

        /**
         * Do something to the items in <code>rows</code>.
         * These rows are indices in the model <code>list.getModel()</code>, *not* an index within the view.
         * See {@link JTable#convertRowIndexToModel(int)}.
         */
        protected abstract void doAction(int[] rows);

        /**
         * Update the enablement of this action from table selection and status. Call whenever you suspect we can become enabled or disabled.
         * @see {@link #isEnabled(Object)}
         */
        protected final void enableAction() {
            // shouldEnable is evaluated here and again inside setEnabled, so overrides should be
            // cheap and free of side effects.
            setEnabled( shouldEnable() );
        }

        protected boolean shouldEnable() {
        	// list is null until the constructor assigns it, so any call made before that answers
        	// false instead of reading the table.
        	boolean enable= (list != null && list.getSelectedRowCount() > 0);

        	if (enable) {
                int[] rows = list.getSelectedRows();
                enable= false;
                // The status column is given in model terms and converted to the view, so the
                // check still reads the right cell after the user reorders columns.
                int column = list.convertColumnIndexToView(getColumn());
                // Stops at the first selected row whose non-null value enables. Null cells are
                // skipped, so a selection of only null cells stays disabled.
                for (int i = 0; !enable && i < rows.length; i++) {
                    Object rowValue = list.getValueAt(rows[i], column);
                    if (rowValue != null) {
                        enable = isEnabled(rowValue);
                    }
                }
            }
            return enable;
        }

        /** @return whether the given cell value of a selected row means we're enabled. */
        protected boolean isEnabled(Object value) {
        	// Default rule: any non-null cell value of a selected row enables the action.
        	return true;
        }
    }
    
    /**
     * Set link speed.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public static class LinkSpeedSetAction extends TableSelectionEditAction {
    	
        // Enablement comes from EditAction alone because shouldEnable is overridden to true.
        // statusCol is stored but does not gate anything.
        public LinkSpeedSetAction(JTableList table, CIMDocPanel panel, int statusCol) {
        	super("set-link-speed", table, panel, statusCol);
        	
        }

        protected int getColumn() {
            return statusCol;
        }
        
        // Collects interface IDs only while the map exists, is enabled and is in editing mode.
        // Outside editing, the list stays empty and the user gets error feedback instead.
        protected void doAction(int[] rows) {
        	List<Object> IDs = new ArrayList<Object>(rows.length);
        	
        	Map m = getMap();            
            if ((m != null) && m.isEnabled() && m.isEditing()) {
                ListTableModel model = (ListTableModel)list.getModel();
                for (int row : rows) {
                    // The bounds check skips model rows that no longer exist, for example when the
                    // model shrank between selection and invocation.
                    if (row >= 0 && row < model.getRowCount()) {
                        // Uses the one-argument ListTableModel accessor and casts the row object
                        // to Interface, so the model must hold Interface rows.
                        Interface link = (Interface)model.getValueAt(row);
                        IDs.add(link.getID());
                    }
                }   
            }
            
            // With at least one ID, the work goes to the graph-level LinkSpeedSetAction, with this
            // table as the component and the panel's map. The trailing argument is passed as null.
            if( IDs.size()>0 ){
            	com.dalteren.intermapper.graph.graph2d.action.LinkSpeedSetAction.setLinkSpeed( list, docPanel.getMap(), IDs, null );
            }
            else{
            	CDebug.provideErrorFeedback(list);	//TODO show a warning instead
            }
        }

        /** @see {@link EditAction} */
        protected boolean shouldEnable() {
        	// Always true, so setEnabled passes EditAction's requested state through untouched.
        	// Selection is only checked in actionPerformed, where an empty selection does nothing.
        	return true;
        }
    }

    /**
     * Show the status dialog for one or more of this device's interfaces,
     * positioned just below each interface's row.
     */
    public static class InterfacePopupAction extends SelectionAction {
        /**
         * Opens one status dialog per selected row. Enablement depends only on the document panel,
         * not on row contents.
         */
        public InterfacePopupAction(GenericTableList interfaceTable, CIMDocPanel docPanel, int statusCol) {
            super("show-popup-edge", interfaceTable, docPanel, statusCol);
        }

        protected void doAction(int[] rowsInModel) {
            // The cast assumes a ListTableModel of Interface rows. Row objects are fetched by
            // model index.
            ListTableModel<Interface> model = (ListTableModel<Interface>)table.getModel();
            for (int rowIndex : rowsInModel) {
            	Object rowObj= model.getRowObject(rowIndex);
            	// Null row objects and rows that are not Interface are skipped silently.
            	if( rowObj != null && rowObj instanceof Interface ){
            		Interface link = (Interface)rowObj;
                    if (isEnabled(link)) {

                        // Get location in screen coordinates, below the row
                        int rowIndexInView = table.convertRowIndexToView(rowIndex);
                        // The dialog position is taken from the first column's cell rectangle in
                        // view coordinates, so the model row is converted back to its view row
                        // first.
                        Rectangle cellRect = table.getCellRect(rowIndexInView, 0, false);
                        Point pt = cellRect.getLocation();
                        Point p = table.getLocationOnScreen();
                        // Moves the cell's table-relative corner to screen space, then 2 px right
                        // and 4 px plus the row height down. For example, a cell at (0,40) with
                        // height 18 in a table at screen (100,200) yields (102,262), just under
                        // the row.
                        pt.translate(p.x + 2, p.y + 4 + cellRect.height);
                        Edge2DPopupAction.showStatusDialogForLink(docPanel.getMap(), link, pt);
                    }
            	}
            }
        }

        protected boolean isEnabled(Object value) {
            // The value is ignored. Any non-null selected value enables the action while the panel
            // exists and is enabled.
            return (docPanel != null) && docPanel.isEnabled();
        }
    }

    /**
     * Acknowledge the selected interfaces on the server.
     */
    public static final class InterfaceAcknowledgeAction extends SelectionAction implements TableModelListener {
        /**
         * Passed unchanged to the server acknowledgement call so it can report status updates for
         * the acknowledged links.
         */
        final Interface.LinkUpdateListener updateListener;
        InterfaceAcknowledgeAction(JTableList table, CIMDocPanel docPanel, int statusCol,
                Interface.LinkUpdateListener updateListener) {
            super("acknowledge-edge", table, docPanel, statusCol);
            this.updateListener = updateListener;
            // Registers on the model the table holds now, so row changes re-run enablement. A
            // model installed later on the table is not tracked.
            table.getModel().addTableModelListener(this);
        }

        /**
         * Gathers qualifying Interface rows only while the map exists and is enabled. Out-of-range
         * rows and rows that are not Interface are skipped.
         */
        protected void doAction(int[] rowsInModel) {
            List<Interface> interfaces = new LinkedList<Interface>();
            Map map = docPanel.getMap();
            if ((map != null) && map.isEnabled()) {
                ListTableModel model = (ListTableModel)table.getModel();
                for (int rowIndex : rowsInModel) {
                    if (rowIndex >= 0 && rowIndex < model.getRowCount()) {
                        Object rowObj = model.getRowObject(rowIndex);
                        if (rowObj instanceof Interface) {
                            Interface link = (Interface) rowObj;
                            // Taken together, the two branches add a link when it is visible and
                            // the panel is enabled, or when it is under maintenance whatever its
                            // visibility.
                            if (isEnabled(link) && link.getStatus() == Interface.Status.ADMIN_DOWN) {
                                interfaces.add(link);
                            }
                            else if (link.isMaintenanced() || isEnabled(link)) {
                            	interfaces.add( link );
                            }
                        }
                    }
                }
            }

            // The server is contacted only when the map exists and at least one link qualified.
            // Otherwise the two facts are printed to standard error for diagnosis.
            if( (map != null) && !interfaces.isEmpty() ) {
                Edge2DAcknowledgeAction.acknowledgeByInterfaces(table, map.getID(), docPanel.getServer(), interfaces, updateListener);
            } else {
            	System.err.println("map = " + map);
            	System.err.println("interfaces.isEmpty() = " + interfaces.isEmpty());
            }
        }

        /**
         * A value that is not an Interface counts as visible but is logged. Enablement then
         * depends only on the panel.
         */
        protected boolean isEnabled(Object value) {
            boolean linkVisible = true;
            if( value instanceof Interface ){
            	linkVisible= ((Interface)value).isVisible();
            }
            else // hmm, why would we get _this_?
            	System.err.println( "Value for putative interface \"" + value + "\" is not visible");
            
            return linkVisible && (docPanel != null) && docPanel.isEnabled();
        }

        /**
         * Every model event posts its own deferred pass, outside the needRunEnabled coalescing, so
         * the recheck runs after the event's other listeners have updated.
         */
        public void tableChanged(TableModelEvent e) {
            SwingUtilities.invokeLater(this);
        }
    }
    
    /**
     * If the corresponding entries in the table were already acknowledged,
     * tell the server to stop showing these entries as having an ack.
     */
    public static class InterfaceUnacknowledgeAction extends SelectionAction implements TableModelListener {
        /**
         * Handed to the server unacknowledge call so it can report status changes for the affected
         * links.
         */
        final Interface.LinkUpdateListener updateListener;
        InterfaceUnacknowledgeAction(JTableList table, CIMDocPanel docPanel, int statusCol,
                Interface.LinkUpdateListener updateListener) {
            super("unacknowledge-edge", table, docPanel, statusCol);
            this.updateListener = updateListener;
            // Listens to the model present now, so model changes re-run enablement through
            // tableChanged below.
            table.getModel().addTableModelListener(this);
        }

        /**
         * Builds a list of keys for the server. The edge ID is preferred, and the interface ID is
         * the fallback. A link with neither is logged and left out.
         */
        protected void doAction(int[] rowsInModel) {
            List<Object> interfaceIDs = new ArrayList<Object>(rowsInModel.length);
            Map map = docPanel.getMap();
            if ((map != null) && map.isEnabled()) {
                ListTableModel model = (ListTableModel)table.getModel();
                for (int rowIndex : rowsInModel) {
                    if (rowIndex >= 0 && rowIndex < model.getRowCount()) {
                        Object rowObj = model.getRowObject(rowIndex);
                        if (rowObj instanceof Interface) {
                            Interface link = (Interface) rowObj;
                            if (isEnabled(link)) {
                                String edgeId = link.getEdgeID();
                                if( edgeId != null ){
                                	interfaceIDs.add(edgeId);
                                }
                                else{
									Object object = link.getID();
									if (object != null) {
										interfaceIDs.add(object);
									} else {
										System.err.println("No key for interface: " + this);
									}
                                }
                            }
                        }
                    }
                }
            }

            // The server is only called with a non-empty key list. If nothing qualified, nothing
            // happens and nothing is reported to the user.
            if( (map != null) && !interfaceIDs.isEmpty() ) {
                Edge2DUnacknowledgeAction.unacknowledge(table, map.getID(), docPanel.getServer(), interfaceIDs, updateListener);
            }
        }

        /**
         * An Interface enables only when it is visible and its status counts as acknowledged.
         * Other values pass this test. All cases also require an enabled panel. The method is
         * final, so subclasses cannot loosen the rule.
         */
        protected final boolean isEnabled(Object value) {
        	boolean e= true;
        	if( value instanceof Interface ){
        		Interface interphace= (Interface)value;
        		e = interphace.isVisible() && interphace.getStatus().isAckStatus();
        	}
            return e && (docPanel != null) && docPanel.isEnabled();
        }

        //= Listen for table model changes and update our selection enablement
        
        /**
         * Re-check enablement from the table selection,
         * right away when on the event dispatch thread, later otherwise.
         */
        public final void tableChanged(TableModelEvent e) {
            // Calls run directly instead of going through valueChanged, so each model event
            // triggers its own recompute without the needRunEnabled coalescing.
            if( SwingUtilities.isEventDispatchThread() )
            	run();
            else
            	SwingUtilities.invokeLater(this);
        }
    }

    /**
     * Open a flow window for each selected interface.
     * It just gets selection off the table in {@link #doAction(int[])}.
     */
    public static class InterfaceFlowWindowAction extends SelectionAction {
        /**
         * The single device whose ID is sent, as a one-element list, with every flow window this
         * action opens.
         */
        final Object deviceID;
        
        public InterfaceFlowWindowAction(JTableList table, CIMDocPanel docPanel, int statusCol, Object deviceID) {
            super("net-flows-action", table, docPanel, statusCol);
            this.deviceID = deviceID;
        }
        
        /**
         * Requires an enabled panel and an enabled map. Then it opens one flow window per valid
         * selected row, keyed by that row's interface ID, the map ID and the server, and parented
         * on the map's window.
         */
        protected void doAction(int[] rowsInModel) {
            if( (docPanel != null) && docPanel.isEnabled() ) {
            	Map map= docPanel.getMap();
                if( (map != null) && map.isEnabled() ){
                    ListTableModel model= (ListTableModel)table.getModel();
                    
                    for (int row : rowsInModel) {
                        int rowIndex = row;
                        if (rowIndex >= 0 && rowIndex < model.getRowCount()) {
                            // The cast assumes Interface rows. A null row object is skipped.
                            Interface link = (Interface)model.getValueAt(rowIndex);
                            if (link != null) {
                                FlowWindowAction.openFlowWindow(Collections.singletonList(deviceID), null, link.getID(),
                                        map.getID(), docPanel.getServer(), map.getWindowAncestor());
                            }
                        }
                    }
                }
            }
        }

        /** @see {@link SelectionAction} */
        protected boolean isEnabled(Object value) {
            // The value is ignored. The action is enabled whenever the panel and its map both
            // exist and are enabled.
            boolean isEnabled = false;
            if( (docPanel != null) && docPanel.isEnabled() ){
                Map map = docPanel.getMap();
                if( (map != null) && map.isEnabled() ){
                	isEnabled = true;
                }
            }
            return isEnabled;
        }
    }
    
    /**
     * Remove the selected edge(s) from this map.
     * We ask the user for a confirmation first.
     * Only works while the map is being edited.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public static class InterfaceRemoveAction extends TableSelectionEditAction {
		// The selection still gates invocation through actionPerformed, but enablement itself
		// comes only from EditAction because shouldEnable is true.
		InterfaceRemoveAction(JTableList table, CIMDocPanel panel, int statusCol) {
        	super("remove-edge", table, panel, statusCol);
        }
    	
        protected void doAction(int[] rows) {
        	List<Interface> interfaces = new LinkedList<Interface>();
        	
            Map mMap= getMap();            
            // Rows are only collected while the map is enabled and being edited. Outside editing,
            // the empty list leads to error feedback rather than a dialog.
            if ((mMap != null) && mMap.isEnabled() && mMap.isEditing()) {
                ListTableModel model = (ListTableModel)list.getModel();
                for (int row : rows) {
                    if (row >= 0 && row < model.getRowCount()) {
                        Interface link = (Interface)model.getValueAt(row);
                        interfaces.add(link);
                    }
                }   
            }
            
            if( !interfaces.isEmpty() ){
            	if( (mMap != null) && mMap.isEnabled() ){
                    // Passing true selects the Delete button label and the cannot-be-undone
                    // warning. Nothing is removed unless the user picks that button.
                    if( confirmRemoval( interfaces,  docPanel, true ) ){
                        for( Interface removedLink : interfaces ){
                        	// Each link is hidden locally before its removal edit is posted to the
                        	// map. The edit is keyed by the edge ID when the link has one, and by
                        	// the interface ID otherwise.
                        	removedLink.setVisible(false);
                        	Object edgeId = removedLink.getEdgeID();
                        	if( edgeId != null ){
                        		mMap.postEdit( new Edge2DRemoveEdit( mMap, edgeId ) );
                        	}
                        	else{
                        		mMap.postEdit( new Edge2DRemoveEdit( mMap, removedLink.getID() ) );
                        	}
                        }
                    }
            	}
            }
            else{
            	CDebug.provideErrorFeedback(list);
            }
        }

		/** @see {@link EditAction} */
		public boolean supportsListView() {
        	return true;
        }

		/** @see {@link EditAction} */
        protected boolean shouldEnable() {
        	// Always true, so EditAction's requested state passes through unchanged and the
        	// selection is not consulted for enablement.
        	return true;
        }
    	
        /**
         * Ask the user to confirm the removal.
         * @param isDeleting Whether we're "Remove" or "Delete" compared to "Cut".
         * @return whether to do the removal.
         */
        private static boolean confirmRemoval(List<Interface> interfaces, Component comp, boolean isDeleting) {
        	// The button labels come from GUIResources, so their displayed text depends on the
        	// resource bundle.
        	String remove= isDeleting ?
        			GUIResources.getText("button", "Delete") :
        			GUIResources.getText("button", "Cut");
        	String cancel= GUIResources.getText("button", "Cancel");
        	
            // The default order is Cancel then the removal button. removeAction records where the
            // removal button ends up.
            Object[] choices = { cancel, remove };
            
            int removeAction;
            // On a Mac the array is reversed in place. With two choices, halfLen is 1, so indices
            // 0 and 1 swap to give {remove, cancel}, and the removal index becomes 0. Elsewhere it
            // stays at the last index, 1.
            if( CUtils.isMac ){
                int halfLen = choices.length/2;
                for( int i= 0, j= choices.length-1 ; i < halfLen ; ++i, --j ){
                    Object temp= choices[ i ];
                    choices[ i ]= choices[ j ];
                    choices[ j ]= temp;
                }
                removeAction= 0;
            }
            else{
                removeAction= choices.length - 1;
            }
            
            String reason;
        	if( isDeleting )
        		reason= GUIResources.getText("errors", "This action cannot be undone.");
        	else
        		reason= GUIResources.getText("errors", "This action can be undone with 'Paste'.");

            // The question is singular or plural depending on how many interfaces are selected.
            // The removal label is the preselected choice, and the dialog is document-modal.
            int action= OptionDialogFactory.getOptionNow(comp,
                    GUIResources.getPlural("errors", interfaces.size(),
                                 "Do you want to remove the selected item?",
                                 "Do you want to remove the selected items?" ),
                    reason,null,
                    -1,
                    2,
                    choices,
                    remove,
                    CGenericDialog.DOCUMENT_MODAL,
                    true
            );
            // Only the index of the removal button counts as consent. Cancel, or any other
            // returned value, answers false.
            return( action == removeAction );
        }
    }

    /**
     * Shared base for show and hide. A selected row enables the action when its visibility matches
     * currentVisibilityToMatch, so Show is enabled by a hidden row and Hide by a visible one. It
     * keeps a model listener on whatever model the table currently holds.
     */
    public abstract static class InterfaceVisibilityAction extends TableSelectionEditAction implements TableModelListener {
    	/** A non-interface cell value equal to this enables the action. */
        private final Boolean currentVisibilityToMatch;

        InterfaceVisibilityAction(String name, JTable table, CIMDocPanel panel, boolean visibilityToCheck, int visibilitycol) {
        	super(name, table, panel, visibilitycol);
        	// The boolean is boxed so it can be compared with Boolean cell values through equals.
        	currentVisibilityToMatch= visibilityToCheck;
        	
        	// Listen to model changes (using PropertyChanges forwarded to us) and to the user picking a row
            table.addPropertyChangeListener("model", propertyChangeDelegate);
            // Attaches to the initial model and computes enablement once. Later model swaps arrive
            // through propertyChange.
            changeModel(null, table.getModel());
        }

        /**
         * On a "model" change the listener moves from the old model to the new one before the
         * event reaches the superclass handler. Other property names go straight to the
         * superclass.
         */
        public void propertyChange(PropertyChangeEvent e) {
            if ("model".equals(e.getPropertyName())) {
                changeModel((TableModel)e.getOldValue(), (TableModel)e.getNewValue());
            }
            super.propertyChange(e);
        }

        public void tableChanged(TableModelEvent e) {
            SwingUtilities.invokeLater(this);	// keep low precedence on this
        }

        /**
         * Converts model rows to interface IDs, skipping out-of-range rows and null rows. The ID
         * list is passed on even when it ends up empty.
         */
        protected void doAction(int[] rows) {
            ListTableModel model = (ListTableModel)list.getModel();
            
        	List<Object> links = new LinkedList<Object>();
            for (int rowIndex : rows) {
                if (rowIndex >= 0 && rowIndex < model.getRowCount()) {
                    Interface link= (Interface)model.getValueAt(rowIndex);
                    if (link != null) {
                         links.add(link.getID());
                    }
                }
            }   
            doAction(links);
        }

        
        protected boolean isEnabled(Object value) {
        	// An Interface value enables when its visibility equals currentVisibilityToMatch. Any
        	// other cell value enables only when it equals currentVisibilityToMatch: FALSE for
        	// show, TRUE for hide.
        	if( value instanceof Interface ){
        		return Boolean.valueOf( ((Interface)value).isVisible() ).equals( currentVisibilityToMatch );
        	}
        	
        	// The comparison depends on type: only a Boolean cell can match, so a String "true"
        	// never enables. Null values never reach this method because shouldEnable skips them.
        	return value.equals( currentVisibilityToMatch );
        }
        
        /**
         * Receives interface IDs, not Interface objects or row indices.
         */
        protected abstract void doAction(List<Object> links);

        /** Install our tablemodel listeners and resnap {@link #enableAction()}. */
        protected void changeModel(TableModel oldModel, TableModel newModel) {
            // Removing from the old model first means a replaced model no longer triggers
            // rechecks. Then enablement is recomputed against the new model.
            if (oldModel != null) {
                oldModel.removeTableModelListener(this);
            }
            if (newModel != null) {
                newModel.addTableModelListener(this);
            }
            enableAction();
        }
    }

    /**
     * Show one or more hidden interfaces through {@link #displayer}.
     */
    public static class InterfaceShowAction extends InterfaceVisibilityAction {
        /**
         * May be null. In that case doAction does nothing.
         */
        final Interface.InterfaceViewer displayer;
        InterfaceShowAction(JTable table, CIMDocPanel panel, int showingCol, Interface.InterfaceViewer displayer) {
        	// FALSE means a hidden interface, or a FALSE cell, enables Show.
        	super("show-edge", table, panel, Boolean.FALSE, showingCol);
            this.displayer = displayer;
       }

        protected void doAction(List<Object> links) {
        	if( displayer != null )
        		displayer.showInterfaces(links);
        }
    }
    
    public static class InterfaceHideAction extends InterfaceVisibilityAction {
    	final Interface.InterfaceViewer displayer;
        InterfaceHideAction(JTable table, CIMDocPanel panel, int showingCol, Interface.InterfaceViewer displayer) {
        	// TRUE means a visible interface, or a TRUE cell, enables Hide.
        	super("hide-edge", table, panel, Boolean.TRUE, showingCol);
            this.displayer = displayer;
        }

        protected void doAction(List<Object> links) {
        	if( displayer != null )
        		displayer.hideInterfaces(links);
        }
    }
    
    public static class InterfaceStatsAction extends SelectionAction {
    	/**
    	 * Sent as a string to the statistics table. A null value becomes the empty string.
    	 */
    	final Object deviceID;
    	
    	InterfaceStatsAction(JTableList table, CIMDocPanel panel, Object deviceId) {
    		// Column 0 is fixed here and by getColumn below, so enablement always reads the first
    		// column.
    		super("interface-statistics-action", table, panel, 0);
    		deviceID = deviceId;
    	}

    	/**
    	 * Reads column 0 of each model row through the plain TableModel accessor. Rows whose value
    	 * there is not an Interface are skipped, and the rest contribute their IDs as strings.
    	 */
    	protected final void doAction( int[] rowsInModel ) {
            ArrayList<String> list= new ArrayList<String>();
            for( int i : rowsInModel ){
            	int selectedRowModel= i;
                TableModel model= table.getModel();
                Object rowObj= model.getValueAt( selectedRowModel, 0 );
                if( rowObj!=null && rowObj instanceof Interface ){
                	Interface inf= (Interface)rowObj;
                	String linkId= inf.getID().toString();
                	list.add( linkId );
                }
            }
            boolean includeRouter= false;
            String deviceId= (deviceID != null)? deviceID.toString() : "";
            // The statistics table is parented on the window that contains the document panel. The
            // router flag is passed as false.
            InterfaceStatisticsAction.selectedRecordTable( SwingUtilities.windowForComponent(docPanel), docPanel, 
            		docPanel.getServer(), docPanel.getMap(), deviceId,  includeRouter, list );
        }
        protected final int getColumn() {
            return 0;
        }
        /**
         * Always true, so any selected row whose column-0 value is non-null enables the action.
         */
        protected final boolean isEnabled( Object value ) {
        	return true;
        }
    }
    
    /**
     * Base for the traffic, errors and discards threshold dialogs. Subclasses only supply the
     * threshold type through getType. Enablement depends solely on the server version.
     */
    abstract static class InterfaceThresholdAction extends SelectionAction {
    	/**
    	 * Null when the short constructor is used. doAction then opens the dialog overload that
    	 * takes no device ID.
    	 */
    	final Object deviceID;
    	final Dialog parentDialog;

    	InterfaceThresholdAction(String tag, JTable table, CIMDocPanel panel, Object deviceId, Dialog parentDialog){
    		// The -1 status column has no effect because getColumn is overridden to return 0.
    		super(tag, table, panel, -1 );
    		deviceID = deviceId;
    		this.parentDialog = parentDialog;
    	}

    	InterfaceThresholdAction(String tag, JTable table, CIMDocPanel panel){
    		super(tag, table, panel, -1 );
    		deviceID = null;
    		parentDialog = null;
    	}

    	protected abstract AbstractInterfaceThresholdPane.ThresholdType getType();

    	protected Interface getLinkObjectAt(int rowIndex, boolean isModelIndex) {
    		// A view index is converted to a model index first. doAction always passes model
    		// indices, so it uses the isModelIndex path.
    		int selectedModelIndex = isModelIndex ? rowIndex : table.convertRowIndexToModel( rowIndex );
    		TableModel model = table.getModel();
    		// ListTableModel rows are fetched as whole row objects. Any other model is read at
    		// column 0.
    		if( model instanceof ListTableModel ) {
    			ListTableModel listModel= (ListTableModel)model;
    			Object rowObj= listModel.getValueAt( selectedModelIndex );
    			if( rowObj != null && rowObj instanceof Interface ) {
    					return (Interface)rowObj;
    			}
    		}
    		else {
    			Object rowObj= model.getValueAt( selectedModelIndex, 0 );
    			// For this model type the interface is looked up with rowIndex as passed in, not
    			// with the converted index. The two agree whenever isModelIndex is true.
    			if( model instanceof InterfaceListPane.InterfaceTableModel )
    				return ((InterfaceListPane.InterfaceTableModel)model).getInterfaceAtRow( rowIndex );
    			else if( rowObj != null && rowObj instanceof Interface ) {
    				return (Interface)rowObj;
    			}
    		}

    		return null;
    	}

    	/**
    	 * Resolves the same three model shapes as getLinkObjectAt, but returns a description, or
    	 * for InterfaceTableModel the link ID. It returns "" when nothing matches.
    	 */
    	protected String getDescriptionAt(int rowIndex, boolean isModelIndex) {
    		int selectedModelIndex = isModelIndex ? rowIndex : table.convertRowIndexToModel( rowIndex );
    		TableModel model = table.getModel();
    		if( model instanceof ListTableModel ) {
    			ListTableModel listModel= (ListTableModel)model;
    			Object rowObj= listModel.getValueAt( selectedModelIndex );
    			if( rowObj != null && rowObj instanceof Interface ) {
    					Interface inf = (Interface)rowObj;
    					return inf.getDescription();
    			}
    		}
    		else {
    			Object rowObj= model.getValueAt( selectedModelIndex, 0 );
    			if( model instanceof InterfaceListPane.InterfaceTableModel )
    				return ((InterfaceListPane.InterfaceTableModel)model).getLinkIdAt( rowIndex );
    			else if( rowObj != null && rowObj instanceof Interface ) {
    				Interface inf = (Interface)rowObj;
    				return inf.getDescription();
    			}
    		}

    		return "";
    	}

    	/**
    	 * Gathers the IDs of every resolvable selected interface, and counts them so the dialog
    	 * title can show either that count or one interface's name.
    	 */
    	protected final void doAction( int[] rowsInModel ) {
    		ArrayList<String> list = new ArrayList<String>();
    		int count = 0;
    		String firstInfName = "";
    		for( int i : rowsInModel ) {
    			Interface iface = getLinkObjectAt( i, true );
    			if (iface != null) {
    				list.add( iface.getID().toString() );
    				// Only the first interface found supplies a name. When its name is null or
    				// empty, a name is derived from its description and ID.
    				if( 0 == count ){
    					firstInfName = iface.getName();
    					if( firstInfName == null || firstInfName.isEmpty() ){
    						firstInfName = Interface.deriveName( null, iface.getDescription(), iface.getID() );	// slow
    					}
    				}
    				count ++;
    			}
    		}

    		// Several interfaces show as their count, for example "(3)". One interface shows as
    		// its quoted name, such as 'eth0'. If none resolved, the quoted name is empty.
    		String displayName = count > 1 ? "(" + count + ")" : ("'" + firstInfName + "'");

    		// Both branches open the dialog at interface context level with this subclass's
    		// threshold type. They differ only in whether the device ID is passed.
    		if( deviceID != null )
    			InterfaceThresholdDialog.openThresholdDialog(docPanel.getMap(), deviceID.toString(), 
    				list, displayName, AbstractInterfaceThresholdPane.ContextLevel.INTERFACE, getType(), parentDialog );
    		else
    			InterfaceThresholdDialog.openThresholdDialog( docPanel.getMap(), list, displayName, 
    					AbstractInterfaceThresholdPane.ContextLevel.INTERFACE, getType(), parentDialog );
    	}
    	protected final int getColumn() {
    		return 0;
    	}
    	protected final boolean isEnabled( Object value ) {
    		// The value is ignored. The action is enabled only when the server is connected and
    		// its version is at least 6.0.
    		return isServerMinimumVersion("6.0");
    	}
    }

    public static class InterfaceUtilizationAction extends InterfaceThresholdAction {
    	InterfaceUtilizationAction(JTable table, CIMDocPanel panel, Object deviceId, Dialog parentDialog){
    		super("interface-utilization-action", table, panel, deviceId, parentDialog );
    	}
    	InterfaceUtilizationAction(JTable table, CIMDocPanel panel){
    		super("interface-utilization-action", table, panel );
    	}

    	protected AbstractInterfaceThresholdPane.ThresholdType getType() {
    		// Selects the traffic threshold variant for the shared dialog.
    		return AbstractInterfaceThresholdPane.ThresholdType.TRAFFIC;
    	}
    }

    public static class InterfaceErrorAction extends InterfaceThresholdAction {
    	InterfaceErrorAction(JTable table, CIMDocPanel panel, Object deviceId, Dialog parentDialog) {
    		super("interface-errors-action", table, panel, deviceId, parentDialog );
    	}
    	InterfaceErrorAction(JTable table, CIMDocPanel panel) {
    		super("interface-errors-action", table, panel );
    	}

    	protected AbstractInterfaceThresholdPane.ThresholdType getType() {
    		// Selects the errors threshold variant for the shared dialog.
    		return AbstractInterfaceThresholdPane.ThresholdType.ERRORS;
    	}
    }

    public static class InterfaceDiscardsAction extends InterfaceThresholdAction {
    	InterfaceDiscardsAction(JTable table, CIMDocPanel panel, Object deviceId, Dialog parentDialog) {
    		super("interface-discards-outages-action", table, panel, deviceId, parentDialog );
    	}
    	InterfaceDiscardsAction(JTable table, CIMDocPanel panel) {
    		super("interface-discards-outages-action", table, panel );
    	}

    	protected AbstractInterfaceThresholdPane.ThresholdType getType() {
    		// Selects the discards threshold variant for the shared dialog.
    		return AbstractInterfaceThresholdPane.ThresholdType.DISCARDS;
    	}
    }

    /**
     * Opens the notification attachment dialog for the selected links. Any non-null selected value
     * enables it.
     */
    public static class InterfaceNotifierAttachmentAction extends SelectionAction {
		InterfaceNotifierAttachmentAction(JTable table, CIMDocPanel panel) {
			super("attach-link-notification", table, panel, -1);
		}
		protected final boolean isEnabled(Object value) {
			return true;
		}
		@SuppressWarnings({ "unchecked", "rawtypes" })
		protected final void doAction(int[] rowsInModel) {
			// Uses the model returned by getTableModel and adds each selected row's object, not
			// its ID. There is no bounds check on the row indices.
			ListTableModel<Interface> model = (ListTableModel)getTableModel();
			List<Object> list = new ArrayList<Object>();
			for( int modelRowIndex : rowsInModel ){
				list.add( model.getValueAt(modelRowIndex) );
			}
			Component c = table;
			Map m = docPanel.getMap();
			// The table doubles as the update listener only when it implements LinkUpdateListener.
			// Otherwise the dialog gets null.
			Interface.LinkUpdateListener updateListener = (table instanceof Interface.LinkUpdateListener) ? (Interface.LinkUpdateListener)table : null ;
			AttachNotificationDialog.showDialog_Link( c, m, list, updateListener );
        }
    }
    
    /**
     * Pop up a standard chart menu that allows the user to add {@link Interface} objects to a chart.
     * If no interface objects are selected, do nothing.
     */
    public static class InterfaceChartListAction extends SelectionAction implements GenericMenuPopulator{
        InterfaceChartListAction( JTable table, CIMDocPanel panel, int statusCol ){
            super( "chart_menu", table, panel, statusCol );
        }

        /**
         * Intentionally empty. The useful work happens in initMenu, which builds the chart submenu
         * from the selection.
         */
        protected void doAction( int[] rows ) { 
		}

        protected boolean isEnabled( Object value ){
        	boolean isEnabled = false;
 			if( (docPanel != null) && docPanel.isEnabled() ){
				Map map = docPanel.getMap();
 				if( (map != null) && map.isEnabled() ){
                    isEnabled = true;
                }
            }
            return isEnabled;
        }
        
        /**
         * Reads the selection when the menu is built, not when the action fires, and populates the
         * menu only while the panel and its map are enabled.
         */
        public void initMenu( GenericMenu menu, GenericMenuFactory factory) {
        	
        	int[] rows = SelectionAction.convertRowIndicesToModel(table.getSelectedRows(), table);
        	if ((rows.length > 0) && (docPanel != null) && docPanel.isEnabled()) {
                Map map = docPanel.getMap();
                if ((map != null) && map.isEnabled()) {
                	ListTableModel model = (ListTableModel)table.getModel();
                    List<Object>selectedInterfaceIDs= new LinkedList<Object>();

                    for (int rowIndex : rows) {
                        if (rowIndex >= 0 && rowIndex < model.getRowCount()) {
                            Interface link; 
                            link = (Interface)model.getValueAt(rowIndex);
                            if (link != null) {
                                Object id;
                                // Both the edge ID, when present, and the interface ID are added.
                                // For example, two selected interfaces where one has an edge yield
                                // three IDs.
                                id = link.getEdgeID();
                                if (id != null) {
                                	selectedInterfaceIDs.add( id );
                                }
                                selectedInterfaceIDs.add(link.getID());
                            }
                        }
                    }

                    // The menu is left unpopulated when no IDs were collected.
                    if( 0 < selectedInterfaceIDs.size() ){
                    	(new ChartMenuPopulator(map, selectedInterfaceIDs.toArray(new Object[selectedInterfaceIDs.size()]))).initMenu( menu, factory);
                    }
                }
            }
        }    	
    }
    
    /**
     * Attach status change listeners to edges if found, which call through to the {@link Interface.LinkUpdateListener}.
     * <code>linkIDs</code> are model LinkIDs, not edge IDs; an edge not found by link ID
     * is looked up through {@link Interface.LinkUpdateListener#linkIDToEdgeID(Object)}.
     * <p>
     * Links for which no edge is found are skipped.
     * 
     * @param mapObj could be <code>null</code>!
     * @param forAcking whether we're acknowledging; if not, the ack state of each found link is restored.
     */
    public static void setEdgeStatusListeners(Map mapObj, List<String> linkIDs,
    		Interface.LinkUpdateListener infUpdateListener, boolean forAcking, long time){
    	// A null ID list or a null map makes this a no-op. Each link ID is handled on its own.
    	if( linkIDs != null && mapObj != null ){
    		for( String linkId : linkIDs ){
    			// The edge is looked up by link ID first. If that fails, the update listener's
    			// link-to-edge mapping is tried. A link with no edge found is skipped.
    			Edge2D edge= mapObj.getEdge2D( linkId );
    			if( edge == null ){
    				if( infUpdateListener != null ){
    					Object edgeId= infUpdateListener.linkIDToEdgeID( linkId );
    					if( edgeId != null ){
        					edge= mapObj.getEdge2D( edgeId );
    					}
    				}
    			}

    			if( edge != null ){
    				//remove any existing ack/unack updater, which will conflict with whatever the new linkID/eventID is
    				EdgeStatusChangeListener newListener= new EdgeStatusChangeListener( infUpdateListener, linkIDs, edge, time );
    				// Removal is keyed by this listener class and the constant name from
    				// getNameAsListener. Every EdgeStatusChangeListener shares that key, so the
    				// previous one on this edge is replaced rather than stacked.
    				edge.removePropertyChangeListener( EdgeStatusChangeListener.class, newListener.getNameAsListener() );
    				//add this new listener to the edge
    				edge.addPropertyChangeListener( newListener );
    				
    				//restore the ack state when we're not acknowledging
    				if( ! forAcking ){
    					// When not acknowledging, the update listener gets the "restore" value as
    					// the new ack state for this link.
    					if( infUpdateListener != null )
    						infUpdateListener.onAckStatusChanged( linkId, null, "restore" );
    				}
    			}
    		}
    	}
    }
    
    /**
     * Attaches <code>updateListener</code> to each device of <code>deviceIDs</code> found in the map,
     * unless it is already attached to that device.
     * Can be canceled using {@link Device#removePropertyChangeListener(PropertyChangeListener)}
     */
    public static void setDeviceStatusListeners(Map mapObj, List<String> deviceIDs,
    		java.beans.PropertyChangeListener updateListener, boolean forAcking, long time){
    	// Does nothing unless the ID list is non-empty and both the map and the listener are
    	// non-null. IDs with no matching device are skipped.
    	if( deviceIDs != null && !deviceIDs.isEmpty() && mapObj != null && updateListener != null ){
    		for( int index= 0; index < deviceIDs.size(); ++index ){
    			String devId= deviceIDs.get( index );
    			Device device= mapObj.getDevice( devId );
    			if( device != null ){
    				// Duplicates are detected by object identity, so an equal but distinct
    				// listener object is still added.
    				PropertyChangeListener[] listeners= device.getPropertyChangeListeners();
    				if( listeners == null || listeners.length == 0 ){
    					device.addPropertyChangeListener( updateListener );
    				}
    				else{
    					boolean alreadyExist= false;
    					for( int k= 0; k < listeners.length && !alreadyExist; ++k )
    						if( listeners[ k ] == updateListener )
    							alreadyExist= true;
    					if( !alreadyExist )
    						device.addPropertyChangeListener( updateListener );
    				}
    			}
    		}
    	}
    }
    
    /**
     * Act on model changes that we see, related to acknowledgements.
     * Call through to the {@link Interface.LinkUpdateListener} that created us.
     */
    private static class EdgeStatusChangeListener implements Interface.NamedPropertyChangeListener {
        /**
         * Receives every reported ack change and status refresh. When it is null, propertyChange
         * ignores all events.
         */
        private final Interface.LinkUpdateListener linkUpdateListener;
        /**
         * Shared with the caller of setEdgeStatusListeners. A status change refreshes these IDs
         * when the list has exactly one entry.
         */
        private final List<String> linkIDs;
        /**
         * Halo acknowledgements are accepted only when the event source is this same edge object.
         */
        private final Edge2D lastWatchedEdge;
        /**
         * Decides the reported icon on a halo acknowledgement: a value of 0 or less gives WRENCH,
         * a positive value gives CLOCK.
         */
        private final long lastAckTime;

        /**
         * @param linkUpdateListener is whom we call through to.
         * @param linkIDs are the linkIDs to update on status changes.
         * @param edge is the only one whose "halo" acknowledgements we take.
         * @param time a value &lt;= 0 shows a wrench on acknowledgement, otherwise a clock.
         */
        private EdgeStatusChangeListener(Interface.LinkUpdateListener linkUpdateListener, List<String> linkIDs, Edge2D edge, long time) {
            this.linkUpdateListener = linkUpdateListener;
            this.linkIDs = linkIDs;
            this.lastWatchedEdge = edge;
            this.lastAckTime= time;
        }

        public final String getNameAsListener() {
            // A constant shared by every instance. setEdgeStatusListeners relies on it to find and
            // replace an earlier listener.
            return "EdgeStatusChange";
        }

        public final void propertyChange(PropertyChangeEvent evt) {                	
            if( linkUpdateListener != null ) {
            	String propName = evt.getPropertyName();           		            	
            	
            	// Only "mark", "halo" and "status" are handled, matched without regard to case.
            	// Every other property is ignored.
            	if( propName.equalsIgnoreCase("mark") || propName.equalsIgnoreCase("halo") || propName.equalsIgnoreCase("status")){
                    
            		//Get the source and the linkID from it
                    Object source = evt.getSource();
                    Edge2D edge;
                    String linkId;
                    // The link ID is the source edge's ID as a string. A source that is not an
                    // Edge2D leaves the edge null and the link ID empty.
                    if( source instanceof Edge2D ){
                    	edge = (Edge2D)source;
                    	linkId= edge.getID().toString();
                    }
                    else{
                    	edge= null;
                    	linkId= "";
                    }
                    

                    if( propName.equalsIgnoreCase("mark") ){
                    	Object oldVal= evt.getOldValue();	//Object, which could be one of MarkIcon or Mark or null or something else
                    	Object newVal= evt.getNewValue();
                    	
                    	// Adding a WRENCH or CLOCK MarkIcon reports null to that type. Other mark
                    	// types are ignored when added.
                    	if( newVal instanceof MarkIcon ){
                    		   MarkIcon icon = (MarkIcon)newVal;
                               Mark.Type iconType= icon.getType();
                    		
                               if (iconType.equals(Mark.Type.WRENCH) || iconType.equals(Mark.Type.CLOCK)) {
                            	   linkUpdateListener.onAckStatusChanged( linkId, null, iconType );
                               }
                    	}
                    	else if( oldVal instanceof MarkIcon && newVal == null ) {
                    		   MarkIcon icon = (MarkIcon)oldVal;
                               Mark.Type iconType= icon.getType();
                               linkUpdateListener.onAckStatusChanged( linkId, iconType, null );
                    	}
                    	
                    }
                    else if( propName.equalsIgnoreCase("halo") ){
                    	Object oldVal= evt.getOldValue();	//Object, which could be null
                    	Object newVal= evt.getNewValue();	//Object, which should be String "acknowledge"
                    	
                    	//Only take "halo" acks, clear the others. Only take halo if it matches the edge we're looking for.
                    	if( newVal instanceof String && ((String)newVal).equalsIgnoreCase("acknowledge") ) {
                    		// The event must come from the watched edge. An interface in
                    		// admin-down state is ignored, so acknowledging it reports nothing.
                    		if( edge != null && lastWatchedEdge== edge ) {
                            	// Ignore acknowledgements of admin-down interfaces
                            	boolean ignoreHalo= false;
                            	
                    			Interface inf = linkUpdateListener.edgeIdToInterface(linkId);
                    			if( inf != null && inf.isAdminDownState() )
                        			ignoreHalo= true;
                    			
                        		if( !ignoreHalo ){
                            		// For example, a time of 0 reports WRENCH and a positive time
                            		// reports CLOCK.
                            		Mark.Type iconType = (lastAckTime <= 0) ? Mark.Type.WRENCH : Mark.Type.CLOCK;
                                    linkUpdateListener.onAckStatusChanged( linkId, null, iconType );
                     		}
                    		}
                    	}
                    	else {	
                    		//clear our clock
                            linkUpdateListener.onAckStatusChanged( linkId, oldVal, newVal );
                    	}
                    }
                    else if( propName.equalsIgnoreCase("status") ){
                        //Update all the interfaces that we're linked to, or the same link that we were linked to
                    	if( linkIDs != null && linkIDs.size() == 1 ){
                            // Precedence: a single-entry ID list wins, then the source edge's own
                            // ID, then a longer ID list. With ["a"] an event from edge "c"
                            // refreshes "a". With ["a","b"] it refreshes only "c".
                            linkUpdateListener.updateInterfaces(linkIDs);
                    	}
                    	else if( linkId != null && !linkId.isEmpty() ){
                            // linkId is never null here. It is empty only when the source is not
                            // an Edge2D, and then the multi-entry list is used instead.
                            linkUpdateListener.updateInterfaces(Collections.singletonList(linkId));
                    	}
                    	else if( linkIDs != null && linkIDs.size() > 0 ){
                            linkUpdateListener.updateInterfaces(linkIDs);
                    	}
                    }
            	}
            }
        }
    }
}
