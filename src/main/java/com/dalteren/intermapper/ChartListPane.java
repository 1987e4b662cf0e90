/*
 * Builds a Swing panel that lists charts as top-level tree nodes of a ListTreeTable, with their
 * datasets beneath them, and wires renderers, sorting, drag and drop and a set of context actions
 * to that table. The panel holds the current ChartManager. setChartManager swaps in a new
 * ChartListTableModel and fires CHART_MANAGER_PROPERTY, and each ConnectedChartAction then moves
 * its listener registration to the new manager. Each action recomputes its enabled state from the
 * manager and the table selection. When invoked, an action walks the selected tree paths, resolves
 * nodes to ListEntry objects and groups dataset IDs under their parent chart's ID before calling
 * the manager. ChartTransferHandler carries the same chart-to-dataset mapping as its payload, and
 * the state it keeps across createTransferable, importData and exportDone decides what a move
 * removes.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.DualParentActionMap;
import com.dalteren.gui.swing.MultiListTable;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.SortedJTree;
import com.dalteren.gui.swing.TreeSorter;
import com.dalteren.gui.swing.action.CollapseAllAction;
import com.dalteren.gui.swing.action.ExpandAllAction;
import com.dalteren.gui.swing.text.BoundedDocumentFilter;
import com.dalteren.gui.swing.treetable.DefaultListTreeTableModel;
import com.dalteren.gui.swing.treetable.JTreeTable;
import com.dalteren.gui.swing.treetable.ListTreeTable;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.intermapper.chart.ChartDataSet;
import com.dalteren.intermapper.chart.ChartListEntry;
import com.dalteren.intermapper.chart.ChartListTableModel;
import com.dalteren.intermapper.chart.ChartManager;
import com.dalteren.intermapper.chart.DataSet;
import com.dalteren.intermapper.chart.DataSetList;
import com.dalteren.intermapper.chart.LinkHandler;
import com.dalteren.intermapper.chart.StripChart;
import com.dalteren.intermapper.chart.StripChartWindow;
import com.dalteren.intermapper.chart.action.DeleteChartDataAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceInterfaceTreeTableModel;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListTable;
import com.dalteren.util.NumberComparator;
import com.dalteren.util.StringComparator;
import com.dalteren.util.Version;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * <p>A panel containing a ListTreeTable with the list of Charts provided
 * by the {@link ChartListTableModel} corresponding to a {@link ChartManager}'s {@link ListModel}.</p>
 * <p>Table columns provide fields that may be used to describe and sort lists of charts and data sets.</p>
 */
@SuppressWarnings("serial")
public class ChartListPane
	extends JPanel
	implements Scrollable, PrefsSavable
{
	/**
	 * Property name fired by setChartManager; ConnectedChartAction registers for it in its
	 * constructor and matches it case-insensitively in propertyChange.
	 */
	public static final String CHART_MANAGER_PROPERTY = "chartmanager";

	/**
	 * Created with a model that has no list and no manager, so the table exists and can be
	 * configured before setChartManager supplies data; the field is final, so the same table is
	 * kept while only its model changes.
	 */
	private final ListTreeTable chartList
		= new ListTreeTable(new ChartListTableModel(null, null));
	/**
	 * Null until setChartManager is called; the chart actions, canImport and createTransferable
	 * all treat a null manager as unavailable.
	 */
	private ChartManager chartManager = null;

	/**
	 * <p>Create a pane containing a ListTreeTable of charts and their data sets.</p>
	 * @param deviceInterfaceListModel the tree table model defining the Devices and DeviceInterfaces
	 *        corresponding to the IDs of the DataSets plotted in the Charts for this view.
	 */
	public ChartListPane(DeviceInterfaceTreeTableModel deviceInterfaceListModel)
	{
		// A one-by-one grid makes the single table fill the whole panel.
		super(new GridLayout(1, 1, 0, 0));
		add(chartList);

		// One DeviceIDRenderer instance both draws Object-class cells and fills the third
		// comparator slot below, so sorting that column follows the same names the cells display.
		DeviceIDRenderer deviceRenderer = new DeviceIDRenderer(deviceInterfaceListModel);
		ListTreeTable listTable = getListTreeTable();
		listTable.setContextMenuResourceFiles("com/dalteren/resource/chartmenu",
																			"com/dalteren/resource/menu",
																			"com/dalteren/resource/menu_default");
		listTable.setContextMenuResourcePrefix("chartlist");  // Chart List Popup Menu keys
		listTable.setDefaultRenderer(Object.class, deviceRenderer);
		listTable.setDefaultRenderer(String.class, new DeviceListTable.TextTableCellRenderer());
		listTable.setDefaultRenderer(Long.class, new ChartDateRenderer());  // This is where the date columns are rendered.
		listTable.setColumnComparators(new Comparator<?>[] {
			StringComparator.INSTANCE,
			NumberComparator.INSTANCE,
			deviceRenderer,
			StringComparator.INSTANCE,
			StringComparator.INSTANCE,
		});
		listTable.setDisabledGray(true);
		JTree jtree = listTable.getTree();
		// A triple click starts editing a name, while toggling a node by clicking needs four
		// clicks, so a double click does neither.
		jtree.setToggleClickCount(4);
		listTable.setEditClickCount(3);
		// Listens on the tree model present now; it expands chart nodes as they are inserted and
		// again after the whole tree is replaced.
		jtree.getModel().addTreeModelListener(new ChartTreeExpander(jtree));

		// Remove the icons from the tree's nodes.
		TreeCellRenderer treeRenderer = jtree.getCellRenderer();
		// Only the standard tree renderer exposes these icon setters; any other renderer keeps its
		// icons.
		if (treeRenderer instanceof DefaultTreeCellRenderer) {
			DefaultTreeCellRenderer defaultRenderer = (DefaultTreeCellRenderer) treeRenderer;
			defaultRenderer.setLeafIcon(null);
			defaultRenderer.setOpenIcon(null);
			defaultRenderer.setClosedIcon(null);
		}

		listTable.setTypeAheadEnabled(true);
		// The handler reads the manager and table back from this pane at each drag or drop, so it
		// follows later setChartManager calls.
		listTable.setTransferHandler(new ChartTransferHandler(this));
		// Whether a drag actually starts is decided by ChartTransferHandler.createTransferable,
		// which yields nothing when no dataset is selected.
		listTable.setDragEnabled(true);

		// Limit the length of names typed into the tree column editor.
		TableCellEditor tableCellEditor = listTable.getDefaultEditor(TreeTableModel.class);
		// The filter is installed only when the tree column's default editor is a
		// DefaultCellEditor whose component is a text component; with any other editor, names are
		// not length-limited.
		if (tableCellEditor instanceof DefaultCellEditor) {
			Component comp = ((DefaultCellEditor) tableCellEditor).getComponent();
			if (comp instanceof JTextComponent) {
				((AbstractDocument) ((JTextComponent) comp).getDocument())
									.setDocumentFilter(new BoundedDocumentFilter(255));
			}
		}

		// Chart data manipulation actions
		ActionMap actionMap = getActionMap();
		// Both actions are kept in locals because DeleteKeyAction delegates to them, and
		// remove-dataset is added to the map further down.
		Action deleteChartAction = new DeleteChartAction(this);      // "delete-chart"
		Action removeDatasetAction = new RemoveDataSetAction(this);  // "remove-dataset"
		CGenericFrame.addAction(deleteChartAction, actionMap);
		actionMap.put("clear", new DeleteKeyAction(deleteChartAction, removeDatasetAction));  //  Delete key removes charts, else datasets.
		CGenericFrame.addAction(new ChartListShowDeviceOnMapAction(this), actionMap);   // "show-device"
		CGenericFrame.addAction(new ShowStatusWindowAction(deviceInterfaceListModel, this), actionMap);         // "show-popup"
		CGenericFrame.addAction(new ExportDataSetAction(this), actionMap);              // "export-dataset"
		CGenericFrame.addAction(removeDatasetAction, actionMap);                        // "remove-dataset"
		CGenericFrame.addAction(new RenameDataSetAction(this), actionMap);              // "rename-dataset"
		CGenericFrame.addAction(new DeleteDataAction(this), actionMap);                 // "delete-data"
		CGenericFrame.addAction(new RenameChartAction(this), actionMap);                // "rename-chart"
		CGenericFrame.addAction(new ExpandAllAction(jtree), actionMap);
		CGenericFrame.addAction(new CollapseAllAction(jtree), actionMap);

		// The open-chart action is also registered as the table's action listener, so action
		// events from the table open the charts of the selected rows.
		Action action = new ShowSelectedChartAction(this);  // "open-chart"
		CGenericFrame.addAction(action, actionMap);
		listTable.addActionListener(action);

		// Let the table fall back on this pane's actions as well as its own.
		ActionMap listActionMap = listTable.getActionMap();
		// The table's original map becomes one parent instead of being discarded, so its built-in
		// actions keep working beside the pane's chart actions.
		DualParentActionMap newMap = new DualParentActionMap();
		newMap.setParent(listActionMap);
		newMap.setOtherParent(actionMap);
		listTable.setActionMap(newMap);
	}

	/**
	 * Sets this pane's enabled flag, then passes the resulting state on to the ListTreeTable.
	 */
	@Override  // Overrides javax.swing.JComponent.setEnabled
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		chartList.setEnabled(isEnabled());  // this call will use "the enabled flag" set above.
	}

	public void setEditable(boolean editable)
	{
		// Only the tree's editability changes here; drag and drop and the edit actions read the
		// manager's editable flag instead.
		if (chartList != null) {
			chartList.getTree().setEditable(editable);
		}
	}

	public ListTreeTable getListTreeTable()
	{
		return chartList;
	}

	/**
	 * <p>Set the ChartManager for this Chart List. Fires a ChartManager PropertyChange event
	 * to notify listeners (like enabled Actions) of the new ChartManager.</p>
	 * @param manager the new ChartManager, or null
	 */
	public void setChartManager(ChartManager manager)
	{
		// Setting the same manager again does nothing: no new model is built and no event fires.
		if (manager != chartManager) {
			ChartManager oldChartManager = chartManager;
			chartManager = manager;
			ListModel listModel = null;
			if (chartManager != null) {
				listModel = chartManager.getModel();
			}
			// A fresh model is built even for a null manager, giving an empty list; the old
			// manager is not detached here, because each action does that when it receives the
			// property change.
			getListTreeTable().setModel(new ChartListTableModel(listModel, chartManager));
			// Fired after the field is updated, so listeners that call getChartManager see the new
			// manager.
			firePropertyChange(CHART_MANAGER_PROPERTY, oldChartManager, chartManager);
		}
	}

	public ChartManager getChartManager()
	{
		return chartManager;
	}

	@Override
	public String getKey()
	{
		// The pane reuses the table's key, which init also uses to build the File column's
		// preference path.
		return chartList.getKey();
	}

	/**
	 * Seeds a hidden default for the File column before the table reads its preferences, then
	 * returns the table's own init result.
	 */
	@Override
	public boolean init(Preferences prefs)
	{
		TableColumnModel columnModel = chartList.getColumnModel();
		TableColumn column = columnModel.getColumn(4);  // "File"
		if (column != null) {
			try {
				// The path is the table key, then columns, then the localized File column title,
				// which is the node the table itself reads for that column.
				String fileColumnPrefsPath = getKey() + '/' + "columns" + '/' + GUIResources.getText("column", "File");
				// Written only when no node exists yet, so a visibility the user saved earlier is
				// kept; this must happen before chartList.init below reads the node.
				if (!prefs.nodeExists(fileColumnPrefsPath)) {
					prefs.node(fileColumnPrefsPath).putBoolean("visible", false);  // Default to hidden unless the user overrides it.
				}
			} catch (BackingStoreException e) {
				// A backing store failure only logs; the table still initializes from whatever
				// preferences exist.
				CDebug.warn("Preferences", "BackingStoreException while accessing File column prefs for Charts view.", e);
			}
		}
		return chartList.init(prefs);
	}

	@Override
	public void save(Preferences prefs)
	{
		// Saving goes wholly to the table under its key, including the File column's current
		// visibility.
		chartList.save(prefs);
	}


	////////////////////////////////////////////////////////
	//
	//  implements Scrollable
	//
	////////////////////////////////////////////////////////


	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		// Each Scrollable method forwards to the table, so a scroll pane holding this panel sizes
		// and scrolls as if it held the table directly.
		return chartList.getPreferredScrollableViewportSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		return chartList.getScrollableUnitIncrement(visibleRect, orientation, direction);
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		return chartList.getScrollableBlockIncrement(visibleRect, orientation, direction);
	}

	@Override
	public boolean getScrollableTracksViewportWidth()
	{
		return chartList.getScrollableTracksViewportWidth();
	}

	@Override
	public boolean getScrollableTracksViewportHeight()
	{
		return chartList.getScrollableTracksViewportHeight();
	}


	////////////////////////////////////////////////////////
	//
	//  device ID renderer
	//
	////////////////////////////////////////////////////////

	/**
	 * <p>Renders the device IDs in the Chart list properly.</p>
	 */
	private static class DeviceIDRenderer  // Chart Device List ID Renderer
		extends DeviceListTable.TextTableCellRenderer
		implements Comparator<Object>  // implements Comparator to "know" sortOrder
	{
		/**
		 * Supplies both the tree nodes searched by ID and the list model used as a fallback
		 * lookup.
		 */
		private final DeviceInterfaceTreeTableModel deviceInterfaceTableModel;

		/**
		 * Creates a new DeviceIDRenderer that uses the supplied model to turn device IDs into strings.
		 * @param ttModel The TreeTableModel containing the map of device and interface ListEntries.
		 */
		DeviceIDRenderer(DeviceInterfaceTreeTableModel ttModel)
		{
			deviceInterfaceTableModel = ttModel;
		}

		/**
		 * <p>Compares two IDs by their display names.</p>
		 */
		@Override  // Implements java.util.Comparator.compare
		public int compare(Object o1, Object o2)
		{
			// Sorts by the same text a cell shows, so an interface sorts under its device name
			// prefix rather than its raw ID.
			String s1 = getDisplayName(o1)[0];
			String s2 = getDisplayName(o2)[0];
			return StringComparator.INSTANCE.compare(s1, s2);
		}

		@Override
		protected void setValue(Object value)
		{
			// Index 0 becomes the cell text and index 1 the tool tip; both are null when the ID is
			// not found.
			String[] strings = getDisplayName(value);
			super.setValue(strings[0]);
			this.setToolTipText(strings[1]);
		}

		/**
		 * <p>Converts an ID to a displayable name and tool tip, by finding
		 * the ListEntry whose ID matches value.  Both are null if no
		 * match is found.  For an interface, the name is prefixed with
		 * the name of its device, falls back to the interface index, and
		 * the tool tip is the interface's index description.</p>
		 */
		protected String[] getDisplayName(Object value)
		{
			String displayName = null;
			String tooltip = null;
			if (value != null) {
				ListEntry entry = null;
				// The tree lookup is tried first because only a found node gives access to the
				// parent device used for the name prefix.
				TreeNode node = deviceInterfaceTableModel.findNode(value);
				if (node != null) {
					entry = deviceInterfaceTableModel.getListEntry(node);
				}
				if (entry == null) {
					// Fall back on looking the ID up in the underlying list model.
					ListModel listModel = deviceInterfaceTableModel.getListModel();
					// An entry found only through the list has no node, so an interface found this
					// way gets no device prefix.
					if (listModel instanceof KaliList) {
						entry = ((KaliList) listModel).findID(value);
					}
				}
				if (entry != null) {
					displayName = entry.getName();
					if (entry instanceof DeviceListEntry.InterfaceTreeEntry) {
						DeviceListEntry.InterfaceTreeEntry interfaceEntry = (DeviceListEntry.InterfaceTreeEntry) entry;
						// A null, empty or whitespace-only interface name falls back to the
						// interface index.
						if (displayName == null || displayName.trim().length() == 0) {
							displayName = String.valueOf(interfaceEntry.getInterface().getIndex());  // Display index
						}
						tooltip = interfaceEntry.getIndexDescription();  // Display Description in the tool tip.
						if (node != null) {
							node = node.getParent();
							if (node != null) {
								ListEntry deviceEntry = deviceInterfaceTableModel.getListEntry(node);
								if (deviceEntry != null) {
									String deviceName = deviceEntry.getName();
									if (deviceName != null && deviceName.length() > 0) {
										// Capacity is the two lengths plus one for the separating
										// space. Example: device Core with an unnamed interface of
										// index 3 gives Core 3.
										StringBuilder displayBuilder = new StringBuilder(deviceName.length() + displayName.length() + 1);
										displayName = displayBuilder.append(deviceName).append(' ').append(displayName).toString();
									}
								}
							}
						}
					}
				}
			}
			// The array always has two slots, so callers can index 0 and 1 without checks.
			return new String[] { displayName, tooltip };
		}
	}


	////////////////////////////////////////////////////////
	//
	//  renderer for date columns
	//
	////////////////////////////////////////////////////////


	/**
	 * <p>Renderer of UTC date Numbers for appropriate chart list table columns.</p>
	 */
	private static class ChartDateRenderer
		extends DefaultTableListRenderer
	{
		/**
		 * <p>Format used by this Cell Renderer for displaying time values.</p>
		 */
		static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

		/**
		 * Renders a UTC date Number as a Locale date String; non-positive or
		 * non-numeric values are shown as an empty string.
		 */
		@Override  // Overrides javax.swing.table.DefaultTableCellRenderer.setValue
		protected void setValue(Object value)
		{
			long timestamp;
			if (value instanceof Number) {
				timestamp = ((Number) value).longValue();
			} else {
				// Non-numbers map to Long.MIN_VALUE so they take the same empty branch as zero and
				// negative values.
				timestamp = Long.MIN_VALUE;
			}
			String text;
			// Example: 0 or -5 give an empty cell; a positive millisecond count is formatted in
			// the default locale's short date and short time styles.
			if (timestamp <= 0) {
				text = "";
			} else {
				text = DATE_FORMAT.format(new Date(timestamp));
			}
			setText(text);
			return;
		}
	}


	////////////////////////////////////////////////////////
	//
	//  implements and attaches a TreeModelListener to a JTree
	//  that dynamically expands the tree as it is created.
	//
	////////////////////////////////////////////////////////


	/**
	 * <p>Dynamically expand the tree as nodes are inserted, so the user
	 * does not have to click on the handle.  Runs later as a Runnable
	 * when the whole tree structure has been replaced.</p>
	 */
	private static class ChartTreeExpander
	implements TreeModelListener, Runnable
	{
		/**
		 * The tree whose paths are expanded; its current model is read again at each run.
		 */
		private final JTree tree;

		ChartTreeExpander(JTree t)
		{
			tree = t;
		}

		@Override
		public void treeNodesChanged(TreeModelEvent e)
		{
			return;
		}

		@Override
		public void treeNodesInserted(TreeModelEvent e)
		{
			// Expand all of the inserted items.
			TreePath changedPath = e.getTreePath();
			// Each inserted child is expanded under the event's parent path, so a newly added
			// chart shows its datasets without a click.
			for (Object child : e.getChildren()) {
				tree.expandPath(changedPath.pathByAddingChild(child));
			}
			return;
		}

		@Override
		public void treeNodesRemoved(TreeModelEvent e)
		{
			return;
		}

		@Override
		public void treeStructureChanged(TreeModelEvent e)
		{
			TreePath changedPath = e.getTreePath();
			// A single-component path with no child indices marks a change of the whole tree from
			// the root, such as a new model replacing every chart; other structure changes are
			// ignored.
			if (changedPath.getPathCount() == 1 && e.getChildIndices() == null)
			{  // Whole tree replaced:  expand it once it has been rebuilt.
				// Deferred to the event queue so expansion runs after the tree has handled this
				// same event and rebuilt its rows.
				EventQueue.invokeLater(this);
			}
			return;
		}

		/**
		 * Expands every top-level child of the root node.
		 */
		@Override
		public void run()
		{
			TreeModel model = tree.getModel();
			Object root = model.getRoot();
			TreePath changedPath = new TreePath(root);
			// Only the root's direct children, the charts, are expanded; deeper levels keep
			// whatever state the tree gives them.
			for (int i = 0; i < model.getChildCount(root); i++) {
				tree.expandPath(changedPath.pathByAddingChild(model.getChild(root, i)));
			}
			return;
		}
	}


	/**
	 * <p>TransferHandler for dragging and dropping chart datasets
	 * into and out of the chart list.</p>
	 */
	private static class ChartTransferHandler
	extends TransferHandler
	{
		/**
		 * The pane, read at each call for the current manager and table.
		 */
		private final ChartListPane chartList;

		/**
		 * Drag image and offset are computed in exportAsDrag, returned by getDragImage and
		 * getDragImageOffset, and cleared in exportDone.
		 */
		private Image dragImage;
		private Point dragImageOffset;
		/**
		 * Chart that a drop into this pane added datasets to; exportDone compares against it so a
		 * move onto the same chart does not remove datasets from it.
		 */
		private Object droppedChartID;

		ChartTransferHandler(ChartListPane listPane)
		{
			chartList = listPane;
		}

		@Override
		public void exportAsDrag(JComponent comp, InputEvent e, int action)
		{
			// Provide a custom drag image.
			ListTreeTable treeTable = chartList.getListTreeTable();
			JTree tree = treeTable.getTree();
			TreePath[] selectedPaths = tree.getSelectionPaths();
			Point hotspot = new Point();
			Image dragImg;
			// With nothing selected there is no image and the offset stays at the origin.
			if (selectedPaths != null) {
				// Calculate point where drag image should be drawn relative to the
				// MouseEvent point and any TreeTable columns to the left.
				if (e instanceof MouseEvent) {
					// When the press came from the tree itself, its point is already in tree
					// coordinates.
					if (e.getComponent() == tree) {
						hotspot.setLocation(((MouseEvent) e).getPoint());
					} else if (treeTable.getRowCount() > 0) {
						Point screenLoc = ((MouseEvent) e).getLocationOnScreen();
						SwingUtilities.convertPointFromScreen(screenLoc, treeTable);
						// remove visible columns left of tree
						Rectangle bounds = treeTable.getCellRect(0, treeTable.getTreeColumn(), true);
						// Example: a table point at x 300 with the tree column starting at x 120
						// gives hotspot x 180; y is kept unchanged.
						hotspot.setLocation(screenLoc.x - bounds.x, screenLoc.y);
					}
				}
				dragImg = SortedJTree.getDragImage(treeTable, tree, tree.getSelectionRows(), Arrays.asList(selectedPaths), hotspot, true);
			} else {
				dragImg = null;
			}
			dragImage = dragImg;
			dragImageOffset = hotspot;
			// Fields are set before the superclass starts the drag, so they are ready when Swing
			// asks for the image.
			super.exportAsDrag(comp, e, action);
			return;
		}

		@Override
		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors)
		{
			boolean canImport = false;  // Default:  Do NOT import!
			// Only import if this chart list is enabled.
			if (chartList != null && chartList.isEnabled()) {  // Does NOT check editable status
				// Look for the chart variable link flavor
				// somewhere in the list of DataFlavors provided.
				DataFlavor flav = null;
				boolean foundLinkFlavor = false;
				// The loop stops at the first link flavor, so flav then holds that flavor and its
				// map parameter is read below.
				for (int i = 0; i < transferFlavors.length && !foundLinkFlavor; i++) {
					flav = transferFlavors[i];
					foundLinkFlavor = flav != null && LinkHandler.ChartVariable.LINK_FLAVOR.equals(flav);
				}
				if (foundLinkFlavor) {
					ChartManager chartManager = chartList.getChartManager();
					if (chartManager != null) {
						// The flavor's "map" parameter must match the Chart Manager's Map ID.
						Object mapID = chartManager.getMapID();
						// The flavor's map parameter must equal this manager's map ID, so datasets
						// dragged from a chart list of a different map are refused.
						canImport = mapID != null && flav != null && mapID.equals(flav.getParameter("map"));
					}
				}
			}
			return canImport;
		}

		@Override
		protected Transferable createTransferable(JComponent c)
		{
			Transferable t = null;
			// Cleared at the start of each drag so a previous drop's target chart cannot suppress
			// removals in this one.
			droppedChartID = null;
			ChartManager chartManager = chartList.getChartManager();
			ListTreeTable chartListTable = chartList.getListTreeTable();
			if (chartListTable != null && chartManager != null && chartManager.isEnabled()) {
				TreePath[] selectedPaths = chartListTable.getTree().getSelectionPaths();
				if (selectedPaths != null) {
					// Map chart IDs to dataSet IDs so we end up
					// with a single Transferable containing everything.
					java.util.Map<Object, List<Object>> chartDatasetMapping = new HashMap<Object, List<Object>>(selectedPaths.length);
					TreeTableModel ttModel = chartListTable.getTreeTableModel();
					DefaultListTreeTableModel dlttModel;
					// Without a DefaultListTreeTableModel, a DefaultMutableTreeNode's user object
					// is used as the entry.
					if (ttModel instanceof DefaultListTreeTableModel) {
						dlttModel = (DefaultListTreeTableModel) ttModel;
					} else {
						dlttModel = null;
					}
					// Only dataset rows are collected; a selected chart row adds nothing. Example:
					// datasets d1 and d2 under chart A and d3 under chart B give {A: [d1, d2], B:
					// [d3]}.
					for (TreePath path : selectedPaths) {
						Object nodeValue = path.getLastPathComponent();
						if (nodeValue instanceof TreeNode) {
							if (dlttModel != null) {
								nodeValue = dlttModel.getListEntry((TreeNode) nodeValue);
							} else if (nodeValue instanceof DefaultMutableTreeNode) {
								nodeValue = ((DefaultMutableTreeNode) nodeValue).getUserObject();
							}
						}
						ListEntry listEntry = nodeValue instanceof ListEntry ? (ListEntry) nodeValue : null;
						if (listEntry instanceof ChartDataSet) {
							Object id = listEntry.getID();
							// The parent path's last node is the chart that owns the dataset.
							nodeValue = path.getParentPath().getLastPathComponent();
							if (nodeValue instanceof TreeNode) {
								if (dlttModel != null) {
									nodeValue = dlttModel.getListEntry((TreeNode) nodeValue);
								} else if (nodeValue instanceof DefaultMutableTreeNode) {
									nodeValue = ((DefaultMutableTreeNode) nodeValue).getUserObject();
								}
							}
							if (nodeValue instanceof ListEntry) {
								listEntry = (ListEntry) nodeValue;
								List<Object> datasets = chartDatasetMapping.get(listEntry.getID());
								if (datasets == null) {
									datasets = new LinkedList<Object>();
									chartDatasetMapping.put(listEntry.getID(), datasets);
								}
								datasets.add(id);
							}
						}
					}
					// A selection with no datasets yields no transferable, so no drag or copy
					// starts.
					if (chartDatasetMapping.size() > 0) {
						// The map ID travels with the data so canImport on the receiving side can
						// match it.
						t = LinkHandler.createChartVariableTransferable(chartManager.getMapID(), chartDatasetMapping);
					}
				}
			}
			return t;
		}

		@Override
		protected void exportDone(JComponent source, Transferable t, int action)
		{
			// Only a move removes anything; a copy leaves the source charts unchanged.
			if (action == MOVE && t.isDataFlavorSupported(LinkHandler.ChartVariable.LINK_FLAVOR)) {
				ChartManager chartManager = chartList.getChartManager();
				if (chartManager != null && chartManager.isEnabled()) {
					Object data;
					try {
						data = t.getTransferData(LinkHandler.ChartVariable.LINK_FLAVOR);
					} catch (Exception e) {
						data = null;
						CDebug.warn("ChartListPane", "Unexpected exception while getting transfer data from drop in Chart List.", e);
					}
					if (data instanceof java.util.Map) {
						// A move:  remove the dragged datasets from their old charts.
						@SuppressWarnings("unchecked")
						java.util.Map<Object, List<Object>> datasets = (java.util.Map<Object, List<Object>>) data;
						// Each dragged dataset is removed from the chart it was dragged out of,
						// using the same chart-to-dataset mapping the Transferable carried.
						// Datasets dropped back onto their own chart are kept.
						for (java.util.Map.Entry<Object, List<Object>> entry : datasets.entrySet()) {
							Object oldChartID = entry.getKey();
							// For a drop into this same pane, importData has already run and set
							// droppedChartID before this call; for a drop elsewhere it is null,
							// and every source chart loses its dragged datasets.
							if (oldChartID != null && !oldChartID.equals(droppedChartID)) {
								List<?> datasetIDs = entry.getValue();
								if (datasetIDs != null) {
									for (Object datasetID : datasetIDs) {
										chartManager.removeDataSet(oldChartID, datasetID);
									}
								}
							}
						}
					}
				}
			}
			// Cleared whatever the outcome, so the next drag starts with no leftover image or
			// target.
			dragImage = null;
			dragImageOffset = null;
			droppedChartID = null;
			return;
		}

		@Override
		public int getSourceActions(JComponent c)
		{
			// NONE when the pane is disabled; COPY_OR_MOVE needs an enabled, editable manager;
			// every other case, including a missing manager, allows only COPY.
			int action = NONE;
			if (chartList != null && chartList.isEnabled()) {
				ChartManager chartManager = chartList.getChartManager();
				if (chartManager != null && chartManager.isEnabled() && chartManager.isEditable()) {
					action = COPY_OR_MOVE;
				} else {
					action = COPY;  // Can only copy out of a read-only chart list.
				}
			}
			return action;
		}

		@Override
		public boolean importData(JComponent comp, Transferable t)
		{
			boolean success = false;
			// Nothing is imported unless the transferable offers the chart link flavor.
			if (t.isDataFlavorSupported(LinkHandler.ChartVariable.LINK_FLAVOR)) {
				ChartManager chartManager = chartList.getChartManager();
				ListTreeTable chartListTable = chartList.getListTreeTable();
				if (chartListTable != null && chartManager != null && chartList.isEnabled()) {
					// Add the dropped datasets to the chart under the mouse,
					// otherwise to the chart of the current selection.
					TreePath path = null;
					Point p = comp.getMousePosition();
					if (p != null) {
						if (comp != chartList) {
							p = SwingUtilities.convertPoint(comp, p, chartList);
						}
						path = chartListTable.getTree().getPathForLocation(p.x, p.y);
					}
					if (path == null) {  // Not a drop location that we can evaluate, assume it's a paste.
						path = chartListTable.getTree().getSelectionPath();
					}
					// Component 0 is the root, so at least two components are needed to reach a
					// chart, and a dataset row resolves to its chart. Example: the path root,
					// Chart A, d1 targets Chart A.
					if (path != null && path.getPathCount() > 1) {
						TreeModel treeModel = chartListTable.getTreeTableModel();
						Object nodeValue = path.getPathComponent(1);  // The top-level chart node.
						if (nodeValue instanceof TreeNode) {
							if (treeModel instanceof DefaultListTreeTableModel) {
								nodeValue = ((DefaultListTreeTableModel) treeModel).getListEntry((TreeNode) nodeValue);
							} else if (nodeValue instanceof DefaultMutableTreeNode) {
								nodeValue = ((DefaultMutableTreeNode) nodeValue).getUserObject();
							}
						}
						if (nodeValue instanceof ListEntry) {
							ListEntry listEntry = (ListEntry) nodeValue;
							Object data;
							try {
								data = t.getTransferData(LinkHandler.ChartVariable.LINK_FLAVOR);
							} catch (Exception e) {
								data = null;
								CDebug.warn("ChartListPane", "Exception while trying to drop a chart dataset into Charts view.", e);
							}
							if (data instanceof java.util.Map) {
								@SuppressWarnings("unchecked")
								java.util.Map<Object, List<Object>> datasets = (java.util.Map<Object, List<Object>>) data;
								Object newChartID = listEntry.getID();
								// Remembered for exportDone, which then keeps the datasets that
								// came from this same chart.
								droppedChartID = newChartID;
								for (java.util.Map.Entry<Object, List<Object>> entry : datasets.entrySet()) {
									Object oldChartID = entry.getKey();
									// Skip moving data sets back to the same chart.
									if (oldChartID != null && oldChartID.equals(newChartID)) {
										continue;
									}
									List<?> datasetIDs = entry.getValue();
									if (datasetIDs != null) {
										for (Object datasetID : datasetIDs) {
											chartManager.addDataSet(newChartID, datasetID);
											success = true;  // At least one link to add!
										}
									}
								}
							}
						}
					}
				}
			}
			// False when every dragged dataset came from the target chart or the data could not be
			// read, so nothing was added.
			return success;
		}

		@Override
		public Icon getVisualRepresentation(Transferable t)
		{
			Icon dragIcon;
			// Reuses the image prepared in exportAsDrag; a null image means no icon.
			Image dragImg = getDragImage();
			if (dragImg != null) {
				dragIcon = new ImageIcon(dragImg);
			} else {
				dragIcon = null;
			}
			return dragIcon;
		}

		@Override
		public Image getDragImage()
		{
			return dragImage;
		}

		@Override
		public Point getDragImageOffset()
		{
			return dragImageOffset;
		}
	}


	////////////////////////////////////////////////////////
	//
	//  define Actions
	//
	////////////////////////////////////////////////////////

	/**
	 * <p>Action whose enabled state follows the chart manager and the current selection.</p>
	 */
	private static abstract class ConnectedChartAction
	extends AbstractAction
	implements PropertyChangeListener, ListSelectionListener, Runnable
	{
		/**
		 * One delegate instance is used for every add and remove on the pane and on the manager,
		 * so a later removal matches the earlier registration.
		 */
		protected final PropertyChangeListener weakPropertyChangeDelegate = new WeakPropertyChangeDelegate(this);
		/**
		 * The pane whose table selection and manager decide this action's enabled state.
		 */
		protected final ChartListPane chartListPane;

		ConnectedChartAction(String name, ChartListPane pane)
		{
			super(name);
			chartListPane = pane;
			ListTreeTable table = chartListPane.getListTreeTable();
			// Selection changes on the table trigger a deferred re-evaluation through valueChanged
			// and run.
			table.getSelectionModel().addListSelectionListener(this);
			chartListPane.addPropertyChangeListener(CHART_MANAGER_PROPERTY, weakPropertyChangeDelegate);
			// Registers with whatever manager the pane has now, then evaluates the enabled state
			// once.
			syncWithChartManager();
			this.setEnabled(true);
		}

		@Override  // overrides javax.swing.Action.setEnabled
		public void setEnabled(boolean enabled)
		{
			// The argument is a request: false always disables, while true enables only if the
			// manager and the selection allow it.
			boolean isEnabled = enabled;
			if (isEnabled) {
				// Disable the action unless the selection contains an appropriate entry.
				JTreeTable chartlist = chartListPane.getListTreeTable();
				ChartManager chartManager = chartListPane.getChartManager();
				// Starts false and turns true only when a selected row's entry passes the
				// subclass's isEnabled test.
				isEnabled = false;
				if (chartManager != null && chartManager.isEnabled() && chartlist != null) {
					int[] rows = chartlist.getSelectedRows();
					TableModel tableModel = chartlist.getModel();
					int treeColumn = chartlist.getTreeColumn();
					// The view index of the tree column is converted to a model index for
					// getValueAt on the model; if the table reports no tree column, the first
					// model column whose class is TreeTableModel is used, and with none the action
					// stays disabled.
					if (treeColumn >= 0 && chartlist.isTreeColumn(treeColumn)) {
						treeColumn = chartlist.convertColumnIndexToModel(treeColumn);
					} else {
						treeColumn = -1;
						for (int i = 0; treeColumn < 0 && i < tableModel.getColumnCount(); i++) {
							if (tableModel.getColumnClass(i) == TreeTableModel.class) {
								treeColumn = i;
							}
						}
					}
					if (treeColumn >= 0) {
						// Example: rows 4 and 7 are selected, row 4 a chart and row 7 a dataset;
						// for a dataset-only action row 4 fails and row 7 enables it. Out-of-range
						// rows are skipped.
						for (int i = 0; !isEnabled && i < rows.length; i++) {  // will stop at the first appropriate list item
							int row = rows[i];
							if (row < chartlist.getRowCount() && row >= 0) {
								isEnabled = isEnabled((ListEntry) tableModel.getValueAt(row, treeColumn));
							}
						}
					}
				}
			}
			super.setEnabled(isEnabled);
		}

		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			// Only a manager swap moves the registrations, from the old manager to the new one;
			// enabled and editable events from the manager fall through to the re-evaluation
			// below.
			if (CHART_MANAGER_PROPERTY.equalsIgnoreCase(e.getPropertyName())) {
				ChartManager mgr = (ChartManager) e.getOldValue();
				if (mgr != null) {
					mgr.removePropertyChangeListener("enabled", weakPropertyChangeDelegate);
					mgr.removePropertyChangeListener("editable", weakPropertyChangeDelegate);
				}
				syncWithChartManager();
			}
			this.setEnabled(true);
		}

		/**
		 * True while a run is queued, so a burst of selection events queues only one run.
		 */
		private volatile boolean needRunEnabled = false;

		@Override
		public final void valueChanged(ListSelectionEvent e)
		{
			// Example: three selection events in a row queue a single run; the second and third
			// find the flag already set.
			boolean wasNeeded = needRunEnabled;
			needRunEnabled = true;
			if (!wasNeeded) {
				SwingUtilities.invokeLater(this);
			}
			return;
		}

		/**
		 * Re-evaluates the enabled state after a selection change.
		 */
		@Override
		public final void run()
		{
			// Cleared before evaluating, so a selection change during evaluation queues another
			// run.
			needRunEnabled = false;
			this.setEnabled(true);
			return;
		}


		/**
		 * <p>Listens to the current chart manager's enabled and editable properties.</p>
		 */
		protected void syncWithChartManager()
		{
			ChartManager chartManager = chartListPane.getChartManager();
			if (chartManager != null) {
				// Removing before adding keeps repeated calls, from the constructor and from each
				// manager change, from stacking duplicate registrations.
				chartManager.removePropertyChangeListener("enabled", weakPropertyChangeDelegate);
				chartManager.removePropertyChangeListener("editable", weakPropertyChangeDelegate);
				chartManager.addPropertyChangeListener("enabled", weakPropertyChangeDelegate);
				chartManager.addPropertyChangeListener("editable", weakPropertyChangeDelegate);
			}
			return;
		}


		/**
		 * Subclasses decide which entry types enable them, mostly with an instanceof test, which
		 * is also false for a null entry.
		 */
		protected abstract boolean isEnabled(ListEntry entry);
	}


	/**
	 * Deletes the selected charts; as a ChartListEditAction it is enabled only with an editable
	 * manager and a selected chart row.
	 */
	private static class DeleteChartAction
	extends ChartListEditAction
	{
		DeleteChartAction(ChartListPane pane)
		{
			super("delete-chart", pane);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			MultiListTable chartlist = chartListPane.getListTreeTable();
			if (chartlist != null) {
				int[] rows = chartlist.getSelectedRows();
				if (rows != null && rows.length > 0) {

					// Get the chart IDs of the rows.
					List<Object> idlist = new LinkedList<Object>();
					String lastName = null;
					ListEntry chartListEntry;
					// Model column 0 is looked up in view order, so the chart entry is read even
					// if the user has moved columns.
					int primaryColumn = chartlist.convertColumnIndexToView(0);
					for (int row : rows) {
						if (row < chartlist.getRowCount() && row >= 0) {
							chartListEntry = (ListEntry) chartlist.getValueAt(row, primaryColumn);
							// Dataset rows fail isEnabled and are skipped, so a mixed selection
							// deletes only its charts.
							if (isEnabled(chartListEntry)) {
								Object id = chartListEntry.getID();
								if (id != null) {
									lastName = chartListEntry.getName();
									idlist.add(id);
								}
							}
						}
					}
					ChartManager chartManager = chartListPane.getChartManager();
					if (chartManager != null && chartManager.isEnabled() && chartManager.isEditable()) {
						String chartIdentifier;
						// A single named chart is identified by its name; otherwise, including
						// when no row qualified, the count and both wordings go to
						// GUIResources.getPlural. Example: one chart named CPU gives CPU, two
						// charts give the plural wording.
						if (lastName != null && idlist.size() == 1) {
							chartIdentifier = lastName;
						} else {
							chartIdentifier
								= GUIResources.getPlural("label", idlist.size(),
														 "the selected chart",
														 "the selected charts");
						}
						// The IDs, the wording, the manager, its connection and this pane are
						// handed to the shared delete routine in the chart action package.
						com.dalteren.intermapper.chart.action.DeleteChartAction.deleteChart(idlist, chartIdentifier,
																																								chartManager, chartManager.getConnection(), chartListPane);
					}
				}
			}
			return;
		}

		@Override
		protected boolean isEnabled(ListEntry entry)
		{
			return entry instanceof ChartListEntry;
		}
	}


	/**
	 * Example: with only datasets selected, delete-chart is disabled and remove-dataset runs; when
	 * neither is enabled, the key does nothing.
	 */
	private static class DeleteKeyAction
		extends AbstractAction
	{
		private final Action deleteChartAction;
		private final Action removeDatasetAction;

		DeleteKeyAction(Action deleteChartAction,
										Action removeDatasetAction)
		{
			super();
			this.deleteChartAction = deleteChartAction;
			this.removeDatasetAction = removeDatasetAction;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (deleteChartAction.isEnabled()) {  // Charts
				deleteChartAction.actionPerformed(e);
			} else if (removeDatasetAction.isEnabled()) {  // Data Sets
				removeDatasetAction.actionPerformed(e);
			}
		}
	}


	/**
	 * Shows the devices behind the selected datasets on the map; chart rows are ignored.
	 */
	private static class ChartListShowDeviceOnMapAction
		extends ConnectedChartAction
	{
		ChartListShowDeviceOnMapAction(ChartListPane pane)
		{
			super("show-device", pane);
		}
	
		@Override
		public void actionPerformed(ActionEvent e)
		{
			JTreeTable chartlist = chartListPane.getListTreeTable();  // Chart Device List widget
			if (chartlist != null) {
	
				int[] rows = chartlist.getSelectedRows();
				if (rows != null && rows.length > 0) {
	
					JTree tree = chartlist.getTree();
					TreePath[] selectedPaths = tree.getSelectionPaths();
					if (selectedPaths != null) {
	
						List<Object> targets = new LinkedList<Object>();
						TreeModel treemodel = tree.getModel();
						// The sorter wrapper is unwrapped so the node-to-entry lookup runs on the
						// underlying model.
						if (treemodel instanceof TreeSorter) {
							treemodel = ((TreeSorter) treemodel).getModel();
						}
						for (TreePath path : selectedPaths) {
							Object value = path.getLastPathComponent();
							if (value instanceof TreeNode) {
								if (treemodel instanceof DefaultListTreeTableModel) {
									value = ((DefaultListTreeTableModel) treemodel).getListEntry((TreeNode) value);
								} else if (value instanceof DefaultMutableTreeNode) {
									value = ((DefaultMutableTreeNode) value).getUserObject();
								}
							}
							ListEntry listEntry = value instanceof ListEntry ? (ListEntry) value : null;
							if (listEntry instanceof ChartDataSet) {
								value = ((ChartDataSet) listEntry).getTarget();  // Show ID, not name!
								targets.remove(value);  // Remove duplicate selections for multiple interfaces!
								targets.add(value);
							}
						}
						ChartManager chartManager = chartListPane.getChartManager();
						if (targets.size() > 0 && chartManager != null && chartManager.isEnabled()) {
							boolean notShowingAny = true;  // Not showing any yet!
							for (Object targetID : targets) {
								// The third argument is false for the first target and true for
								// each later one. Example: targets X and Y call showDataSource(X,
								// null, false) and then showDataSource(Y, null, true).
								chartManager.showDataSource(targetID, null, !notShowingAny);
								notShowingAny = false;
							}
						}
					}
				}
			}
			return;
		}
	
		@Override
		protected boolean isEnabled(ListEntry entry)
		{
			return entry instanceof ChartDataSet;
		}
	}


	private static class ShowStatusWindowAction
	extends ConnectedChartAction
	{
		/**
		 * Resolves targets to their device or interface nodes when opening status windows.
		 */
		private final DeviceInterfaceTreeTableModel deviceInterfaceTableModel;

		ShowStatusWindowAction(DeviceInterfaceTreeTableModel ttModel, ChartListPane pane)
		{
			super("show-popup", pane);
			deviceInterfaceTableModel = ttModel;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			JTreeTable chartlist = chartListPane.getListTreeTable();
			if (chartlist != null) {
				int[] rows = chartlist.getSelectedRows();
				if (rows != null && rows.length > 0) {
					// A set drops repeated targets, so two selected datasets with the same target
					// open one window; the order of the windows is unspecified.
					Set<Object> targets = new HashSet<Object>();
					JTree tree = chartlist.getTree();
					TreePath[] selectedPaths = tree.getSelectionPaths();
					if (selectedPaths != null) {
						TreeModel treemodel = tree.getModel();
						if (treemodel instanceof TreeSorter) {
							treemodel = ((TreeSorter) treemodel).getModel();
						}
						for (TreePath path : selectedPaths) {
							Object value = path.getLastPathComponent();
							if (value instanceof TreeNode) {
								if (treemodel instanceof DefaultListTreeTableModel) {
									value = ((DefaultListTreeTableModel) treemodel).getListEntry((TreeNode) value);
								} else if (value instanceof DefaultMutableTreeNode) {
									value = ((DefaultMutableTreeNode) value).getUserObject();
								}
							}
							ListEntry listEntry = value instanceof ListEntry ? (ListEntry) value : null;
							if (listEntry instanceof ChartDataSet) {
								value = ((ChartDataSet) listEntry).getTarget();  // Show ID, not name!
								targets.add(value);
							}
						}
						showStatusWindows(targets);
					}
				}
			}
			return;
		}

		@Override
		protected boolean isEnabled(ListEntry entry)
		{
			return entry instanceof ChartDataSet;
		}

		/**
		 * <p>Opens a status window for each of the targets, cascading
		 * from the selected row of the chart list.</p>
		 * @param  targets  Iterable of target IDs.
		 */
		protected void showStatusWindows(Iterable<?> targets)
		{
			// Success only means the manager and map were usable; unresolved targets are skipped
			// silently, and error feedback appears only when no window could be attempted.
			boolean success = false;
			ChartManager chartManager = chartListPane.getChartManager();
			if (chartManager != null && chartManager.isEnabled()) {
				Map map = chartManager.getMap();
				if (map != null && map.isEnabled()) {
					JTreeTable table = chartListPane.getListTreeTable();
					Rectangle cellRect = table.getCellRect(table.getSelectedRow(), 0, false);
					Point pt = cellRect.getLocation();
					Point p = table.getLocationOnScreen();
					// Example: a selected cell at (0, 40) in a table on screen at (100, 200) gives
					// (102, 242); the 20-pixel step back is undone before the first window, which
					// opens there, and each later window opens 20 pixels further right and down.
					pt.translate(p.x + 2, p.y + 2);
					pt.x -= 20;
					pt.y -= 20;
					for (Object target : targets) {
						TreeNode node = deviceInterfaceTableModel.findNode(target);
						ListEntry entry;
						entry = null;
						if (node != null) {
							TreeNode parentNode = node.getParent();
							if (parentNode != null) {
								// Prefer the parent device entry, if it has an ID.
								ListEntry deviceEntry = deviceInterfaceTableModel.getListEntry(parentNode);
								if (deviceEntry != null && deviceEntry.getID() != null) {
									entry = deviceEntry;
									node = parentNode;
									// The popup is then opened for the device ID rather than the
									// interface ID.
									target = entry.getID();
								}
							}
							if (entry == null) {
								entry = deviceInterfaceTableModel.getListEntry(node);
							}
						}
						if (entry == null) {
							// Fall back on looking the ID up in the underlying list model.
							ListModel listModel = deviceInterfaceTableModel.getListModel();
							if (listModel instanceof KaliList) {
								entry = ((KaliList) listModel).findID(target);
							}
						}
						if (entry != null) {
							// The offset advances only for resolved targets, so skipped targets
							// leave no gap in the cascade.
							pt.x += 20;
							pt.y += 20;
							IMConnection conn = chartManager.getConnection();
							// With no connection the flag is false; otherwise a server version
							// check sets it, and the flag selects the status pane type.
							boolean canUseJfx = (conn != null) ? !conn.isServerVersionOlderThan("999.9") : false;
							map.openPopupDialog(pt, target, StatusPaneFactory.currentStatusPaneType(canUseJfx));
						}
					}
					// Set even if no target resolved, so the feedback below appears only when the
					// manager or the map was unavailable.
					success = true;
				}
			}
			if (!success) {
				CDebug.provideErrorFeedback(chartListPane);
			}
			return;
		}
	}


	/**
	 * Makes the chart of each selected row visible, whether the row is the chart itself or one of
	 * its datasets.
	 */
	private static class ShowSelectedChartAction
		extends ConnectedChartAction
	{
		ShowSelectedChartAction(ChartListPane pane)
		{
			super("open-chart", pane);
		}
	
		@Override
		public void actionPerformed(ActionEvent e)
		{
			JTreeTable chartlist = chartListPane.getListTreeTable();
			if (chartlist != null) {
				int[] rows = chartlist.getSelectedRows();
				if (rows != null && rows.length > 0) {
					ChartManager chartManager = chartListPane.getChartManager();
					if (chartManager != null && chartManager.isEnabled()) {
						TreePath[] selectedPaths = chartlist.getTree().getSelectionPaths();
						if (selectedPaths != null) {

							TreeTableModel treemodel = chartlist.getTreeTableModel();
							List<Object> idList = new LinkedList<Object>();
							for (TreePath path : selectedPaths) {
								Object nodeValue = path.getPathComponent(1);  // The top-level chart node.
								if (nodeValue instanceof TreeNode) {
									if (treemodel instanceof DefaultListTreeTableModel) {
										nodeValue = ((DefaultListTreeTableModel) treemodel).getListEntry((TreeNode) nodeValue);
									} else if (nodeValue instanceof DefaultMutableTreeNode) {
										nodeValue = ((DefaultMutableTreeNode) nodeValue).getUserObject();
									}
								}
								if (nodeValue instanceof ListEntry) {
									ListEntry listEntry = (ListEntry) nodeValue;
									idList.add(listEntry.getID());
								}
							}
							// A chart with several selected datasets appears once per dataset in
							// the list, so setVisible may be called for it more than once.
							for (Object chartID : idList) {
								if (chartID != null) {
									chartManager.setVisible(chartID, true);
								}
							}
						}
					}
				}
			}
		}
	
		@Override
		protected boolean isEnabled(ListEntry entry)
		{
			// Any entry enables it, since chart rows and dataset rows both lead to a chart.
			return true;
		}
	}


	/**
	 * Base for actions that change charts: the manager must be editable before the selection test
	 * in ConnectedChartAction runs.
	 */
	abstract static class ChartListEditAction
		extends ConnectedChartAction
	{
		ChartListEditAction(String name, ChartListPane pane)
		{
			super(name, pane);
		}
	
		/**
		 * Disables the action when the ChartManager is missing or not
		 * editable, otherwise runs the usual enabled checks.
		 */
		@Override  // overrides javax.swing.Action.setEnabled
		public void setEnabled(boolean enabled)
		{
			boolean isEnabled = enabled;
			if (isEnabled) {
				ChartManager chartManager = chartListPane.getChartManager();
				// Example: a read-only manager gives false here, and false passed upward disables
				// the action without checking the selection.
				isEnabled = (chartManager != null && chartManager.isEditable());
			}
			super.setEnabled(isEnabled);
		}
	}


	/**
	 * Starts an edit of the tree cell in the selected row, enabled only when that single row is a
	 * chart.
	 */
	private static class RenameChartAction
		extends ChartListEditAction
	{
		RenameChartAction(ChartListPane pane)
		{
			super("rename-chart", pane);
		}

		/**
		 * Enabled only when the table has a tree column and exactly one row is selected.
		 */
		@Override
		public void setEnabled(boolean enabled)
		{
			boolean isEnabled = enabled;
			JTreeTable chartlist = chartListPane.getListTreeTable();  // Chart List widget
			if (isEnabled && chartlist != null) {
				int treeColumn = chartlist.getTreeColumn();
				isEnabled = (treeColumn >= 0 && chartlist.isTreeColumn(treeColumn));
			}
			// The tree-column and single-row results are passed on as the request, so
			// ChartListEditAction and ConnectedChartAction still apply the editable and selection
			// tests. Example: two selected charts disable it even with an editable manager.
			super.setEnabled(isEnabled
											 && chartlist != null && chartlist.getSelectedRowCount() == 1);
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			JTreeTable chartlist = chartListPane.getListTreeTable();
			if (chartlist != null) {
				int row = chartlist.getSelectedRow();
				if (row >= 0) {
					// Opens the tree column's editor, which the constructor may have limited to
					// 255 characters.
					chartlist.editCellAt(chartlist.getSelectedRow(), chartlist.getTreeColumn());
				}
			}
			return;
		}

		@Override
		protected boolean isEnabled(ListEntry entry)
		{
			return entry instanceof ChartListEntry;
		}
	}


	/**
	 * Exports each selected dataset, passing its name, its chart ID, its own ID and the manager's
	 * connection to the shared export routine.
	 */
	private static class ExportDataSetAction
		extends ConnectedChartAction
	{
		ExportDataSetAction(ChartListPane pane)
		{
			super("export-dataset", pane);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			JTreeTable chartlist = chartListPane.getListTreeTable();
			if (chartlist != null) {
	
				int[] rows = chartlist.getSelectedRows();
				if (rows != null && rows.length > 0) {
	
					// Group the selected datasets by chart ID.
					JTree tree = chartlist.getTree();
					TreePath[] selectedPaths = tree.getSelectionPaths();
					if (selectedPaths != null) {
						// Keys are chart IDs; the values keep the dataset entries, not just their
						// IDs, so the names are available for export.
						java.util.Map<Object, List<ListEntry>> chartDatasetMapping = new HashMap<Object, List<ListEntry>>(rows.length);

						TreeModel treemodel = tree.getModel();
						if (treemodel instanceof TreeSorter) {
							treemodel = ((TreeSorter) treemodel).getModel();
						}
						for (TreePath path : selectedPaths) {
							Object nodeValue = path.getLastPathComponent();
							if (nodeValue instanceof TreeNode) {
								if (treemodel instanceof DefaultListTreeTableModel) {
									nodeValue = ((DefaultListTreeTableModel) treemodel).getListEntry((TreeNode) nodeValue);
								} else if (nodeValue instanceof DefaultMutableTreeNode) {
									nodeValue = ((DefaultMutableTreeNode) nodeValue).getUserObject();
								}
							}
							ListEntry listEntry = nodeValue instanceof ListEntry ? (ListEntry) nodeValue : null;
							if (listEntry instanceof ChartDataSet) {
								// The dataset is kept aside because listEntry is reused below for
								// its parent chart.
								ListEntry dataset = listEntry;
								nodeValue = path.getParentPath().getLastPathComponent();
								if (nodeValue instanceof TreeNode) {
									if (treemodel instanceof DefaultListTreeTableModel) {
										nodeValue = ((DefaultListTreeTableModel) treemodel).getListEntry((TreeNode) nodeValue);
									} else if (nodeValue instanceof DefaultMutableTreeNode) {
										nodeValue = ((DefaultMutableTreeNode) nodeValue).getUserObject();
									}
								}
								if (nodeValue instanceof ListEntry) {
									listEntry = (ListEntry) nodeValue;
									List<ListEntry> datasets = chartDatasetMapping.get(listEntry.getID());
									if (datasets == null) {
										datasets = new LinkedList<ListEntry>();
										chartDatasetMapping.put(listEntry.getID(), datasets);
									}
									datasets.add(dataset);
								}
							}
						}
						ChartManager chartManager = chartListPane.getChartManager();
						if (chartDatasetMapping.size() > 0 && chartManager != null && chartManager.isEnabled()) {
							for (java.util.Map.Entry<?, List<ListEntry>> entry : chartDatasetMapping.entrySet()) {
								Object id = entry.getKey();
								List<ListEntry> datasets = entry.getValue();
								if (datasets != null && !datasets.isEmpty()) {
									// One export call per dataset. Example: d1 and d2 under chart
									// A make two calls, both with A's ID.
									for (ListEntry datasetEntry : datasets) {
										com.dalteren.intermapper.chart.action.ExportDataSetAction.exportDataSet(datasetEntry.getName(), id,
																																														datasetEntry.getID(), chartManager.getConnection());
									}
								}
							}
						}
					}
				}
			}
		}

		@Override
		protected boolean isEnabled(ListEntry entry)
		{
			return entry instanceof ChartDataSet;
		}
	}


	private static class RemoveDataSetAction
		extends ChartListEditAction
	{
		RemoveDataSetAction(ChartListPane pane)
		{
			super("remove-dataset", pane);
		}
	
		/**
		 * Removes the selected datasets from their charts after asking for confirmation.
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			JTreeTable chartlist = chartListPane.getListTreeTable();
			if (chartlist != null) {
	
				int[] rows = chartlist.getSelectedRows();
				// Counts the datasets actually grouped, which picks singular or plural text in the
				// dialog. Example: one dataset gives Remove Dataset, three give Remove Datasets.
				int numDatasets = 0;  // Track for text strings.
				if (rows != null && rows.length > 0) {
	
					// Group the selected dataset IDs by chart ID.
					JTree tree = chartlist.getTree();
					TreePath[] selectedPaths = tree.getSelectionPaths();
					if (selectedPaths != null) {
						java.util.Map<Object, List<Object>> chartDatasetMapping = new HashMap<Object, List<Object>>(rows.length);
						TreeModel treemodel = tree.getModel();
						if (treemodel instanceof TreeSorter) {
							treemodel = ((TreeSorter) treemodel).getModel();
						}
						for (TreePath path : selectedPaths) {
							Object nodeValue = path.getLastPathComponent();
							if (nodeValue instanceof TreeNode) {
								if (treemodel instanceof DefaultListTreeTableModel) {
									nodeValue = ((DefaultListTreeTableModel) treemodel).getListEntry((TreeNode) nodeValue);
								} else if (nodeValue instanceof DefaultMutableTreeNode) {
									nodeValue = ((DefaultMutableTreeNode) nodeValue).getUserObject();
								}
							}
							ListEntry listEntry = nodeValue instanceof ListEntry ? (ListEntry) nodeValue : null;
							// isEnabled limits grouping to dataset rows, so selected chart rows
							// are ignored.
							if (listEntry != null && isEnabled(listEntry)) {
								Object id = listEntry.getID();
								nodeValue = path.getParentPath().getLastPathComponent();
								if (nodeValue instanceof TreeNode) {
									if (treemodel instanceof DefaultListTreeTableModel) {
										nodeValue = ((DefaultListTreeTableModel) treemodel).getListEntry((TreeNode) nodeValue);
									} else if (nodeValue instanceof DefaultMutableTreeNode) {
										nodeValue = ((DefaultMutableTreeNode) nodeValue).getUserObject();
									}
								}
								if (nodeValue instanceof ListEntry) {
									listEntry = (ListEntry) nodeValue;
									List<Object> datasets = chartDatasetMapping.get(listEntry.getID());
									if (datasets == null) {
										datasets = new LinkedList<Object>();
										chartDatasetMapping.put(listEntry.getID(), datasets);
									}
									datasets.add(id);
									numDatasets++;
								}
							}
						}
						ChartManager chartManager = chartListPane.getChartManager();
						if (chartDatasetMapping.size() > 0 && chartManager != null && chartManager.isEnabled()
								&& chartManager.isEditable()) {
	
							// Confirm the removal with the user.
							Object cancelChoice = GUIResources.getText("button", "Cancel");
							Object deleteChoice = GUIResources.getPlural("button", numDatasets, "Remove Dataset", "Remove Datasets");
							// Remove is placed first, so choosing it returns index 0, which equals
							// JOptionPane.OK_OPTION; any other result, including Cancel, removes
							// nothing.
							Object[] options = new Object[] { deleteChoice, cancelChoice };
							final int choice = OptionDialogFactory.getOptionNow(chartListPane,
								GUIResources.getPlural("errors", numDatasets, "Are you sure you want to remove the selected dataset from this chart?", "Are you sure you want to remove the selected datasets from this chart?"),
								GUIResources.getText("errors", "The data will be lost if it is not part of another chart."),
								GUIResources.getPlural("errors", numDatasets, "Remove Dataset from Chart", "Remove Datasets from Chart"),
								JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, options, cancelChoice,
								CGenericDialog.DOCUMENT_MODAL, true);  // DOCUMENT modal!
		
							if (choice == JOptionPane.OK_OPTION) {
								// Remove the Data Set IDs from their Charts
								for (java.util.Map.Entry<?, List<Object>> entry : chartDatasetMapping.entrySet()) {
									Object id = entry.getKey();
									List<Object> datasets = entry.getValue();
									if (datasets != null && !datasets.isEmpty()) {
										for (Object datasetID : datasets) {
											chartManager.removeDataSet(id, datasetID);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	
		@Override
		protected boolean isEnabled(ListEntry entry)
		{
			return entry instanceof ChartDataSet;
		}
	}


	/**
	 * Same single-row tree-cell edit as RenameChartAction, but enabled by a dataset row.
	 */
	private static class RenameDataSetAction
		extends ChartListEditAction
	{
		RenameDataSetAction(ChartListPane pane)
		{
			super("rename-dataset", pane);
		}

		/**
		 * Enabled only when the table has a tree column and exactly one row is selected.
		 */
		@Override
		public void setEnabled(boolean enabled)
		{
			boolean isEnabled = enabled;
			JTreeTable chartlist = chartListPane.getListTreeTable();  // Chart List widget
			if (isEnabled && chartlist != null) {
				int treeColumn = chartlist.getTreeColumn();
				isEnabled = (treeColumn >= 0 && chartlist.isTreeColumn(treeColumn));
			}
			super.setEnabled(isEnabled
											 && chartlist != null && chartlist.getSelectedRowCount() == 1);
		}
	
		@Override
		public void actionPerformed(ActionEvent e)
		{
			JTreeTable chartlist = chartListPane.getListTreeTable();
			if (chartlist != null) {
				int row = chartlist.getSelectedRow();
				if (row >= 0) {
					chartlist.editCellAt(chartlist.getSelectedRow(), chartlist.getTreeColumn());
				}
			}
			return;
		}

		@Override
		protected boolean isEnabled(ListEntry entry)
		{
			return entry instanceof ChartDataSet;
		}
	}


	/**
	 * Sends requests that delete stored data of the selected datasets over the manager's
	 * connection, from time 0 up to an end time from DeleteChartDataAction.getChartDeletionTime.
	 */
	private static class DeleteDataAction
		extends ChartListEditAction
	{
		DeleteDataAction(ChartListPane pane)
		{
			super("delete-data", pane);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Deletes the stored data of the selected datasets, keeping the datasets in their charts.
			ChartManager chartManager = chartListPane.getChartManager();
			JTreeTable chartlist = chartListPane.getListTreeTable();
			// The manager must still be enabled and editable when the action runs, not only when
			// it was enabled.
			if (chartlist != null && chartManager != null && chartManager.isEnabled() && chartManager.isEditable()) {
				int[] rows = chartlist.getSelectedRows();
				if (rows != null && rows.length > 0) {
					JTree tree = chartlist.getTree();
					TreePath[] selectedPaths = tree.getSelectionPaths();
					if (selectedPaths != null) {
						java.util.Map<Object, List<Object>> chartDatasetMapping = new HashMap<Object, List<Object>>(rows.length);
						TreeModel treemodel = tree.getModel();
						if (treemodel instanceof TreeSorter) {
							treemodel = ((TreeSorter) treemodel).getModel();
						}
						for (TreePath path : selectedPaths) {
							Object nodeValue = path.getLastPathComponent();
							if (nodeValue instanceof TreeNode) {
								if (treemodel instanceof DefaultListTreeTableModel) {
									nodeValue = ((DefaultListTreeTableModel) treemodel).getListEntry((TreeNode) nodeValue);
								} else if (nodeValue instanceof DefaultMutableTreeNode) {
									nodeValue = ((DefaultMutableTreeNode) nodeValue).getUserObject();
								}
							}
							ListEntry listEntry = nodeValue instanceof ListEntry ? (ListEntry) nodeValue : null;
							if (listEntry != null && isEnabled(listEntry)) {
								Object id = listEntry.getID();
								nodeValue = path.getParentPath().getLastPathComponent();
								if (nodeValue instanceof TreeNode) {
									if (treemodel instanceof DefaultListTreeTableModel) {
										nodeValue = ((DefaultListTreeTableModel) treemodel).getListEntry((TreeNode) nodeValue);
									} else if (nodeValue instanceof DefaultMutableTreeNode) {
										nodeValue = ((DefaultMutableTreeNode) nodeValue).getUserObject();
									}
								}
								if (nodeValue instanceof ListEntry) {
									listEntry = (ListEntry) nodeValue;
									List<Object> datasetIDs = chartDatasetMapping.get(listEntry.getID());
									if (datasetIDs == null) {
										datasetIDs = new LinkedList<Object>();
										chartDatasetMapping.put(listEntry.getID(), datasetIDs);
									}
									datasetIDs.add(id);
								}
							}
						}
						if (chartDatasetMapping.size() > 0) {
							// A negative result stops here with no request; zero is replaced by a
							// default below; a positive value is used as given.
							long endTime = DeleteChartDataAction.getChartDeletionTime(chartlist);
							if (endTime >= 0) {
								long startTime = 0;
								// Example: at 5,000,123 ms the default end time is 5,000 + 10 =
								// 5,010 seconds.
								if (endTime == 0) {
									// Default to just past the current time, in seconds.
									endTime = System.currentTimeMillis() / 1000 + 10;  // +10 seconds into the future
								}
								IMConnection connection = chartManager.getConnection();
								// Nothing is sent without a live connection, and the grouped
								// selection is then dropped.
								if (connection != null && connection.isConnected()) {
									Version protocolVersion = connection.getProtocolVersion();
									// Example: d1 and d2 in chart A and d3 in chart B make two
									// requests in this branch and three in the older-protocol
									// branch below.
									if (protocolVersion != null && protocolVersion.compareTo("1.4") >= 0) {
										// Protocol 1.4 and later:  one request per chart.
										for (java.util.Map.Entry<?, List<Object>> entry : chartDatasetMapping.entrySet()) {
											Object chartID = entry.getKey();
											List<Object> datasetIDs = entry.getValue();
											List<DataSet> datasets = null;
											if (datasetIDs != null && !datasetIDs.isEmpty()) {
												StripChartWindow chartWin = chartManager.getStripChartWindow(chartID);
												if (chartWin != null) {
													StripChart chart = chartWin.getStripChart();
													if (chart != null) {
														DataSetList datasetList = chart.getModel();
														// DataSet objects are looked up only when the
														// manager has a window for the chart and its model
														// has entries; otherwise null is passed and only the
														// IDs describe the datasets.
														if (datasetList != null && datasetList.getSize() > 0) {
															datasets = new LinkedList<DataSet>();
															for (Object datasetID : datasetIDs) {
																DataSet dataset = datasetList.findID(datasetID);
																if (dataset != null) {
																	datasets.add(dataset);
																}
															}
														}
													}
												}
												DeleteChartDataAction.deleteChartData(chartID, datasetIDs, datasets,
																																		 startTime, endTime, connection);
											}
										}
									} else {
										// Older protocols:  one request per dataset.
										for (java.util.Map.Entry<?, List<Object>> entry : chartDatasetMapping.entrySet()) {
											Object chartID = entry.getKey();
											List<Object> datasetIDs = entry.getValue();
											if (datasetIDs != null && !datasetIDs.isEmpty()) {
												for (Object datasetID : datasetIDs) {
													List<DataSet> datasets = null;
													StripChartWindow chartWin = chartManager.getStripChartWindow(chartID);
													if (chartWin != null) {
														StripChart chart = chartWin.getStripChart();
														if (chart != null) {
															DataSetList datasetList = chart.getModel();
															if (datasetList != null && datasetList.getSize() > 0) {
																DataSet dataset = datasetList.findID(datasetID);
																if (dataset != null) {
																	datasets = Collections.singletonList(dataset);
																}
															}
														}
													}
													// Each request carries one dataset ID and at most
													// one DataSet, found the same way as in the
													// per-chart branch.
													DeleteChartDataAction.deleteChartData(chartID, Collections.singletonList(datasetID), datasets,
																																							 startTime, endTime, connection);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			return;
		}
	
		@Override
		protected boolean isEnabled(ListEntry entry)
		{
			return entry instanceof ChartDataSet;
		}
	}

}
