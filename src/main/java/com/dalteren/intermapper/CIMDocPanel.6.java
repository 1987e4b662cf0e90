package com.dalteren.intermapper;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.GenericToggleButton;
import com.dalteren.gui.swing.action.ToggleAction;
import com.dalteren.gui.swing.treetable.DefaultListTreeTableModel;
import com.dalteren.gui.swing.treetable.JTreeTable;
import com.dalteren.gui.swing.treetable.ListTreeTableModel;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DataTypeListPane;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.intermapper.vertexlist.DeviceListTable;
import com.dalteren.intermapper.vertexlist.DeviceListToolBar;
import com.dalteren.intermapper.vertexlist.DeviceNotifierListTable;
import com.dalteren.intermapper.vertexlist.DeviceTreeTableModel;
import com.dalteren.intermapper.vertexlist.FilteredDeviceTreeTableModel;
import com.dalteren.intermapper.vertexlist.NotifierTreeTableModel;
import com.dalteren.intermapper.vertexlist.action.ChangeViewAction;
import com.dalteren.intermapper.vertexlist.action.DatasetViewAction;
import com.dalteren.intermapper.vertexlist.map.MapDeviceList;
import com.dalteren.intermapper.vertexlist.map.MapDeviceListTableModel;
import com.dalteren.intermapper.vertexlist.map.MapNotifierListTable;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.xml.XMLName;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Device list pane for a map document. It keeps the map's vertex selection and the list and
 * tree-table selections in sync, and builds the map-mode toolbar.
 */
public final class CIMDocPanel
	extends DeviceListPane
	implements ItemListener, KaliEventListener, PropertyChangeListener, ActionListener
{
	public static final Icon WRITE_ICON = CUtils.getImageIcon("/com/dalteren/resource/mode_write_16.png");
	public static final Icon READ_ONLY_ICON = CUtils.getImageIcon("/com/dalteren/resource/mode_read_only_16.png");
	/**
	 * The disabled icons are grayed copies of the same images. The cast requires getImageIcon to
	 * return an ImageIcon.
	 */
	public static final Icon DISABLED_WRITE_ICON = new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)WRITE_ICON).getImage()));
	public static final Icon DISABLED_READ_ONLY_ICON = new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)READ_ONLY_ICON).getImage()));

	private DeviceListPane.ListSummaryLabeller chartsTotalListener = null;

	private LayoutAnimator mapLayouter;

	private AutoLayoutKaliUpdateProxy autoLayoutUpdateProxy;

	/**
	 * initToolBar overwrites this with the slot where the map-view button was actually inserted.
	 */
	private short MAPVIEW_ICON_INDEX = 2; // toolbar index of the map-view button

	/**
	 * Stop animating the map layout.
	 */
	public void stopAutoLayout()
	{
		// The field is read once, so the null check and setContinuous act on the same layouter.
		LayoutAnimator layouter = this.mapLayouter;
		if  (layouter != null)
		{
			if  (this.autoLayoutUpdateProxy != null)
			{
				Map map = getMap();
				if  (map != null)
				{
					if  (this.autoLayoutUpdateProxy != null)
					{
						this.autoLayoutUpdateProxy.stop();
					}
					else
					{
						IMConnection conn = getServer();
						if  (conn != null)
						{
							Object graphID = map.getID();
							java.util.Map<XMLName, Object> attributes = graphID != null ? new HashMap<XMLName, Object>(4) : null;
							if  (graphID != null)
							{
								attributes.put(XMLName.getInstance(KaliUpdate.OBJECT_ID), graphID.toString());
							}
							conn.addKaliUpdateListener(graphID, attributes, map, AutoLayoutKaliUpdateProxy.LAYOUT_KALI_UPDATES);
						}
					}
				}
				// The proxy is cleared after stopping, so a second call skips this block.
				this.autoLayoutUpdateProxy = null;
			}

			layouter.setContinuous(false);
		}

		// One last layout pass always runs, even when nothing was animating. It does nothing when
		// no layouter is set.
		doAutoMapLayout(); // make sure map layout is done
	}

	/**
	 * Repack the map.
	 */
	protected void doAutoMapLayout()
	{
		if  (this.mapLayouter != null)
		{
			this.mapLayouter.update();
		}
	}

	/*
	 * Update view.
	 */
	// WARNING: table needs to be non-null
	protected void copySelection(Map map, DeviceListTable table)
	{
		// Sync the device list table
		int numSelected = getSelectedVertexCount();
		// Row selection changes made below would otherwise reach the selection listener while the
		// copy is in progress. Events stay ignored until the copy is finished.
		this.selectionListener.setIgnoreEvents(true);

		if (numSelected == map.getVertexCount())
		{
			table.selectAll();
		}
		else
		{
			table.clearSelection();
			// Now find the selected rows and add them to the table column selection model.

			if (numSelected > 0)
			{
				TreeTableModel treeTableModel = table.getTreeTableModel();
				// For this model, vertices are matched to rows by vertex ID and tree path.
				// getRowForPath returns -1 for a node under a collapsed parent, and such rows are
				// skipped.
				if  (treeTableModel instanceof MapDeviceListTableModel)
				{
					MapDeviceListTableModel mapTableModel = (MapDeviceListTableModel) treeTableModel;
					Iterator<Vertex2D> selectedItems = map.getSelectedVertices();
					JTree tree = table.getTree();
					while (selectedItems.hasNext())
					{
						Vertex2D vertex = selectedItems.next();
						// Only vertices whose type is 0 are ever added to the table selection.
						if (vertex != null && vertex.getType() == 0)
						{
							DeviceListEntry entry = mapTableModel.findVertexID(vertex.getID());
							if  (entry != null)
							{
								TreeNode node = mapTableModel.getNode(entry);
								if  (node != null)
								{
									int row = tree.getRowForPath(new TreePath(ListTreeTableModel.getPath(node)));
									if (row >= 0)
									{
										table.addRowSelectionInterval(row, row);
									}
								}
							}
						}
					}
				}
				else
				{
					// Rows are walked in order, and the loop stops once j reaches the selected
					// count. The scan ends early when the selected devices come first.
					int numRows = table.getRowCount();

					for (int i = 0, j = 0; i < numRows && j < numSelected; ++i)
					{
						Vertex2D vertex = getDeviceAtRow(map, table, i);
						if (vertex != null)
						{
							if (map.isSelected(vertex))
							{
								table.addRowSelectionInterval(i, i);
								++j;
							}
						}
					}
				}
			}
		}

		this.selectionListener.setIgnoreEvents(false);
		// A change is fired only when the selected-vertex count differs from the one taken at
		// entry. Swapping which vertices are selected without changing the count fires nothing.
		if (numSelected != getSelectedVertexCount())
		{
			fireSelectionChanged();
		}
	}

	/*
	 * Update view.
	 */
	// WARNING: table needs to be non-null
	protected void copySelection(DeviceListTable table, Map map)
	{
		int numSelected = getSelectedVertexCount();

		this.selectionListener.setIgnoreEvents(true);
		// The adjusting flag brackets the selectNone and all per-row selects, and is cleared again
		// below.
		map.setSelectionIsAdjusting(true);
		map.selectNone();

		// This count was taken from the map before selectNone. When the map had nothing selected,
		// the table's rows are not copied and the map stays empty.
		if (numSelected > 0)
		{
			int[] rows = table.getSelectedRows();
	
			for (int row : rows)
			{
				Vertex2D vertex;
				// A selected row index past the current row count is logged and skipped rather
				// than passed to getDeviceAtRow.
				if (row >= table.getRowCount())
				{
					CDebug.warn("CIMDocPanel", "Illegal row in CIMDocPanel.copySelection: " + row + " >= " + table.getRowCount());
					vertex = null;
				}
				else
				{
					vertex = getDeviceAtRow(map, table, row);
				}
				if (vertex != null)
				{
					map.selectVertex(vertex, true);
				}
			}
		}

		map.setSelectionIsAdjusting(false);
		this.selectionListener.setIgnoreEvents(false);
		if (numSelected != getSelectedVertexCount())
		{
			fireSelectionChanged();
		}
	}

	/*
	 * Update view.
	 */
	// WARNING: destTable needs to be non-null
	protected void copySelection(Map srcMap, JTreeTable destTable, DefaultListTreeTableModel destModel)
	{
		// Sync the device list table
		int numSelected = getSelectedVertexCount();
		this.selectionListener.setIgnoreEvents(true);

		if (numSelected == srcMap.getVertexCount())
		{
			destTable.selectAll();
		}
		else
		{
			destTable.clearSelection();
			// Now find the selected rows and add them to the table column selection model.

			if (numSelected > 0)
			{
				TreeTableModel treeTableModel = destTable.getTreeTableModel();
				// The iterator is taken once and consumed by whichever branch runs.
				Iterator<Vertex2D> selectedItems = srcMap.getSelectedVertices();
				if  (treeTableModel instanceof MapDeviceListTableModel)
				{
					MapDeviceListTableModel mapTableModel = (MapDeviceListTableModel) treeTableModel;
					JTree tree = destTable.getTree();
					while (selectedItems.hasNext())
					{
						Vertex2D vertex = selectedItems.next();
						if (vertex != null && vertex.getType() == 0)
						{
							DeviceListEntry entry = mapTableModel.findVertexID(vertex.getID());
							if  (entry != null)
							{
								TreeNode node = mapTableModel.getNode(entry);
								if  (node != null)
								{
									int row = tree.getRowForPath(new TreePath(ListTreeTableModel.getPath(node)));
									if (row >= 0)
									{
										destTable.addRowSelectionInterval(row, row);
									}
								}
							}
						}
					}
				}
				else
				{
					JTree destTree = destTable.getTree();
					while (selectedItems.hasNext())
					{
						Vertex2D vertex = selectedItems.next();
						if (vertex != null && vertex.getType() == 0)
						{
							// Entries come from the panel's own device list, but rows are resolved
							// through destModel. A device with no node in destModel, or a hidden
							// one, is skipped.
							DeviceListEntry entry = getDeviceListEntry(vertex, this.devicelist, true);
							if  (entry != null)
							{
								TreeNode node = destModel.getNode(entry);
								if  (node != null)
								{
									int row = destTree.getRowForPath(new TreePath(ListTreeTableModel.getPath(node)));
									if (row >= 0)
									{
										destTable.addRowSelectionInterval(row, row);
									}
								}
							}
						}
					}
				}
			}
		}

		this.selectionListener.setIgnoreEvents(false);
		// This compares against the destination table's selected row count, not the map's. If 3
		// vertices are selected but only 2 of their rows are visible, the counts differ and a
		// change is fired.
		if (numSelected != destTable.getSelectedRowCount())
		{
			fireSelectionChanged();
		}
	}

	/*
	 * Update view.
	 */
	// WARNING: table needs to be non-null
	protected void copySelection(JTreeTable srcTable, DefaultListTreeTableModel srcModel, Map destMap)
	{
		int numSelected = getSelectedVertexCount();

		this.selectionListener.setIgnoreEvents(true);
		destMap.setSelectionIsAdjusting(true);
		destMap.selectNone();

		if (numSelected > 0)
		{
			int[] rows = srcTable.getSelectedRows();

			int numSrcRows = srcTable.getRowCount();

			JTree srcTree = srcTable.getTree();

			for (int row : rows)
			{
				// Row indices outside 0 to rowCount-1 are skipped without a warning.
				if (row >= 0 && row < numSrcRows)
				{
					DeviceListEntry entry = getDeviceInfo(row, srcTree, srcModel);
					if  (entry != null)
					{
						// Rows are matched to map vertices by vertex ID. Entries whose vertex is
						// not in destMap are ignored.
						Vertex2D vertex = destMap.getVertex2D(entry.getVertexID());
						if  (vertex != null)
						{
							destMap.selectVertex(vertex, true);
						}
					}
				}
			}
		}

		destMap.setSelectionIsAdjusting(false);
		this.selectionListener.setIgnoreEvents(false);
		if (numSelected != getSelectedVertexCount())
		{
			fireSelectionChanged();
		}
	}

	/**
	 * Extend to create appropriate list area component.
	 */
	@Override
	protected DeviceListPane.SelectionCombiner createSelectionListener()
	{
		return new MapSelectionCombiner(this);
	}

	/**
	 * Create the toolbar for map mode.
	 */
	@Override
	protected final void initToolBar(DeviceListToolBar deviceToolbar, ButtonGroup group)
	{
		ActionMap actions = getActionMap();

		// Superclass buttons come first. The first three components then get segment positions
		// middle, middle and last, each only if that many components exist.
		super.initToolBar(deviceToolbar, group);

		int position = 0;
		if (deviceToolbar.getComponentCount() > position)
		{
			JComponent comp = (JComponent) deviceToolbar.getComponent(position);
			comp.putClientProperty("JButton.segmentPosition", "middle");
		}
		++position;
		if (deviceToolbar.getComponentCount() > position)
		{
			JComponent comp = (JComponent) deviceToolbar.getComponent(position);
			comp.putClientProperty("JButton.segmentPosition", "middle");
		}
		++position;
		if (deviceToolbar.getComponentCount() > position)
		{
			JComponent comp = (JComponent) deviceToolbar.getComponent(position);
			comp.putClientProperty("JButton.segmentPosition", "last");
		}

		// When a switch button exists, it is removed, and later insertions count from its slot.
		if (this.switchButtonPosition >= 0)
		{
			// remove the switch button
			deviceToolbar.remove(this.switchButtonPosition);
			position = this.switchButtonPosition;
		}

		// sub-group starts back up at 0
		short btnIndex = 0;

		// edit/read-only mode
		AbstractButton button = new GenericToggleButton(null, READ_ONLY_ICON, (ToggleAction) actions.get("edit-map"));
		button.setDisabledIcon(DISABLED_READ_ONLY_ICON);
		button.setSelectedIcon(WRITE_ICON);
		button.setDisabledSelectedIcon(DISABLED_WRITE_ICON);
		// The unselected icon doubles as the pressed icon.
		button.setPressedIcon(button.getIcon());
		button.setFocusable(false);

		++position;
		deviceToolbar.add(button, btnIndex++);
		button.putClientProperty("JButton.segmentPosition", "only");
        button.setSelected(false);
        button.setToolTipText(GUIResources.getText("tooltip", "Map Editor On/Off"));

		// add separator
		deviceToolbar.addSeparator(btnIndex++);
		++position;

		// icon view
		ToggleAction action = (ToggleAction) actions.get("map");
		if (action == null)
		{
			action = new ChangeViewAction(this, "map");
			CGenericFrame.addAction(action, actions);
		}
		GenericToggleButton viewButton = new GenericToggleButton(null, CUtils.getImageIcon("/com/dalteren/resource/view_map_16.png"), action);
		viewButton.setFocusable(false);
		deviceToolbar.add(viewButton, btnIndex);
		// This records where the map-view button landed. With the edit button at 0 and the
		// separator at 1, it is 2, the same as the initial value.
		this.MAPVIEW_ICON_INDEX = btnIndex;
		++position;
		viewButton.putClientProperty("JButton.segmentPosition", "first");
		group.add(viewButton);
        viewButton.setSelected(isIconView());
        viewButton.setToolTipText(GUIResources.getText("tooltip", "Map View"));

		// Detection maps get neither the chart view button nor the total label.
		if (!this.isForDetectionMap)
		{
			deviceToolbar.addSeparator(position);

			// charts view
			action = (ToggleAction) actions.get("charts");
			if (action == null)
			{
				action = new ChangeViewAction(this, "charts");
				CGenericFrame.addAction(action, actions);
			}
			viewButton = new GenericToggleButton(null, CUtils.getImageIcon("/com/dalteren/resource/view_chart_16.png"), action);
			viewButton.setFocusable(false);
			viewButton.addMouseListener(new ChartListMenuListener(this));
			deviceToolbar.add(viewButton, position++);
			viewButton.putClientProperty("JButton.segmentPosition", "first");
			group.add(viewButton);
            viewButton.setSelected(isChartsView());
            viewButton.setToolTipText(GUIResources.getText("tooltip", "Chart View"));
		}

		// The dataset button is added only for non-detection maps that have a dataset pane.
		if (this.isForDetectionMap || this.datasetPane == null)
		{
		}
		else
		{
			// dataset view
			action = (ToggleAction) actions.get("datasets");
			if (action == null)
			{
				action = new DatasetViewAction(this);
				actions.put("datasets", action);
			}
			viewButton = new GenericToggleButton(null, CUtils.getImageIcon("/com/dalteren/resource/view_dataset_16.png"), action);
			viewButton.setFocusable(false);
			deviceToolbar.add(viewButton, position++);
			viewButton.putClientProperty("JButton.segmentPosition", "last");
			group.add(viewButton);
            viewButton.setSelected(isDatasetView());
            viewButton.setToolTipText(GUIResources.getText("tooltip", "Dataset View"));
		}

		if (!this.isForDetectionMap)
		{
			// The labeller is created once and reused if the toolbar is built again.
			if (this.chartsTotalListener == null)
			{
				this.chartsTotalListener = createChartTotalLabeller();
			}
			deviceToolbar.add(this.chartsTotalListener, position++); // display total in view toolbar
		}
	}

	@Override
	protected DeviceListTable createDeviceListView(IMConnection server, FilteredDeviceTreeTableModel tableModel)
	{
		DeviceListTable table = new MapDeviceList(server);

		table.getTree().setCellRenderer(new DnDFeedbackRenderer());

		if (tableModel != null)
		{
			table.setModel(tableModel);
		}

        // Tab and Shift-Tab are removed at every level of the parent chain, because a binding left
        // in any parent map would still match.
        InputMap im = table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final KeyStroke tabKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        final KeyStroke shiftTabKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK);
		for  (; im != null; im = im.getParent())
		{
			im.remove(tabKeyStroke);
			im.remove(shiftTabKeyStroke);
		}

		return table;
	}

	@Override
	protected DeviceNotifierListTable createNotifierListView(IMConnection conn, NotifierTreeTableModel notifierModel)
	{
		DeviceNotifierListTable table = new MapNotifierListTable(this);

		table.getTree().setCellRenderer(new DnDFeedbackRenderer());

		if  (notifierModel != null)
		{
			table.setModel((TreeTableModel) notifierModel);
		}

        InputMap im = table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final KeyStroke tabKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        final KeyStroke shiftTabKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK);
		for  (; im != null; im = im.getParent())
		{
			im.remove(tabKeyStroke);
			im.remove(shiftTabKeyStroke);
		}

		return table;
	}

	/**
	 * Create the dataset view, for displaying live data feed
	 */
	@Override
    protected com.dalteren.intermapper.vertexlist.DataTypeListPane createDatasetView(JLabel label, DeviceTreeTableModel tableModel)
	{
		// When the device list already uses a DeviceTreeTableModel, that model replaces the
		// argument, so the dataset view shares the list's model.
		TreeTableModel treeTableModel = this.devicelist.getTreeTableModel();
		if (treeTableModel instanceof DeviceTreeTableModel)
		{
			tableModel = (DeviceTreeTableModel) treeTableModel;
		}

		DataTypeListPane pane = super.createDatasetView(label, tableModel);

		// disable focus traversal on the data pane proper
		pane.setFocusTraversalKeysEnabled(false);
		// remove the tab and shift-tab bindings from the pane
        InputMap im = pane.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final KeyStroke tabKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        final KeyStroke shiftTabKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK);
		for  (; im != null; im = im.getParent())
		{
			im.remove(tabKeyStroke);
			im.remove(shiftTabKeyStroke);
		}
		// remove the tab and shift-tab bindings from the table
		JComponent comp = pane.getTable();
		if  (comp != null)
		{
			for  (im = comp.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); im != null; im = im.getParent())
			{
				im.remove(tabKeyStroke);
				im.remove(shiftTabKeyStroke);
			}
		}
		// remove the tab and shift-tab bindings from the filter tree
		comp = pane.getFilterTree();
		if  (comp != null)
		{
			for  (im = comp.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); im != null; im = im.getParent())
			{
				im.remove(tabKeyStroke);
				im.remove(shiftTabKeyStroke);
			}
		}

		return pane;
	}

	/**
	 * Forwards selection changes while the map view is shown.
	 */
	protected static final class MapSelectionCombiner extends SelectionCombiner
		implements ChangeListener
	{
		MapSelectionCombiner(CIMDocPanel panel)
		{
			super(panel);
		}

		@Override
		public void stateChanged(ChangeEvent e)
		{
			// Events are dropped while a copySelection has them suppressed, and forwarded only in
			// icon view. Nothing is forwarded when the panel reference yields null.
			if (!this.ignoreEvents)
			{
				CIMDocPanel panel = (CIMDocPanel) this.panelRef.get();
				if (panel != null && panel.isIconView())
				{
					panel.fireSelectionChangedImpl();
				}
			}
		}
	}
}
