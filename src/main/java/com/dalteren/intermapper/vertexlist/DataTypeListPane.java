/*
 * Shows which dataset types the server reports for the devices and interfaces checked in a filter
 * tree, lets the user change each type's retention policy, and shows server disk usage bars
 * underneath. The top half is a horizontal split with the check-box tree table on the left and the
 * dataset table on the right. The bottom half is added only once the server's disk model has
 * entries. A check change is debounced by FilterListener into showSelectedDataTypes.
 * DataTypeListLoader then asks the connection to open a dataset list and feeds the response and
 * later updates into the DataTypeList shared with the table model. Showing the pane opens the
 * disk, policy and dataset lists, and hiding it or disconnecting closes them; the dataset list
 * close is deferred by a one-minute timer, so an early re-show keeps the list that is still open.
 */
package com.dalteren.intermapper.vertexlist;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.AutoscrollViewport;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.ColumnLayout;
import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.DualParentActionMap;
import com.dalteren.gui.swing.GenericBooleanTableCellRenderer;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.gui.swing.JTableList;
import com.dalteren.gui.swing.LimitedSplitPane;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.PartialMacScrollPaneBorder;
import com.dalteren.gui.swing.SortedJTree;
import com.dalteren.gui.swing.StatusOverlay;
import com.dalteren.gui.swing.UtilizationBar;
import com.dalteren.gui.swing.UtilizationBarModel;
import com.dalteren.gui.swing.action.CollapseAllAction;
import com.dalteren.gui.swing.action.ExpandAllAction;
import com.dalteren.gui.swing.action.PageSetupAction;
import com.dalteren.gui.swing.action.PrintComponentAction;
import com.dalteren.gui.swing.treetable.JTreeTable;
import com.dalteren.gui.swing.treetable.ListTreeTableModel;
import com.dalteren.gui.swing.treetable.TreeTableCheckListModel;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.intermapper.Interface;
import com.dalteren.intermapper.KaliList;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.chart.LinkHandler;
import com.dalteren.intermapper.dataset.DataTypeInfo;
import com.dalteren.intermapper.dataset.DataTypeList;
import com.dalteren.intermapper.dataset.DiskEntry;
import com.dalteren.intermapper.dataset.ServerStorageModel;
import com.dalteren.intermapper.dataset.ServerStorageType;
import com.dalteren.intermapper.net.ConnectionChangeEvent;
import com.dalteren.intermapper.net.ConnectionListener;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.reports.DataRetentionPolicyList;
import com.dalteren.intermapper.reports.RetentionPolicy;
import com.dalteren.intermapper.reports.RetentionPolicyPane;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.print.DefaultPrintPageSetup;
import com.dalteren.print.PrintPageSetup;
import com.dalteren.util.CachingStringComparator;
import com.dalteren.util.NonBlockingSemaphore;
import com.dalteren.util.StringComparator;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.RowSorter;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A vertical split whose top is the filter/table split and whose bottom, when present, is the disk
 * utilization pane. Implementing Scrollable makes it fill any viewport it is placed in, and
 * PrefsSavable lets it save and restore its column and divider state.
 */
public class DataTypeListPane extends LimitedSplitPane implements Scrollable, PrefsSavable
{

	/**
	 * Dataset count at or above which confirmAndSetRetentionPolicy considers showing a
	 * confirmation dialog. A type with 250 datasets can trigger the dialog; one with 249 never
	 * does.
	 */
	public static final int WARNING_THRESHOLD = 250;
	public static final String PERFORMANCE_WARNING = GUIResources.getText("label",
			"This action may noticably affect the performance of the InterMapper server.");
	/**
	 * Sixty seconds in milliseconds: how long closeDataTypeList waits after the first request
	 * before it really closes the server-side dataset list.
	 */
	private static final int CLOSE_DELAY = 60 * 1000;

	/**
	 * The top component of this pane: the filter tree on the left, and on the right either the
	 * dataset table or a no-selection overlay swapped in by DataTypeListLoader.
	 */
	private final LimitedSplitPane splitPane = new LimitedSplitPane(JSplitPane.HORIZONTAL_SPLIT, false, true);
	private final JTreeTable criteriaTreeTable = new DataTypeCriteriaTreeTable();
	private final GenericTableList listTable = new DataTypeListTable();
	private final JScrollPane listTableScrollPane = new GenericScrollPane(
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

	/**
	 * Holds one label and one bar per server disk, in pairs at component index i*2 and i*2+1. Only
	 * DiskUsageListener adds or removes its children, and it relies on that pairing.
	 */
	private final JPanel utilizationPane = new CGenericPanel(null);
	private final DiskUsageSynchronizer diskUsageUpdater = new DiskUsageSynchronizer();

	/**
	 * Registered on the policy list so that the Policy column is repainted whenever policy names
	 * change, because cells show names resolved through the value mapping.
	 */
	private final ListDataListener tableRepainter = new PolicyListRepainter();

	/**
	 * Non-repeating. Its running state also serves as the "close pending" flag that
	 * closeDataTypeList, addNotify, setConnected and showDataTypes test or clear.
	 */
	private final Timer closeTimer = new Timer(CLOSE_DELAY, new CloseAction());
	private final DataTypeListLoader dataTypeListLoader;

	private final DeviceInterfaceTreeTableModel deviceListModel;
	/**
	 * Check-state model wrapped around deviceListModel. Iterating it yields one SelectionKey per
	 * checked node, and getSelectedDataSources, setRetentionPolicy and the summary label all
	 * iterate it.
	 */
	private final TreeTableCheckListModel<TreeTableCheckListModel.SelectionKey> criteriaSelectionModel;

	private final IMConnection connection;

	/**
	 * The child the split pane UI adds with the "divider" constraint. It is tracked so that its
	 * visibility can follow whether both halves are present.
	 */
	private Component dividerComponent;
	private DataRetentionPolicyList policyList;

	private Object mapID;
	/**
	 * dataTypeListIsOpen is true while a server dataset list is open for a non-empty selection, so
	 * the close request and updater removal are sent only once.
	 */
	private boolean connected, policyListIsOpen, dataTypeListIsOpen;

	/**
	 * totalLabel may be null, in which case no summary label is kept up to date. The pane starts
	 * disabled and disconnected; setConnected(true) enables it and loads data.
	 */
	public DataTypeListPane(final JLabel totalLabel, final DeviceTreeTableModel model, final IMConnection conn)
	{
		super(JSplitPane.VERTICAL_SPLIT, true, false);
		connection = conn;

		closeTimer.setRepeats(false);

		deviceListModel = new DeviceInterfaceTreeTableModel(model);
		criteriaSelectionModel = new TreeTableCheckListModel<TreeTableCheckListModel.SelectionKey>(deviceListModel,
				deviceListModel.getSelectionKeyFactory());
		criteriaSelectionModel.setFoldersHaveSelections(true);

		criteriaTreeTable.setRecursiveEditAllowed(true);
		criteriaTreeTable.setModel(criteriaSelectionModel);

		SortedJTree tree = (SortedJTree) criteriaTreeTable.getTree();
		tree.setCellRenderer(new DataTypeTreeRenderer());

		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// A toggle click count of zero stops mouse clicks on a row from expanding or collapsing
		// the node, so only the handles fold the tree.
		tree.setToggleClickCount(0);
		tree.setComparator(DeviceListTable.getNameComparator());

		JScrollPane treeScrollPane = new GenericScrollPane(
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		treeScrollPane.setViewport(new AutoscrollViewport());
		treeScrollPane.setViewportView(criteriaTreeTable);

		// On Windows a 2-pixel left inset is placed inside any existing viewport border rather
		// than replacing that border.
		if (CUtils.isWindows)
		{
			final Border emptyBorder = BorderFactory.createEmptyBorder(0, 2, 0, 0);
			Border border = treeScrollPane.getViewportBorder();

			if (border == null)
			{
				border = emptyBorder;
			} else
			{
				border = BorderFactory.createCompoundBorder(border, emptyBorder);
			}

			treeScrollPane.setViewportBorder(border);
		}

		final GenericBooleanTableCellRenderer booleanRenderer = new GenericBooleanTableCellRenderer();
		// Allowing an indeterminate state lets a folder whose descendants are only partly checked
		// render as mixed rather than as checked or unchecked.
		booleanRenderer.setAllowsIndeterminate(true);
		criteriaTreeTable.setDefaultRenderer(Boolean.class, booleanRenderer);
		criteriaTreeTable.setDisabledGray(true);
		criteriaTreeTable.setTableHeader(null);

		// Make the tree table as small as possible.
		treeScrollPane.setMinimumSize(new Dimension(0, 0));

		splitPane.setLeftComponent(treeScrollPane);

		listTable.setEditable(false);
		listTable.setDisabledGray(true);
		listTable.setCellCompletionPopupsEnabled(false);
		listTable.setDataConverter(new GenericTableList.RenderingTableDataConverter(listTable));
		listTable.setTypeAheadEnabled(true);

		// set the drag and drop handler for the dataset pane
		listTable.setTransferHandler(new DataTypeTransferHandler(this));
		listTable.setDragEnabled(true);

		listTableScrollPane.setViewport(new AutoscrollViewport());
		listTableScrollPane.setViewportView(listTable);

		splitPane.setRightComponent(listTableScrollPane);

		splitPane.setBorder(null);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerToolTipText(GUIResources.getText("tooltip", "Expand or collapse filter view"));

		setTopComponent(splitPane);
		// Initial width of the tree side. init later replaces it with the saved value, or with
		// this same 250 when none is stored.
		splitPane.setDividerLocation(250);

		// On Mac 10.5 the look-and-feel's table scroll pane border is used; otherwise each scroll
		// pane's own border is used. Whichever exists is wrapped in a PartialMacScrollPaneBorder,
		// and a scroll pane with neither keeps its border unchanged.
		if (CUtils.isMac)
		{
			Border b = CUtils.isMac_10_5 ? UIManager.getBorder("Table.scrollPaneBorder") : null;
			Border treeBorder = b;
			Border tableBorder = b;

			if (treeBorder == null)
			{
				treeBorder = treeScrollPane.getBorder();
			}

			if (treeBorder != null)
			{
				treeScrollPane.setBorder(new PartialMacScrollPaneBorder(treeBorder, 9));
			}

			if (tableBorder == null)
			{
				tableBorder = listTableScrollPane.getBorder();
			}

			if (tableBorder != null)
			{
				listTableScrollPane.setBorder(new PartialMacScrollPaneBorder(tableBorder, 10));
			}
		}

		// set up the ColumnLayout for the utilization pane
		int rightMargin = 4;
		Border utilBorder = null;
		// On Mac versions other than 10.7 the scroll bar width is added to the right inset; with a
		// 15-pixel scroll bar width the inset grows from 4 to 19.
		if (CUtils.isMac)
		{
			if (!CUtils.isMac_10_7)
			{
				rightMargin += UIManager.getInt("ScrollBar.width");
			}

			Border b = CUtils.isMac_10_5 ? UIManager.getBorder(
					"Table.scrollPaneBorder") : null;

			if (b == null)
			{
				b = new JScrollPane().getBorder();
			}

			if (b != null)
			{
				utilBorder = BorderFactory.createCompoundBorder(
						new PartialMacScrollPaneBorder(b, 4),
						BorderFactory.createEmptyBorder(4, 4, 4, rightMargin));
			}
		}

		// Every other platform, or a Mac without any scroll pane border, gets a plain 4-pixel
		// inset on three sides and rightMargin on the right.
		if (utilBorder == null)
		{
			utilBorder = BorderFactory.createEmptyBorder(4, 4, 4, rightMargin);
		}

		utilizationPane.setBorder(utilBorder);

		ColumnLayout columnLayout = new ColumnLayout(utilizationPane);
		columnLayout.setMaximumLeftColumnWeight(utilizationPane, 0F);
		utilizationPane.setLayout(columnLayout);

		// Make the utilization pane as small as possible.
		utilizationPane.setMinimumSize(new Dimension(0, 0));

		setDividerToolTipText(GUIResources.getText("tooltip",
				"Expand or collapse disk usage view"));

		setBorder(null);

		// The pane's own action map holds expand/collapse, page setup, both print actions and the
		// check toggle. Further down, the table's and the tree's action maps are replaced by
		// DualParentActionMaps that have the component's original map as one parent and this map
		// as the other.
		final ActionMap actionMap = getActionMap();
		Action action = new ExpandAllAction(criteriaTreeTable.getTree());
		actionMap.put(action.getValue(Action.NAME), action);

		action = new CollapseAllAction(criteriaTreeTable.getTree());
		actionMap.put(action.getValue(Action.NAME), action);

		final String title = GUIResources.getText("title", "Datasets");
		final PrintPageSetup printPageSetup = DefaultPrintPageSetup.getDefaultPrintPageSetup();
		CGenericFrame.addAction(new PageSetupAction(printPageSetup), actionMap);

		action = new PrintComponentAction(listTable, title, printPageSetup);
		CGenericFrame.addAction(action, actionMap);

		action = new PrintComponentAction(listTable, title, printPageSetup, true);
		CGenericFrame.addAction(action, actionMap);

		// Space and Alt+Space are both bound to toggling the check box in column 0 of the tree
		// table's current row.
		action = new JTreeTable.ToggleBooleanAction(criteriaTreeTable, 0);
		final Object actionCmd = action.getValue(Action.NAME);
		actionMap.put(actionCmd, action);
		criteriaTreeTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), actionCmd);
		criteriaTreeTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.ALT_DOWN_MASK), actionCmd);

		final ActionMap tableActions = listTable.getActionMap();
		if (tableActions != null)
		{
			// The table's column-visibility and sort actions, when the table provides them, are
			// copied into the pane map under their names so pane-level lookups find them.
			for (final String cmd : new String[] {"toggle-table-columns", "sort-list-action"})
			{
				action = tableActions.get(cmd);
				if (action != null)
				{
					actionMap.put(action.getValue(Action.NAME), action);
				}
			}

			final DualParentActionMap newMap = new DualParentActionMap();
			newMap.setParent(tableActions);
			newMap.setOtherParent(actionMap);
			listTable.setActionMap(newMap);
		}

		final ActionMap treeActions = criteriaTreeTable.getActionMap();
		if (treeActions != null)
		{
			final DualParentActionMap newMap = new DualParentActionMap();
			newMap.setParent(treeActions);
			newMap.setOtherParent(actionMap);
			criteriaTreeTable.setActionMap(newMap);
		}

		final DataTypeLabelListener labelListener;
		if (totalLabel != null)
		{
			labelListener = new DataTypeLabelListener(totalLabel);
			criteriaSelectionModel.addChangeListener(labelListener);
		} else
		{
			labelListener = null;
		}

		// Fixes the check-box column at exactly the renderer's preferred width by setting the
		// preferred, current, minimum and maximum widths to the same value. When the tree has
		// rows, the renderer is first configured for a checked cell in row 0; otherwise the
		// renderer component is measured as it stands.
		TableColumnModel columnModel = criteriaTreeTable.getColumnModel();
		int currentColumn = 0;
		TableColumn column = columnModel.getColumn(currentColumn);
		if (column != null)
		{
			column.setResizable(false);

			TableCellRenderer renderer = criteriaTreeTable.getDefaultRenderer(
					Boolean.class);
			if (renderer instanceof Component)
			{
				Component comp;
				if (criteriaTreeTable.getRowCount() > 0)
				{
					comp = renderer.getTableCellRendererComponent(
							criteriaTreeTable, Boolean.TRUE, false, false, 0, currentColumn);
				} else
				{
					comp = (Component) renderer;
				}

				Dimension size = comp.getPreferredSize();
				column.setPreferredWidth(size.width);
				column.setWidth(size.width);
				column.setMinWidth(size.width);
				column.setMaxWidth(size.width);
			}
		}

		// Every check change reaches both this listener and the label listener. The label updates
		// at once, while the reload waits until there have been 500 ms with no further changes.
		criteriaSelectionModel.addChangeListener(new FilterListener());

		setOneTouchExpandable(true);
		// Goes through the override below, so the tree table and the dataset table are disabled
		// along with the pane.
		setEnabled(false);

		// and finally set the placeholder list
		final DataTypeList dataTypeList = new DataTypeList();
		listTable.setModel(new DataTypeListTableModel(dataTypeList));
		if (labelListener != null)
		{
			listTable.getModel().addTableModelListener(labelListener);
		}
		dataTypeListLoader = new DataTypeListLoader(dataTypeList);

		// policyList is still null here, so the value mapping passes IDs through unchanged until
		// initPolicyList builds the renderers again.
		initRenderers();
	}

	/**
	 * When a close is still pending (hidden less than CLOSE_DELAY ago), cancelling the timer keeps
	 * the open server list and skips a new request. Otherwise the checked sources are requested
	 * afresh. Focus is requested later, once the pane is fully in the hierarchy.
	 */
	public void addNotify()
	{
		super.addNotify();
		connection.addConnectionListener(diskUsageUpdater);
		diskUsageUpdater.initDiskUsage();

		if (closeTimer.isRunning())
		{
			closeTimer.stop();
		} else
		{
			showSelectedDataTypes();
		}

		checkPolicyList();
		SwingUtilities.invokeLater(new FocusRequestor(this));
	}

	/**
	 * Disk usage and the policy list are closed at once. closeDataTypeList normally only starts
	 * the close timer here, so the dataset list stays open for another minute in case the pane is
	 * shown again.
	 */
	public void removeNotify()
	{
		super.removeNotify();
		connection.removeConnectionListener(diskUsageUpdater);
		diskUsageUpdater.closeDiskUsage();
		closeDataTypeList();
		closePolicyList();
	}

	public void setEnabled(final boolean b)
	{
		super.setEnabled(b);
		criteriaTreeTable.setEnabled(b);
		listTable.setEnabled(b);
	}

	/**
	 * The divider reference is dropped only when the removed component was the divider and is no
	 * longer a child. Visibility is then recomputed; for example, removing the disk pane hides the
	 * divider.
	 */
	public void remove(final Component component)
	{
		super.remove(component);
		if (component != null && component.getParent() != this && component == dividerComponent)
		{
			dividerComponent = null;
		}
		checkDividerVisible();
	}

	public void remove(int index)
	{
		// The component is fetched before removal because afterwards the index no longer refers to
		// it.
		final Component component = getComponent(index);
		super.remove(index);
		if (component != null && component.getParent() != this && component == dividerComponent)
		{
			dividerComponent = null;
		}
		checkDividerVisible();
	}

	/**
	 * No visibility check is needed here: every child, including the divider, is gone, so only the
	 * reference is cleared.
	 */
	public void removeAll()
	{
		super.removeAll();
		dividerComponent = null;
	}

	public JTreeTable getFilterTree()
	{
		return criteriaTreeTable;
	}

	public GenericTableList getTable()
	{
		return listTable;
	}

	public boolean isEditable()
	{
		return listTable.isEditable();
	}

	public void setEditable(final boolean b)
	{
		listTable.setEditable(b);
	}

	/**
	 * Highlights, without checking, every device row found by the recursive walk. Expanding of
	 * selected paths is switched off meanwhile so that nested devices do not force their folders
	 * open, and the caller's setting is restored afterwards.
	 */
	public void selectAllDevices()
	{
		final JTree tree = criteriaTreeTable.getTree();
		final boolean wasExpandsSelectedPaths = tree.getExpandsSelectedPaths();
		tree.setExpandsSelectedPaths(false);

		final TreePath[] paths = getDevicePaths(deviceListModel);
		tree.setSelectionPaths(paths);

		tree.setExpandsSelectedPaths(wasExpandsSelectedPaths);
	}

	/**
	 * With includeCollections true every highlighted device row is returned; with false only those
	 * that the two-list variant also places in probeList.
	 */
	public Iterator<DeviceListEntry> getSelectedDevices(final boolean includeCollections)
	{
		final List<DeviceListEntry> list = new LinkedList<>();
		final List<DeviceListEntry> probeList = new LinkedList<>();
		getSelectedDevices(list, probeList);
		final ListIterator<DeviceListEntry> itr;
		if (includeCollections)
		{
			itr = list.listIterator();
		} else
		{
			itr = probeList.listIterator();
		}
		return itr;
	}

	/**
	 * Works from the tree's highlight selection, not from the check marks. Each device row is
	 * appended to list, and also to probeList when its path is null or it is a member probe. Other
	 * rows are skipped, the lists are never cleared, and an empty selection leaves them as they
	 * were.
	 */
	public void getSelectedDevices(final List<DeviceListEntry> list, final List<DeviceListEntry> probeList)
	{
		final JTree tree = criteriaTreeTable.getTree();
		final TreePath[] selectedPaths = tree.getSelectionPaths();
		if (selectedPaths != null)
		{
			for (final TreePath path : selectedPaths)
			{
				final Object child = path.getLastPathComponent();
				if (child instanceof TreeNode)
				{
					final ListEntry entry = deviceListModel.getListEntry((TreeNode) child);
					if (entry instanceof DeviceListEntry)
					{
						final DeviceListEntry device = (DeviceListEntry) entry;
						list.add(device);
						if (device.getPath() == null || device.isMemberProbe())
						{
							probeList.add(device);
						}
					}
				}
			}
		}
	}

	/**
	 * The probe list is built only because the two-list variant requires it, and is then
	 * discarded.
	 */
	public int getSelectedDeviceRowCount()
	{
		final List<DeviceListEntry> list = new LinkedList<>();
		getSelectedDevices(list, new LinkedList<DeviceListEntry>());
		return list.size();
	}

	/**
	 * The loop stops at the first highlighted device row; with nothing highlighted the result is
	 * false.
	 */
	public boolean isDeviceSelected()
	{
		final JTree tree = criteriaTreeTable.getTree();
		final TreePath[] selectedPaths = tree.getSelectionPaths();
		boolean deviceSelected = false;
		if (selectedPaths != null)
		{
			for (int i = 0; !deviceSelected && i < selectedPaths.length; i++)
			{
				final TreePath path = selectedPaths[i];
				if (path != null)
				{
					final Object child = path.getLastPathComponent();
					if (child instanceof TreeNode)
					{
						deviceSelected = deviceListModel.getListEntry((TreeNode) child) instanceof DeviceListEntry;
					}
				}
			}
		}

		return deviceSelected;
	}

	/**
	 * Return a list of the interfaces that are directly selected in the tree.
	 *
	 * @return a list of the directly selected interfaces
	 */
	public Iterator<DeviceListEntry.InterfaceTreeEntry> getSelectedInterfaces()
	{
		final List<DeviceListEntry.InterfaceTreeEntry> list = new LinkedList<>();
		final JTree tree = criteriaTreeTable.getTree();
		final TreePath[] selectedPaths = tree.getSelectionPaths();
		if (selectedPaths != null)
		{
			for (final TreePath path : selectedPaths)
			{
				final Object child = path.getLastPathComponent();
				if (child instanceof TreeNode)
				{
					final ListEntry entry = deviceListModel.getListEntry((TreeNode) child);
					if (entry instanceof DeviceListEntry.InterfaceTreeEntry)
					{
						DeviceListEntry.InterfaceTreeEntry ifEntry = (DeviceListEntry.InterfaceTreeEntry) entry;
						// Add all the interface entries to the list
						list.add(ifEntry);
					}
				}
			}
		}

		return list.listIterator();
	}

	/**
	 * Return a set of the IDs of the selected tree entries, using the vertex ID
	 * for devices where one is available.
	 *
	 * @return a set of the selected IDs
	 */
	public Set<?> getSelectedIDs()
	{
		Set<Object> selectedIDs = new HashSet<>();
		final JTree tree = criteriaTreeTable.getTree();
		final TreePath[] selectedPaths = tree.getSelectionPaths();
		if (selectedPaths != null)
		{
			for (final TreePath path : selectedPaths)
			{
				final Object child = path.getLastPathComponent();
				if (child instanceof TreeNode)
				{
					final ListEntry entry = deviceListModel.getListEntry((TreeNode) child);
					if (entry != null)
					{
						Object id;
						if (entry instanceof DeviceListEntry)
						{
							id = ((DeviceListEntry) entry).getVertexID();
						} else
						{
							id = null;
						}

						// Devices contribute their vertex ID when they have one; devices without
						// one, and every other entry, contribute getID(). The set merges
						// duplicates.
						if (id == null)
						{
							id = entry.getID();
						}
						selectedIDs.add(id);
					}
				}
			}
		}

		return selectedIDs;
	}

	public void addDeviceSelectionListener(final ListSelectionListener listener)
	{
		criteriaTreeTable.getSelectionModel().addListSelectionListener(listener);
	}

	public void removeDeviceSelectionListener(final ListSelectionListener listener)
	{
		criteriaTreeTable.getSelectionModel().removeListSelectionListener(listener);
	}

	/**
	 * Records the divider when the split pane UI adds it with the "divider" constraint, and
	 * rechecks divider visibility on every add.
	 */
	protected void addImpl(final Component comp, final Object constraints, final int index)
	{
		super.addImpl(comp, constraints, index);
		if (comp.getParent() == this && constraints != null && constraints.equals("divider"))
		{
			dividerComponent = comp;
		}
		checkDividerVisible();
	}

	/**
	 * The bottom component is set only once disk entries exist, so until then the pane is not
	 * split and the divider stays hidden.
	 */
	protected boolean isSplit()
	{
		return getBottomComponent() != null && getTopComponent() != null;
	}

	protected void checkDividerVisible()
	{
		if (dividerComponent != null)
		{
			dividerComponent.setVisible(isSplit());
		}
	}

	/**
	 * Depth-first, in model order, it descends only through device entries. Root, device A, child
	 * device B gives the paths [A, B]; interface children and anything under a non-device node are
	 * skipped.
	 */
	private static TreePath[] getDevicePaths(final DeviceTreeTableModel treeModel)
	{
		final List<TreePath> pathList = new ArrayList<>();
		getDevicePaths(treeModel, treeModel.getRoot(), pathList);
		return pathList.toArray(new TreePath[pathList.size()]);
	}

	private static void getDevicePaths(final DeviceTreeTableModel treeModel, final Object parent, final List<TreePath> pathList)
	{
		if (parent != null)
		{
			final int numChildren = treeModel.getChildCount(parent);
			for (int i = 0; i < numChildren; i++)
			{
				final Object child = treeModel.getChild(parent, i);
				if (child instanceof TreeNode)
				{
					final ListEntry entry = treeModel.getListEntry((TreeNode) child);
					if (entry instanceof DeviceListEntry)
					{
						pathList.add(new TreePath(ListTreeTableModel.getPath((TreeNode) child)));
						getDevicePaths(treeModel, child, pathList);
					}
				}
			}
		}
	}

	/**
	 * The same walk as getDevicePaths, but it fills list and probeList from the whole model by the
	 * rule that getSelectedDevices applies to the selection.
	 */
	private static void getDevices(final DeviceTreeTableModel treeModel, final Object parent, final List<DeviceListEntry> list,
			final List<DeviceListEntry> probeList)
	{
		if (parent != null)
		{
			final int numChildren = treeModel.getChildCount(parent);
			for (int i = 0; i < numChildren; i++)
			{
				final Object child = treeModel.getChild(parent, i);
				if (child instanceof TreeNode)
				{
					final ListEntry entry = treeModel.getListEntry((TreeNode) child);
					if (entry instanceof DeviceListEntry)
					{
						final DeviceListEntry device = (DeviceListEntry) entry;
						list.add(device);
						if (device.getPath() == null || device.isMemberProbe())
						{
							probeList.add(device);
						}
						getDevices(treeModel, child, list, probeList);
					}
				}
			}
		}
	}

	public Dimension getPreferredScrollableViewportSize()
	{
		return getPreferredSize();
	}

	/**
	 * A block scrolls the full visible extent, and a unit one tenth of it; a 300-pixel-high view
	 * scrolls 30 pixels per unit.
	 */
	public int getScrollableBlockIncrement(final Rectangle visibleRect, final int scrollOrientation, final int direction)
	{
		return scrollOrientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
	}

	public int getScrollableUnitIncrement(final Rectangle visibleRect, final int scrollOrientation, final int direction)
	{
		return (scrollOrientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width) / 10;
	}

	/**
	 * Tracking both viewport dimensions keeps the pane sized to the viewport, so the pane itself
	 * never scrolls; its inner scroll panes do.
	 */
	public boolean getScrollableTracksViewportHeight()
	{
		return true;
	}

	public boolean getScrollableTracksViewportWidth()
	{
		return true;
	}

	public void setMapID(final Object id)
	{
		mapID = id;
	}

	public Object getMapID()
	{
		return mapID;
	}

	/**
	 * Does nothing when the state is unchanged. On connect, the policy list is opened first so
	 * that renderers can resolve names, then any pending close is cancelled and the checked
	 * sources are requested.
	 */
	public void setConnected(final boolean b)
	{
		if (connected != b)
		{
			connected = b;
			if (connected)
			{
				checkPolicyList();
				if (closeTimer.isRunning())
				{
					closeTimer.stop();
				}
				showSelectedDataTypes();
			} else
			{
				// Two calls close at once. The first starts the close timer; the second finds it
				// running, stops it and closes the list. If a close was already pending, the first
				// call closes the list and the second starts the timer again.
				closeDataTypeList();
				closeDataTypeList();
				closePolicyList();
			}
			setEnabled(isConnected());
			// The old value is the inverse of the new one, which guarantees the event fires.
			firePropertyChange("connected", connected ? Boolean.FALSE : Boolean.TRUE, connected ? Boolean.TRUE : Boolean.FALSE);
		}
	}

	public boolean isConnected()
	{
		return connected;
	}

	public IMConnection getServer()
	{
		return connection;
	}

	public DeviceInterfaceTreeTableModel getTreeTableModel()
	{
		return deviceListModel;
	}

	/**
	 * Reads the check marks, not the highlight. ListEntry keys are reduced to their IDs and other
	 * keys are added as they are. The loader compares these sets with equals to decide whether to
	 * send a new request.
	 */
	public Set<Object> getSelectedDataSources()
	{
		final Set<Object> targetIDs = new HashSet<>(criteriaSelectionModel.getSelectedNodeCount());
		for (final TreeTableCheckListModel.SelectionKey key : criteriaSelectionModel)
		{
			Object keyObj = key.getUserObject();
			if (keyObj instanceof ListEntry)
			{
				keyObj = ((ListEntry) keyObj).getID();
			}
			targetIDs.add(keyObj);
		}

		return targetIDs;
	}

	/**
	 * Selected view rows are converted to model rows so that sorting cannot pair a row with the
	 * wrong entry; null entries are dropped.
	 */
	public List<DataTypeInfo> getSelectedDataTypes()
	{
		final int[] rows = listTable.getSelectedRows();
		final List<DataTypeInfo> datasets = new ArrayList<>(rows.length);
		final ListTableModel listTableModel = (ListTableModel) listTable.getModel();
		for (final int row : rows)
		{
			final DataTypeInfo datasetType = (DataTypeInfo) listTableModel.getValueAt(listTable.convertRowIndexToModel(row));
			if (datasetType != null)
			{
				datasets.add(datasetType);
			}
		}
		return datasets;
	}

	public String getKey()
	{
		return "datatypeview";
	}

	/**
	 * When prefs is already the node named by the key it is written directly; otherwise the
	 * "datatypeview" child node is used.
	 */
	public void save(Preferences prefs)
	{
		String key = CUtils.escapePreferenceNode(getKey());
		if (!key.equals(prefs.name()))
		{
			prefs = prefs.node(key);
		}

		listTable.save(prefs);
		prefs.putInt("vertical_splitloc", getDividerLocation());
		prefs.putInt("horizontal_splitloc", splitPane.getDividerLocation());
	}

	/**
	 * Returns false when the child node did not exist yet or the backing store failed, meaning no
	 * saved state was found. Defaults are still applied in either case.
	 */
	public boolean init(Preferences prefs)
	{
		boolean inited = true;

		String key = CUtils.escapePreferenceNode(getKey());
		if (!key.equals(prefs.name()))
		{
			try
			{
				inited = prefs.nodeExists(key);
			} catch (final BackingStoreException err)
			{
				inited = false;
			}
			prefs = prefs.node(key);
		}

		final TableColumnModel columnModel = listTable.getColumnModel();

		final int typeOrdinal = DataTypeListTableModel.Column.TYPE.ordinal();
		final int countOrdinal = DataTypeListTableModel.Column.COUNT.ordinal();

		TableColumn column;

		// Set preferences for the Type column
		column = columnModel.getColumn(typeOrdinal);
		if (column != null)
		{
			try
			{
				int index = listTable.convertColumnIndexToView(typeOrdinal);
				if (index >= 0)
				{
					String columnName = listTable.getColumnName(index);
					String columnPrefsPath = listTable.getKey() + "/columns/" + columnName;
					if (!prefs.nodeExists(columnPrefsPath))
					{
						prefs.node(columnPrefsPath).putBoolean("visible", false);
					}
				}
			} catch (BackingStoreException e)
			{
				CDebug.warn("Preferences", "BackingStoreException while accessing Type column prefs for Dataset view.", e);
			}
		}

		// Set preferences for the Count column
		column = columnModel.getColumn(countOrdinal);
		if (column != null)
		{
			try
			{
				int index = listTable.convertColumnIndexToView(countOrdinal);
				if (index >= 0)
				{
					String columnName = listTable.getColumnName(index);
					String columnPrefsPath = listTable.getKey() + "/columns/" + columnName;
					if (!prefs.nodeExists(columnPrefsPath))
					{
						prefs.node(columnPrefsPath).putBoolean("visible", false);
					}
				}
			} catch (BackingStoreException e)
			{
				CDebug.warn("Preferences", "BackingStoreException while accessing Count column prefs for Dataset view.", e);
			}
		}

		// With no saved table state, toggling model column 0 once gives the initial sort; a
		// RowSorter starts an unsorted column in ascending order.
		if (!listTable.init(prefs))
		{
			final RowSorter<?> sorter = listTable.getRowSorter();
			if (sorter != null)
			{
				sorter.toggleSortOrder(0);
			}
		}

		// With no saved vertical split the divider goes 25 pixels above the bottom, so a
		// 400-pixel-high pane puts it at 375. The horizontal split falls back to 250.
		int loc = prefs.getInt("vertical_splitloc", -1);
		if (loc < 0)
		{
			setDividerLocation(getHeight() - 25);
		} else
		{
			setDividerLocation(loc);
		}

		loc = prefs.getInt("horizontal_splitloc", -1);
		if (loc < 0)
		{
			loc = 250;
		}
		splitPane.setDividerLocation(loc);

		return inited;
	}

	/**
	 * The dialog appears only when the type has at least 250 datasets, the old effective policy is
	 * neither exportable nor on an exportable storage type, and the new effective policy is
	 * exportable or on one. An unset or default policy stands for the inherited one, and an
	 * unmatched storage type counts as exportable. For example, 300 datasets moving from a
	 * non-exportable policy on a non-exportable store to an exportable policy prompt; OK sends the
	 * change, and any other answer returns false and sends nothing.
	 */
	public boolean confirmAndSetRetentionPolicy(final RetentionPolicy policy, final DataTypeInfo chartable)
	{
		boolean policyWasSet = true;

		final int count = chartable.getCount();
		boolean showWarning = count >= WARNING_THRESHOLD;
		if (showWarning)
		{
			boolean wasExportable, wasServerPersistent;
			RetentionPolicy oldPolicy = policyList.findID(chartable.getRetentionPolicyID());
			if (oldPolicy == null || DataRetentionPolicyList.DEFAULT.equals(oldPolicy))
			{
				oldPolicy = policyList.findID(chartable.getInheritedPolicyID());
			}
			wasExportable = oldPolicy == null || oldPolicy.isExportable();
			if (wasExportable || oldPolicy == null)
			{
				wasServerPersistent = true;
			} else
			{
				ServerStorageType matchedType = getServerStorageType(oldPolicy.getServerStorageValue(), connection.getDataStorageTypes());
				wasServerPersistent = matchedType == null || matchedType.isExportable();
			}

			showWarning = !wasServerPersistent && !wasExportable;
			if (showWarning)
			{
				final RetentionPolicy newPolicy;
				{
					RetentionPolicy temp = policy;
					if (temp == null || DataRetentionPolicyList.DEFAULT.equals(temp))
					{
						temp = policyList.findID(chartable.getInheritedPolicyID());
					}
					newPolicy = temp;
				}
				final boolean toExportable;
				if (newPolicy == null || newPolicy.isExportable())
				{
					toExportable = true;
				} else
				{
					ServerStorageType matchedType = getServerStorageType(newPolicy.getServerStorageValue(), connection.getDataStorageTypes());
					toExportable = matchedType == null || matchedType.isExportable();
				}

				if (toExportable)
				{
					final Object cancel = GUIResources.getText("button", "Cancel");
					final Object disable = GUIResources.getText("button", "OK");

					final Object[] options;
					final int okOption;

					// OK comes first on Mac and Cancel first elsewhere. okOption follows the index
					// of OK, so the check below works on both layouts; Cancel is the default
					// button.
					if (CUtils.isMac)
					{
						options = new Object[] {
							disable,
							cancel
						};
						okOption = 0;
					} else
					{
						options = new Object[] {
							cancel,
							disable
						};
						okOption = 1;
					}

					int option = OptionDialogFactory.getOptionNow(SwingUtilities.windowForComponent(this),
							PERFORMANCE_WARNING, GUIResources.getPlural("label", count, "{0,number,integer} dataset",
									"{0,number,integer} datasets", true), GUIResources.getText("label",
									"Set Retention Policy"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
									options, cancel, CGenericDialog.DOCUMENT_MODAL, true);
					if (option != okOption)
					{
						policyWasSet = false;
					}
				}
			}
		}

		if (policyWasSet)
		{
			setRetentionPolicy(policy, chartable);
		}

		return policyWasSet;
	}

	/**
	 * policy must not be null, because its ID is read first. Checked IDs are grouped by the map of
	 * their device; an interface key keeps its own ID but uses the map of the device just above it
	 * in its path. One request goes out per map and per chartable, skipping chartables already on
	 * this policy. Two interfaces of a device in map A, one device in map B and two chartables,
	 * one already set, give two requests.
	 */
	public void setRetentionPolicy(final RetentionPolicy policy, final DataTypeInfo... chartables)
	{
		final Object policyID = policy.getID();
		final Map<Object, List<Object>> idMap = new HashMap<>(10);
		for (final TreeTableCheckListModel.SelectionKey key : criteriaSelectionModel)
		{
			ListEntry entry = (ListEntry) key.getUserObject();
			final Object id = entry.getID();

			if (entry instanceof DeviceListEntry.InterfaceTreeEntry)
			{
				Object[] path = key.getPath();
				if (path != null && path.length > 1)
				{
					Object obj = path[path.length - 2];
					if (obj instanceof ListEntry)
					{
						entry = (ListEntry) obj;
					}
				}
			}

			if (entry instanceof DeviceListEntry)
			{
				final Object entryMapID = ((DeviceListEntry) entry).getMap();
				List<Object> idList = idMap.get(entryMapID);
				if (idList == null)
				{
					idList = new LinkedList<>();
					idMap.put(entryMapID, idList);
				}
				idList.add(id);
			}
		}

		for (final Map.Entry<Object, List<Object>> mapEntry : idMap.entrySet())
		{
			final Object targetMapID = mapEntry.getKey();
			for (final DataTypeInfo datasetType : chartables)
			{
				if (!policyID.equals(datasetType.getRetentionPolicyID()))
				{
					connection.setRetentionPolicy(targetMapID, mapEntry.getValue(), datasetType.getID(), policyID, null);
				}
			}
		}
	}

	/**
	 * Builds the mapping around whatever policyList holds now, possibly null. It must therefore be
	 * called again whenever the list changes, which initPolicyList and closePolicyList do. Every
	 * column shares one string comparator, except Policy, which sorts by display text, and Count,
	 * which sorts numerically.
	 */
	protected void initRenderers()
	{
		final GenericComboBox.ValueDisplayMapping valueDisplayMapping = new DataTypeListValueMapping(policyList);

		// Create a table cell renderer
		final RetentionPolicyTableRenderer tableRenderer = new RetentionPolicyTableRenderer(valueDisplayMapping);
		listTable.setDefaultRenderer(DataTypeInfo.class, tableRenderer);

		// Create a table cell editor
		final GenericComboBox comboEditor = new GenericComboBox(RetentionPolicyPane.createPolicyListComboBoxModel(
				policyList, true, true));

		comboEditor.setValueDisplayMapping(valueDisplayMapping);

		comboEditor.setRenderer(new RetentionPolicyListRenderer(comboEditor, valueDisplayMapping));
		comboEditor.setUI(GenericComboBox.createPlacardUI(comboEditor));
		listTable.setDefaultEditor(DataTypeInfo.class, new RetentionPolicyCellEditor(comboEditor, valueDisplayMapping));

		// Set comparators for sorting
		final Comparator<?>[] comparators = new Comparator[DataTypeListTableModel.Column.values().length];

		// default Comparator for other columns
		Arrays.fill(comparators, new CachingStringComparator());

		// Policy sorting
		final Comparator<?> policyComparator = new RetentionPolicyComparator(valueDisplayMapping);
		comparators[DataTypeListTableModel.Column.POLICY.ordinal()] = policyComparator;

		// Count sorting
		comparators[DataTypeListTableModel.Column.COUNT.ordinal()] = com.dalteren.util.NumberComparator.INSTANCE;

		// and make it so:
		listTable.setColumnComparators(comparators);

		// Repaint the Policy column
		repaintPolicyColumn();
	}

	/**
	 * While disconnected nothing is requested; the user only gets error feedback, and only when
	 * the pane is showing.
	 */
	protected void showSelectedDataTypes()
	{
		if (isConnected())
		{
			dataTypeListLoader.showDataTypes(getSelectedDataSources());
		} else if (isShowing())
		{
			CDebug.provideErrorFeedback(criteriaTreeTable);
		}
	}

	/**
	 * Two-phase: the first call only starts the timer. When the timer fires, CloseAction restarts
	 * it and calls this method again, which now stops it, resets the loader so the next show
	 * counts as a change, and sends the close request if a list is open.
	 */
	protected void closeDataTypeList()
	{
		if (closeTimer.isRunning())
		{
			closeTimer.stop();
			dataTypeListLoader.reset();
			if (dataTypeListIsOpen)
			{
				dataTypeListIsOpen = false;
				connection.removeUpdater(getMapID(), DataTypeList.KALI_UPDATES);
				connection.closeDataTypeList(getMapID(), null);
			}
		} else
		{
			closeTimer.start();
		}
	}

	/**
	 * Nothing opens until the pane is displayable, so a hidden pane does not open the policy list
	 * when it connects.
	 */
	protected void checkPolicyList()
	{
		if (isDisplayable())
		{
			initPolicyList();
		}
	}

	/**
	 * Opens the shared policy list for this connection, initializes it and subscribes the
	 * repainter. The open flag blocks further opens until closePolicyList clears it, and the
	 * renderers are rebuilt so that the mapping sees the new list.
	 */
	protected void initPolicyList()
	{
		if (isConnected() && !isPolicyListOpen())
		{
			final DataRetentionPolicyList oldPolicyList = policyList;
			final DataRetentionPolicyList newPolicyList = DataRetentionPolicyList.getInstance(connection);

			if (oldPolicyList != null && oldPolicyList.equals(newPolicyList))
			{
				oldPolicyList.close();
				oldPolicyList.removeListDataListener(tableRepainter);
			}

			policyList = newPolicyList;
			policyListIsOpen = policyList != null;
			if (policyList != null)
			{
				policyList.init();
				policyList.addListDataListener(tableRepainter);
			}

			initRenderers();
		}
	}

	/**
	 * The flag is cleared even when nothing was open, so a later initPolicyList always gets a
	 * chance to open the list.
	 */
	protected void closePolicyList()
	{
		if (policyListIsOpen && policyList != null)
		{
			policyList.close();
			policyList = null;

			initRenderers();
		}

		policyListIsOpen = false;
	}

	protected boolean isPolicyListOpen()
	{
		return policyListIsOpen;
	}

	/**
	 * A cell rectangle for row -1 supplies the Policy column's x position and width; stretching
	 * its height to the whole table repaints every cell in that column and nothing else.
	 */
	protected void repaintPolicyColumn()
	{
		if (listTable.isShowing())
		{
			final Rectangle columnRect = listTable.getCellRect(-1, listTable.convertColumnIndexToView(
					DataTypeListTableModel.Column.POLICY.ordinal()), false);
			columnRect.height = listTable.getHeight();
			listTable.repaint(columnRect);
		}
	}

	/**
	 * Returns the first non-null type whose type name equals storageID's type name, or null when
	 * storageID is null or nothing matches. Callers treat null as exportable.
	 */
	public static ServerStorageType getServerStorageType(RetentionPolicy.ServerStorageValue storageID, final List<ServerStorageType> storageTypes)
	{
		ServerStorageType matchedType = null;
		if (storageID != null)
		{
			for (final Iterator<ServerStorageType> itr = storageTypes.iterator(); itr.hasNext();)
			{
				final ServerStorageType type = itr.next();
				if (type != null && Objects.equals(storageID.getTypeName(), type.getType()))
				{
					matchedType = type;
					break;
				}
			}
		}
		return matchedType;
	}

	private class PolicyListRepainter implements ListDataListener
	{
		public void intervalAdded(final ListDataEvent e)
		{
			repaintTable();
		} // end of intervalAdded

		public void intervalRemoved(final ListDataEvent e)
		{
			repaintTable();
		} // end of intervalRemoved

		public void contentsChanged(final ListDataEvent e)
		{
			// Change events with a negative index are ignored; only changes with both bounds set
			// repaint the column.
			if (e.getIndex0() >= 0 && e.getIndex1() >= 0)
			{
				repaintTable();
			}
		} // end of contentsChanged

		private void repaintTable()
		{
			repaintPolicyColumn();
		} // end of repaintTable

	} // end of class PolicyListRepainter

	/**
	 * A non-null diskUsageListener means the bars are already built. The guard in initDiskUsage
	 * keeps repeated connection events from adding a second set, and closeDiskUsage clears the
	 * listener so that the next showing rebuilds the bars.
	 */
	private class DiskUsageSynchronizer implements ConnectionListener
	{
		ListDataListener diskUsageListener;

		public void connectionChanged(final ConnectionChangeEvent event)
		{
			final IMConnection conn = event.getConnection();
			if (conn != null && conn.isConnected())
			{
				initDiskUsage();
			}
		}

		/** Shows the server's disks below the lists, once per showing. */
		public void initDiskUsage()
		{
			if (diskUsageListener == null && connection.isConnected())
			{
				final ServerStorageModel model = connection.getDiskUsageModel();
				if (model != null)
				{
					diskUsageListener = new DiskUsageListener(model, DataTypeListPane.this, utilizationPane);
					model.addListDataListener(diskUsageListener);
				}
			}
		}

		public void closeDiskUsage()
		{
			connection.closeDiskUsageModel(diskUsageListener);
			diskUsageListener = null;
		}

	} // end of class DiskUsageSynchronizer

	/**
	 * Every check change restarts the 500 ms single-shot timer, so three checks made 200 ms apart
	 * produce one reload, 500 ms after the last of them.
	 */
	private class FilterListener implements ChangeListener, ActionListener
	{
		private static final int DELAY = 500; //ms
		private final Timer timer = new Timer(DELAY, this);

		FilterListener()
		{
			timer.setCoalesce(true);
			timer.setRepeats(false);
			timer.stop();
		}

		public void stateChanged(final ChangeEvent e)
		{
			timer.restart();
		} // end of stateChanged

		public void actionPerformed(final ActionEvent e)
		{
			showSelectedDataTypes();
		} // end of actionPerformed

	} // end of class FilterListener

	/**
	 * The semaphore is held while a request is in flight, and show requests made meanwhile are
	 * dropped. When the response arrives, handleKaliResponse compares the current checks with the
	 * requested set and asks again if they differ, so the list catches up with the final
	 * selection.
	 */
	private class DataTypeListLoader implements KaliEventListener
	{
		private final KaliList<?> dataTypeList;
		private final NonBlockingSemaphore semaphore = new NonBlockingSemaphore();

		private Set<?> selection;

		DataTypeListLoader(final KaliList<?> list)
		{
			dataTypeList = list;
		}

		public void reset()
		{
			selection = null;
		}

		public void showDataTypes(final Set<?> selectedNodes)
		{
			boolean selectionChanged;
			if (isConnected())
			{
				synchronized (semaphore)
				{
					if (semaphore.isClear())
					{
						// A request goes out only when there was no earlier selection and the new
						// one is non-null, or when the sets differ; asking twice for the same set
						// sends a single request.
						selectionChanged = selection != null ? !selection.equals(selectedNodes)
								: selectedNodes != null;
						if (selectionChanged)
						{
							semaphore.increment();
						}
					} else
					{
						selectionChanged = false;
					}
				}

				if (selectionChanged)
				{
					final Set<?> oldSelection = selection;
					selection = selectedNodes;
					final int splitLocation = splitPane.getDividerLocation();
					final Color splitColor = splitPane.getBackground();
					closeTimer.stop();
					// For a non-empty set the list is opened, and the semaphore is released when
					// the response arrives. For an empty set any previous list is closed, the
					// semaphore is released at once because no response will come, and an overlay
					// replaces the table. The divider location and background are saved and
					// restored around the component swap.
					if (selection != null && !selection.isEmpty())
					{
						dataTypeListIsOpen = true;
						connection.registerUpdater(getMapID(), DataTypeList.KALI_UPDATES, dataTypeList);
						connection.openDataTypeList(getMapID(), selection, null, this);
						splitPane.setRightComponent(listTableScrollPane);
					} else
					{
						if (oldSelection != null && !oldSelection.isEmpty())
						{
							dataTypeListIsOpen = false;
							connection.closeDataTypeList(getMapID(), null);
						}

						semaphore.decrement();
						final StatusOverlay noSelectionWarning = new StatusOverlay();
						Color bg = noSelectionWarning.getBackground();
						if (bg == null)
						{
							bg = GraphicsUtilities.DISABLED_COLOR;
						}
						// Rebuilding the colour from its red, green and blue components drops any
						// alpha, so the opaque overlay paints a solid background.
						noSelectionWarning.setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue()));
						noSelectionWarning.setBusy(false);
						final String msg = GUIResources.getText("label", "Select one or more data sources from the list.");
						noSelectionWarning.setStatus(IMDocument.unescapeIMML(msg));
						noSelectionWarning.setOpaque(true);
						splitPane.setRightComponent(noSelectionWarning);
						criteriaTreeTable.requestFocusInWindow();
					}
					splitPane.setDividerLocation(splitLocation);
					splitPane.setBackground(splitColor);
				}
			} else
			{
				CDebug.provideErrorFeedback(splitPane);
			}
		} // end of showDataTypes

		/**
		 * On OK with an unchanged selection, the list is cleared and refilled from the response;
		 * if the checks changed meanwhile, the new set is requested, which succeeds because the
		 * semaphore is already clear. On failure, the selection is cleared so that the next show
		 * counts as a change.
		 */
		public void handleKaliResponse(final KaliResponse evt)
		{
			semaphore.decrement();

			if (evt.getResponseCode() == KaliResponse.OK)
			{
				final Set<?> currentSelection = getSelectedDataSources();
				if (currentSelection.equals(selection))
				{
					dataTypeList.removeAll();
					dataTypeList.handleKaliResponse(evt);
				} else
				{
					showDataTypes(currentSelection);
				}
			} else
			{
				selection = null;
			}
		} // end of handleKaliResponse

		public void handleKaliUpdate(final KaliUpdate evt)
		{
			dataTypeList.handleKaliUpdate(evt);
		} // end of handleKaliUpdate

	} // end of class DataTypeListLoader

	/**
	 * Restarting the timer first makes closeDataTypeList find it running and take its closing
	 * branch, instead of scheduling another delay.
	 */
	private class CloseAction implements ActionListener
	{
		public void actionPerformed(final ActionEvent e)
		{
			closeTimer.start();
			closeDataTypeList();
		}

	} // end of class CloseAction

	private class DataTypeListTable extends GenericTableList
	{
		public DataTypeListTable()
		{
			super(new DataTypeListTableModel(null));
			setDefaultRenderer(Integer.class, JTableList.DEFAULT_RENDERER);
		}

		/**
		 * Only an editor commit into the Policy column is intercepted. If
		 * confirmAndSetRetentionPolicy declines, the method returns early and the value is never
		 * stored; otherwise the value still reaches the superclass after the policy request has
		 * been sent.
		 */
		public void setValueAt(final Object value, final int row, final int column)
		{
			// check if we're editing
			if (isEditing() && row == getEditingRow() && column == getEditingColumn()
					&& column == convertColumnIndexToView(DataTypeListTableModel.Column.POLICY.ordinal()))
			{
				if (value instanceof RetentionPolicy)
				{
					final Object rowValue = getValueAt(row, -1);
					if (rowValue instanceof DataTypeInfo)
					{
						if (!confirmAndSetRetentionPolicy((RetentionPolicy) value, (DataTypeInfo) rowValue))
						{
							return;
						}
					} else
					{
						CDebug.warn("DataTypeListPane", "Unexpected row value: " + rowValue
								+ (rowValue != null ? "\t" + rowValue.getClass() : ""));
					}
				} else if (value != null)
				{
					System.out.println("illegal value in com.dalteren.intermapper.vertexlist.DataTypeListPane.DataTypeListTable.setValueAt: \t"
							+ value.getClass());
				}
			}

			super.setValueAt(value, row, column);
		} // end of setValueAt

	} // end of class DataTypeListTable

	/**
	 * Rebuilds the summary on every check change and on whole-row inserts or deletes. Non-member
	 * devices count as devices, member probes as members, and every other checked entry as an
	 * interface. Members are not shown; they only help decide whether anything is checked. With 2
	 * devices, 3 interfaces and 40 table rows the label reads "2 devices, 3 interfaces, 40
	 * datasets".
	 */
	protected class DataTypeLabelListener implements TableModelListener, ChangeListener
	{

		private final JLabel label;

		DataTypeLabelListener(final JLabel l)
		{
			label = l;
		}

		public void stateChanged(final ChangeEvent e)
		{
			checkLabel();
		} // end of stateChanged

		public void tableChanged(final TableModelEvent e)
		{
			if (e.getColumn() == -1 && (e.getType() == TableModelEvent.INSERT || e.getType() == TableModelEvent.DELETE))
			{
				checkLabel();
			}
		} // end of tableChanged

		public void checkLabel()
		{
			String text = GUIResources.getText("label", "{0}, {1}, {2}");
			int numDevices = 0;
			int numInterfaces = 0;
			int numMembers = 0;
			for (final TreeTableCheckListModel.SelectionKey key : criteriaSelectionModel)
			{
				final ListEntry entry = (ListEntry) key.getUserObject();
				if (entry instanceof DeviceListEntry)
				{
					if (!((DeviceListEntry) entry).isMemberProbe())
					{
						++numDevices;
					} else
					{
						++numMembers;
					}
				} else
				{
					++numInterfaces;
				}
			}

			// When nothing is checked the dataset count is forced to 0, because the table still
			// holds the rows from the last response.
			final int numDatasets = numInterfaces + numDevices + numMembers == 0 ? 0 : listTable.getRowCount();
			String devicesCount = GUIResources.getPlural("label", numDevices, "{0,number,integer} device",
					"{0,number,integer} devices", true);
			String interfacesCount = GUIResources.getPlural("label", numInterfaces, "{0,number,integer} interface",
					"{0,number,integer} interfaces", true);
			String datasetsCount = GUIResources.getPlural("label", numDatasets, "{0,number,integer} dataset",
					"{0,number,integer} datasets", true);
			text = MessageFormat.format(text, devicesCount, interfacesCount, datasetsCount);
			label.setText(text);
		} // end of checkLabel

	} // end of class DataTypeLabelListener

	private static class FocusRequestor implements Runnable
	{

		private final DataTypeListPane pane;

		FocusRequestor(final DataTypeListPane dtlp)
		{
			pane = dtlp;
		}

		/**
		 * Focus goes to the dataset table, or to the tree when the table cannot take it. The
		 * request runs later through invokeLater, so the pane is already in a window.
		 */
		public void run()
		{
			if (!pane.listTable.requestFocusInWindow())
			{
				pane.criteriaTreeTable.requestFocusInWindow();
			}
		}
	}

	private static class DataTypeCriteriaTreeTable extends JTreeTable
	{

		DataTypeCriteriaTreeTable()
		{
			super(null);
		}

		/**
		 * Recursive edits of the check column go through setDescendantsSelected, and only
		 * Boolean.TRUE checks the descendants; null or false unchecks them. Other columns and
		 * models use the default behaviour.
		 */
		protected void setValueOfDescendants(final TreeTableModel treeTableModel, final Object value, final Object node, final int column)
		{
			if (node instanceof TreeNode && treeTableModel instanceof TreeTableCheckListModel && column == 0)
			{
				((TreeTableCheckListModel) treeTableModel).setDescendantsSelected((TreeNode) node, Boolean.TRUE.equals(value));
			} else
			{
				super.setValueOfDescendants(treeTableModel, value, node, column);
			}
		} // end of setValueOfDescendants

	} // end of class DataTypeCriteriaTreeTable

	private static class DataTypeTreeRenderer extends JTreeTable.DefaultTreeColumnRenderer
	{
		public DataTypeTreeRenderer()
		{
			setLeafIcon(null);
			setOpenIcon(null);
			setClosedIcon(null);
		}

		/**
		 * A negative status marks an acknowledged device, and -(status+1) recovers the plain
		 * value, so -3 gives 2 with the acknowledged flag. Devices whose path differs from their
		 * ID show the probe as their text, with the name or, if the name is blank, the address as
		 * tooltip; other devices use the probe as tooltip. Interfaces with a blank label show
		 * "ifIndex" and their index. A blank tooltip becomes null.
		 */
		public Component getTreeCellRendererComponent(final JTree tree, Object value, final boolean sel, final boolean expanded,
				final boolean leaf, final int row, final boolean focused)
		{
			final Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focused);

			String tooltip = null;
			if (value instanceof DeviceTreeTableModel.DeviceTreeNode)
			{
				value = ((DeviceTreeTableModel.DeviceTreeNode) value).getListEntry();
			}

			final Icon icon;
			if (value instanceof DeviceListEntry)
			{
				final DeviceListEntry deviceEntry = (DeviceListEntry) value;

				int status = deviceEntry.getStatus();
				final boolean ack = status < 0;
				if (ack)
				{
					status = -(status + 1);
				}

				icon = DeviceListToolBar.getStatusIcon(status, ack, true);

				final String probe = deviceEntry.getProbe();
				final String path = deviceEntry.getPath();

				if (path != null && !path.equals(deviceEntry.getID()))
				{
					tooltip = deviceEntry.getName();
					if (tooltip == null || tooltip.length() == 0)
					{
						tooltip = deviceEntry.getAddress();
					}

					setText(probe);
				} else
				{
					tooltip = probe;
				}
			} else
			{
				icon = null;

				if (value instanceof DeviceListEntry.InterfaceTreeEntry)
				{
					tooltip = ((DeviceListEntry.InterfaceTreeEntry) value).getIndexDescription();
					final String label = getText();
					if (label == null || label.trim().length() == 0)
					{
						final Interface interfaceImpl = ((DeviceListEntry.InterfaceTreeEntry) value).getInterface();
						final int ifIndex = interfaceImpl.getIndex();
						setText("ifIndex " + String.valueOf(ifIndex));
					}
				}
			}

			setIcon(icon);
			if (tooltip != null && tooltip.trim().length() == 0)
			{
				tooltip = null;
			}
			setToolTipText(tooltip);

			return c;
		} // end of getTreeCellRendererComponent

	} // end of class DataTypeTreeRenderer

	/**
	 * Keeps utilizationPane in step with the disk model as label/bar pairs. Event indexes are
	 * normalized first because a ListDataEvent may give its bounds in either order.
	 */
	private static class DiskUsageListener implements ListDataListener
	{
		private final JSplitPane splitPane;
		private final JComponent utilizationPane;
		private final ServerStorageModel model;

		DiskUsageListener(final ServerStorageModel ssm, final JSplitPane parentPane,
				final JComponent pane)
		{
			model = ssm;
			utilizationPane = pane;
			splitPane = parentPane;

			if (model.getSize() > 0)
			{
				addAll(0, model.getSize() - 1);
			}
		} // end of constructor

		public void intervalAdded(final ListDataEvent e)
		{
			int index0 = e.getIndex0();
			int index1 = e.getIndex1();
			if (index1 < index0)
			{
				final int tmp = index0;
				index0 = index1;
				index1 = tmp;
			}

			// An add that spans the whole model, such as indexes 0 to 2 in a model of 3, is
			// treated as a reload: the old pairs are cleared before everything is rebuilt.
			if (index0 == 0 && index1 == model.getSize() - 1)
			{
				utilizationPane.removeAll();
			}

			addAll(index0, index1);
		} // end of intervalAdded

		public void intervalRemoved(final ListDataEvent e)
		{
			int index0 = e.getIndex0();
			int index1 = e.getIndex1();
			if (index1 < index0)
			{
				final int tmp = index0;
				index0 = index1;
				index1 = tmp;
			}

			// each entry occupies a label and a bar at positions i * 2 and i * 2 + 1
			for (int i = index1; i >= index0; i--)
			{
				// Removing at i*2 twice takes out the label and then the bar that shifted into its
				// place. Working from the highest index down keeps lower pairs in place, so
				// removing entry 1 of 3 removes components 2 and 3.
				utilizationPane.remove(i * 2);
				utilizationPane.remove(i * 2);
			}

			// Once the last disk is gone the pane is removed from the split, which hides the
			// divider through checkDividerVisible.
			if (utilizationPane.getComponentCount() == 0)
			{
				splitPane.remove(utilizationPane);
			}
			utilizationPane.revalidate();
		} // end of intervalRemoved

		public void contentsChanged(final ListDataEvent e)
		{
			int index0 = e.getIndex0();
			int index1 = e.getIndex1();
			if (index1 < index0)
			{
				final int tmp = index0;
				index0 = index1;
				index1 = tmp;
			}

			for (int i = index1; i >= index0; i--)
			{
				final DiskEntry entry = model.getElementAt(i);

				Component comp = utilizationPane.getComponent(i * 2);
				if (comp instanceof JLabel)
				{
					((JLabel) comp).setText(entry.getName());
				}

				comp = utilizationPane.getComponent(i * 2 + 1);
				if (comp instanceof AlertingUtilizationBar)
				{
					((AlertingUtilizationBar) comp).setUtilizationBarModel(entry.
							getUtilizationModel());
				} else if (comp instanceof UtilizationBar)
				{
					((UtilizationBar) comp).setModel(entry.getUtilizationModel());
				}
			}
		} // end of contentsChanged

		/**
		 * Each bar's maximum is set to the disk's size before the bar is built, and the pair is
		 * inserted at i*2 so that existing pairs after it shift intact. A non-empty pane becomes
		 * the bottom component.
		 */
		protected void addAll(final int start, final int end)
		{
			for (int i = start; i <= end; i++)
			{
				final DiskEntry entry = model.getElementAt(i);
				final UtilizationBarModel utilModel = entry.getUtilizationModel();
				utilModel.setMaxValue(entry.getSize());
				final AlertingUtilizationBar barWrapper = new AlertingUtilizationBar(utilModel);

				final JLabel label = new JLabel(entry.getName());
				label.setLabelFor(barWrapper);
				label.setMaximumSize(label.getPreferredSize());

				utilizationPane.add(label, i * 2);
				utilizationPane.add(barWrapper, i * 2 + 1);
			}

			if (utilizationPane.getComponentCount() > 0)
			{
				splitPane.setBottomComponent(utilizationPane);
			}

			utilizationPane.revalidate();
		} // end of addAll

	} // end of class DiskUsageListener

	private static class AlertingUtilizationBar extends JPanel
	{
		private static final String SINGLE_ESTIMATE_EXCEEDED_ALERT =
				GUIResources.getText("errors", "Current disk space is expected to be exceeded in the future.");
		private static final String MULTIPLE_ESTIMATE_EXCEEDED_ALERT =
				GUIResources.getText("errors", "Current disk space will be exceeded in the near future.");
		private static final String MAINTENANCE_ESTIMATE_EXCEEDED_ALERT =
				GUIResources.getText("errors", "There is not enough available disk space to perform regular database maintenance.");
		private static final String DISK_FULL_ALERT =
				GUIResources.getText("errors", "No space available on this disk.");

		private final UtilizationBar utilizationBar = new UtilizationBar(0L);

		private final JLabel alertIcon;

		public AlertingUtilizationBar(final UtilizationBarModel model)
		{
			super(null);

			setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

			add(utilizationBar);

			alertIcon = new JLabel();
			alertIcon.setLabelFor(utilizationBar);
			alertIcon.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
			alertIcon.setVisible(false);

			add(alertIcon);

			setUtilizationBarModel(model);
		} // end of constructor

		public void setUtilizationBarModel(final UtilizationBarModel utilizationModel)
		{
			utilizationBar.setModel(utilizationModel);
			checkThresholds();
		} // end of setUtilizationBarModel

		/**
		 * Regular usages are subtracted from the disk size first, and nothing left means the disk
		 * is full. Next, maintenance usages are subtracted while the remainder stays non-negative,
		 * and a negative result gives the maintenance alert. Last, future estimates are subtracted
		 * in order until one drives the remainder below zero. That estimate plus those after it
		 * count as exceeded: size 100, used 60, maintenance 10, estimates 20 then 15 leaves -5
		 * with 1 exceeded (single alert); estimates 50, 10, 10 give 3 exceeded (multiple alert).
		 */
		public void checkThresholds()
		{
			final UtilizationBarModel model = utilizationBar.getModel();
			Iterator<UtilizationBarModel.Usage> usages = model.getUsages();

			int state = 3;
			String alertText = null;
			final List<UtilizationBarModel.Usage> estimates = new LinkedList<>();
			final List<UtilizationBarModel.Usage> maintenances = new LinkedList<>();
			final BigInteger diskSpace = model.getMaxValue();
			BigInteger available = diskSpace;

			while (usages.hasNext())
			{
				final UtilizationBarModel.Usage u = usages.next();
				if (u.getType() == UtilizationBarModel.Usage.Type.FUTURE)
				{
					estimates.add(u);
				} else if (u.getType() == UtilizationBarModel.Usage.Type.MAINTENANCE)
				{
					maintenances.add(u);
				} else
				{
					available = available.subtract(u.getValue());
				}
			}

			if (available.compareTo(BigInteger.ZERO) > 0)
			{
				usages = maintenances.iterator();
				while (available.compareTo(BigInteger.ZERO) >= 0 && usages.hasNext())
				{
					final UtilizationBarModel.Usage u = usages.next();
					available = available.subtract(u.getValue());
				}

				if (available.compareTo(BigInteger.ZERO) >= 0)
				{
					usages = estimates.iterator();
					int estimateCount = estimates.size();
					while (available.compareTo(BigInteger.ZERO) >= 0 && usages.hasNext())
					{
						final UtilizationBarModel.Usage u = usages.next();
						available = available.subtract(u.getValue());
						--estimateCount;
					}

					if (available.compareTo(BigInteger.ZERO) < 0)
					{
						final int exceededEstimates = estimateCount + 1;
						if (exceededEstimates == 1)
						{
							state = 5;
							alertText = SINGLE_ESTIMATE_EXCEEDED_ALERT;
						} else
						{
							state = 4;
							alertText = MULTIPLE_ESTIMATE_EXCEEDED_ALERT;
						}
					}
				} else
				{
					state = 6;
					alertText = MAINTENANCE_ESTIMATE_EXCEEDED_ALERT;
				}
			} else
			{
				state = 7;
				alertText = DISK_FULL_ALERT;
			}

			alertIcon.setIcon(DeviceListToolBar.getStatusIcon(state, true));
			// The icon stays hidden unless one of the alerts above replaced the initial state of
			// 3.
			alertIcon.setVisible(state != 3);
			alertIcon.setToolTipText(alertText);
		} // end of checkThresholds

	} // end of class AlertingUtilizationBar

	private static class RetentionPolicyTableRenderer extends DefaultTableListRenderer
	{
		private final GenericComboBox.ValueDisplayMapping valueDisplayMapping;

		RetentionPolicyTableRenderer(final GenericComboBox.ValueDisplayMapping mapping)
		{
			valueDisplayMapping = mapping;
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEADING);
		}

		/**
		 * The triangle icon appears only on enabled, editable cells. Values the mapping cannot
		 * resolve are shown as "Multiple", and the focus flag is always passed as false.
		 */
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
				final boolean hasFocus, final int row, final int column)
		{
			if (table.isEnabled() && table.isCellEditable(row, column))
			{
				setIcon(IconFactory.getTriangleIcon());
			} else
			{
				setIcon(null);
			}

			Object displayValue = valueDisplayMapping.getDisplayValue(value);
			if (displayValue == null)
			{
				displayValue = GUIResources.getText("label", "Multiple");
			}

			return super.getTableCellRendererComponent(table, displayValue, isSelected, false, row, column);
		}

		public Dimension getMinimumSize()
		{
			return getPreferredSize();
		} // end of getMinimumSize

		public Dimension getMaximumSize()
		{
			return getPreferredSize();
		} // end of getMaximumSize

	} // end of class RetentionPolicyTableRenderer

	private static class RetentionPolicyListRenderer extends DefaultListCellRenderer
	{
		private final Component editor;
		private final GenericComboBox.ValueDisplayMapping valueDisplayMapping;

		RetentionPolicyListRenderer(final Component comp, final GenericComboBox.ValueDisplayMapping mapping)
		{
			valueDisplayMapping = mapping;
			editor = comp;
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEADING);
		}

		public Component getListCellRendererComponent(final JList list, final Object value,
				final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			Object displayValue = valueDisplayMapping.getDisplayValue(value);
			if (displayValue == null)
			{
				displayValue = GUIResources.getText("label", "Multiple");
			}
			return super.getListCellRendererComponent(list, displayValue, index, isSelected, cellHasFocus);
		}

		public Dimension getMinimumSize()
		{
			return getPreferredSize();
		}

		public Dimension getMaximumSize()
		{
			return getPreferredSize();
		}

		/**
		 * The preferred width is clipped to the combo editor's current width, so a 180-pixel entry
		 * in a 120-pixel combo is drawn 120 pixels wide.
		 */
		public Dimension getPreferredSize()
		{
			Dimension size = super.getPreferredSize();
			Dimension maxSize = editor.getSize();
			if (size.width > maxSize.width)
			{
				size.width = maxSize.width;
			}
			return size;
		}

	} // end of class RetentionPolicyListRenderer

	private static class RetentionPolicyCellEditor extends DefaultCellEditor
	{
		private final GenericComboBox.ValueDisplayMapping valueMapping;

		public RetentionPolicyCellEditor(final JComboBox comboBox, final GenericComboBox.ValueDisplayMapping mapping)
		{
			super(comboBox);
			valueMapping = mapping;
		}

		public Component getTreeCellEditorComponent(final JTree tree, Object value, final boolean isSelected, final boolean expanded,
				final boolean leaf, final int row)
		{
			value = prepareComboBoxModel(value);
			return super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
		} // end of getTreeCellEditorComponent

		public Component getTableCellEditorComponent(final JTable table, Object value, final boolean isSelected, final int row,
				final int column)
		{
			value = prepareComboBoxModel(value);
			return super.getTableCellEditorComponent(table, value, isSelected, row, column);
		} // end of getTableCellEditorComponent

		/**
		 * When the mapping cannot resolve the ID, the combo's list is wrapped in a model that adds
		 * a separator and a "Multiple" entry, and that entry is returned so it shows as selected.
		 * An existing wrapper is reused rather than built again. A resolvable value unwraps the
		 * list again.
		 */
		protected Object prepareComboBoxModel(final Object policyID)
		{
			Object value = valueMapping.getDisplayValue(policyID);
			final Component editor = getComponent();

			if (editor instanceof GenericComboBox)
			{
				final GenericComboBox genericComboBox = (GenericComboBox) editor;
				final ComboBoxModel comboModel = genericComboBox.getModel();
				if (comboModel instanceof ListComboBoxModel)
				{
					final ListComboBoxModel listComboModel = (ListComboBoxModel) comboModel;
					final ListModel oldListModel = listComboModel.getListModel();

					if (value == null)
					{
						final ListComboBoxModelWithMultiple modelWithMultiple;
						if (oldListModel instanceof ListComboBoxModelWithMultiple)
						{
							modelWithMultiple = (ListComboBoxModelWithMultiple) oldListModel;
						} else
						{
							modelWithMultiple = new ListComboBoxModelWithMultiple(policyID, listComboModel.getListModel());
							listComboModel.setListModel(modelWithMultiple);
						}

						value = modelWithMultiple.getMultiplePolicy();
					} else if (oldListModel instanceof ListComboBoxModelWithMultiple)
					{
						listComboModel.setListModel(((ListComboBoxModelWithMultiple) oldListModel).getListModel());
					}
				}
			}

			return value;
		} // end of prepareComboBoxModel

		private static class ListComboBoxModelWithMultiple extends ListComboBoxModel
		{
			private final RetentionPolicy multiple;

			public ListComboBoxModelWithMultiple(final Object multipleID, final ListModel list)
			{
				super(list);
				multiple = new RetentionPolicy(multipleID, GUIResources.getText("label", "Multiple"));
			} // end of constructor

			/**
			 * Two extra slots follow the policies: with 4 policies the size is 6, index 4 is the
			 * separator and index 5 is the "Multiple" entry.
			 */
			public int getSize()
			{
				return super.getSize() + 2;
			} // end of getSize

			public Object getElementAt(final int index)
			{
				Object value;
				final int superSize = super.getSize();
				if (index < superSize)
				{
					value = super.getElementAt(index);
				} else if (index == superSize)
				{
					value = GenericComboBoxModel.SEPARATOR;
				} else
				{
					value = multiple;
				}

				return value;
			} // end of getElementAt

			public RetentionPolicy getMultiplePolicy()
			{
				return multiple;
			} // end of getMultiplePolicy

		} // end of class ListComboBoxModelWithMultiple

	} // end of class RetentionPolicyCellEditor

	private static class RetentionPolicyComparator extends StringComparator
	{
		private final GenericComboBox.ValueDisplayMapping valueDisplayMapping;

		RetentionPolicyComparator(final GenericComboBox.ValueDisplayMapping mapping)
		{
			valueDisplayMapping = mapping;
		}

		/**
		 * Sorts by display text, treating unresolved values as "Multiple", just as the renderers
		 * show them.
		 */
		public int compare(final Object obj1, final Object obj2)
		{
			Object value1 = valueDisplayMapping.getDisplayValue(obj1);
			if (value1 == null)
			{
				value1 = GUIResources.getText("label", "Multiple");
			}
			Object value2 = valueDisplayMapping.getDisplayValue(obj2);
			if (value2 == null)
			{
				value2 = GUIResources.getText("label", "Multiple");
			}
			return super.compare(value1, value2);
		}
	}

	private static class DataTypeListValueMapping implements GenericComboBox.ValueDisplayMapping
	{
		private final KaliList<?> kaliList;

		DataTypeListValueMapping(final KaliList<?> list)
		{
			kaliList = list;
		}

		/**
		 * Return the display value for a particular data structured value.
		 *
		 * @param item the item whose display value is requested
		 *
		 * @return the display value for a data-structure value
		 */
		public Object getDisplayValue(final Object item)
		{
			// With no policy list the item is returned unchanged. A non-ListEntry is treated as a
			// policy ID and looked up, falling back to the default policy for its ID. A
			// DataTypeInfo shows its policy, followed by the inherited policy in parentheses when
			// its own is the default. Any other ListEntry is returned as it is.
			Object value = item;
			if (kaliList != null)
			{
				if (!(item instanceof ListEntry))
				{
					value = kaliList.findID(item);

					if (value == null && item != null && item.equals(DataRetentionPolicyList.DEFAULT.getID()))
					{
						value = DataRetentionPolicyList.DEFAULT;
					}
				} else if (item instanceof DataTypeInfo)
				{
					final DataTypeInfo info = (DataTypeInfo) item;
					final Object policyID = info.getRetentionPolicyID();
					value = getDisplayValue(policyID);

					if (policyID != null && policyID.equals(DataRetentionPolicyList.DEFAULT.getID()))
					{
						value = value + " (" + getDisplayValue(info.getInheritedPolicyID()) + ")";
					}
				}
			}
			return value;
		}
	} // end of private static class DataTypeListValueMapping

	private static class DataTypeTransferHandler extends TransferHandler
	{

		private final DataTypeListPane dataTypePanel;

		DataTypeTransferHandler(final DataTypeListPane panel)
		{
			super();
			dataTypePanel = panel;
		}

		public boolean canImport(final JComponent comp, final DataFlavor[] transferFlavors)
		{
			// we can't import anything to the data type panel
			return false;
		}

		protected Transferable createTransferable(final JComponent c)
		{
			final Transferable t;

			// Builds the cross product of checked sources and selected dataset rows as
			// "description:source" strings, so 2 sources and 3 rows give 6 IDs. They are handed
			// over under a null key for this pane's map.
			if (c == dataTypePanel.getTable())
			{

				// get the source, dataset, and IDs from the data type panel
				Set<Object> sources = dataTypePanel.getSelectedDataSources();
				List<DataTypeInfo> datatypes = dataTypePanel.getSelectedDataTypes();

				// compute the datatype IDs
				List<Object> datasetIDs = new LinkedList<Object>();

				StringBuilder idStr = new StringBuilder(32);

				// and add each data set ID to the list
				for (Object src : sources)
				{
					if (src != null)
					{
						String srcStr = src.toString();
						for (DataTypeInfo typeInfo : datatypes)
						{
							if (typeInfo != null)
							{
								idStr.setLength(0);
								idStr.append(typeInfo.getDescription()).append(':').append(srcStr);
								datasetIDs.add(idStr.toString());
							}
						}
					}
				}

				t = LinkHandler.createChartVariableTransferable(dataTypePanel.getMapID(), Collections.singletonMap(null, datasetIDs));

			} else
			{

				// we don't support any other components
				t = null;
			}

			return t;
		}

		public int getSourceActions(final JComponent c)
		{

			final int action;

			// Drags are offered as copies only while the pane is enabled and connected.
			if ((dataTypePanel != null) && dataTypePanel.isEnabled() && dataTypePanel.isConnected())
			{

				action = COPY;

			} else
			{

				action = NONE;
			}

			return action;
		}

		public boolean importData(final JComponent comp, final Transferable t)
		{
			// we don't import anything on the data type panel
			return false;

		}

	}

}
