/*
 * Shows the network interfaces of one device on one map in a non-modal dialog: a sortable table, a
 * running count and checkboxes for device-level settings. The constructor probes the server
 * version, builds the table model over an InterfaceList, wires the action map, renderers and
 * layout, then calls changeMap to open the interface list on the server. Server responses and
 * updates arrive through KaliEventListener callbacks: ListLoadListener fills the InterfaceList,
 * its change events refresh the table and the TotalListener label, and CheckboxAttributeListener
 * keeps each checkbox in step with the attribute the server reports. Edits go back to the server
 * as attribute requests or as map edits posted on the current Map. checkEnabled ties control and
 * table editability to the panel's enabled state, the connection and the map's editing state, and
 * dispose closes the server list and detaches every listener that changeMap and the constructor
 * added.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.BatchEditableTableModel;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.GenericBooleanTableCellRenderer;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.JCheckList;
import com.dalteren.gui.swing.JTableList;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TableDataConverter;
import com.dalteren.gui.swing.action.TableSelectionAction;
import com.dalteren.intermapper.action.EditAction;
import com.dalteren.intermapper.action.EditMapAction;
import com.dalteren.intermapper.action.FlowWindowAction;
import com.dalteren.intermapper.action.InterfaceAttributeSetAction;
import com.dalteren.intermapper.chart.ChartMenuPopulator;
import com.dalteren.intermapper.graph.Edge;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.action.Edge2DAcknowledgeAction;
import com.dalteren.intermapper.graph.graph2d.action.Edge2DUnacknowledgeAction;
import com.dalteren.intermapper.graph.graph2d.action.InterfaceStatisticsAction;
import com.dalteren.intermapper.graph.graph2d.drawable.Mark;
import com.dalteren.intermapper.graph.graph2d.drawable.MarkX;
import com.dalteren.intermapper.graph.graph2d.edit.Edge2DRemoveEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Edge2DShowEdit;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.InterfaceListParser;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.BooleanComparator;
import com.dalteren.util.NumberComparator;
import com.dalteren.util.StringComparator;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog for one device's interfaces; it listens to its own checkboxes, to the doc panel and map,
 * and to server events for the device, and it saves its bounds and table layout under prefsKey.
 */
public class InterfaceListWindow extends IdentifiableCGenericDialog implements ActionListener, PropertyChangeListener, PrefsSavable, KaliEventListener {

	// Attribute names
	public static final String		DISPLAY_UNNUMBERED_INTERFACES	= "displayunnumberedinterfaces";
	/**
	 * The four names up to IGNORE_ERRORS are device attributes, sent with the device id wrapped in
	 * a vertices element.
	 */
	public static final String		ALLOW_PERIODIC_REPROBE			= "allowreprobe";
	/**
	 * Device-wide ignore switches, used only when the server lacks per-interface alerting, as the
	 * constructor and changeMap check.
	 */
	private static final String		IGNORE_DISCARDS					= "ignorediscards";
	private static final String		IGNORE_ERRORS					= "ignoreerrors";
	/**
	 * The interface.* names are edge attributes sent by setEdgeAttribute; the three without Tx or
	 * Rx serve servers that keep one combined setting per kind.
	 */
	protected static final String	INTERFACE_IGNORE_ERRORS			= "interface.ignoreerrors";
	protected static final String	INTERFACE_IGNORE_DISCARDS		= "interface.ignorediscards";
	protected static final String	INTERFACE_IGNORE_UTILIZATION	= "interface.ignoreutilization";
	protected static final String	INTERFACE_IGNORE_TX_ERRORS		= "interface.ignoretxerrors";
	protected static final String	INTERFACE_IGNORE_TX_DISCARDS	= "interface.ignoretxdiscards";
	protected static final String	INTERFACE_IGNORE_TX_UTILIZATION	= "interface.ignoretxutilization";
	protected static final String	INTERFACE_IGNORE_RX_ERRORS		= "interface.ignorerxerrors";
	protected static final String	INTERFACE_IGNORE_RX_DISCARDS	= "interface.ignorerxdiscards";
	protected static final String	INTERFACE_IGNORE_RX_UTILIZATION	= "interface.ignorerxutilization";

	// Data objects and lists
	protected final GenericTableList				interfaceTable			= new GenericTableList();
	/**
	 * Built in the constructor, not at declaration, because it needs the two server capability
	 * flags probed there.
	 */
	protected final InterfaceTableModel				interfaceTableModel;
	// Controls
	protected final JCheckBox						displayUnnumberedInterfaces	= new JCheckBox(
																						GUIResources
																								.getText(
																										"button",
																										"Display unnumbered interfaces"));
	protected final JCheckBox						allowPeriodicReprobe	= new JCheckBox(
																						GUIResources
																								.getText(
																										"button",
																										"Allow Periodic Reprobe"));
	/**
	 * These two boxes are laid out, wired and synced only on servers without per-interface
	 * alerting.
	 */
	protected final JCheckBox	ignoreDiscards	= new JCheckBox(GUIResources.getText("button", "Ignore interface discards"));
	protected final JCheckBox	ignoreErrors	= new JCheckBox(GUIResources.getText("button", "Ignore interface errors"));
	/**
	 * Shows the interface count; TotalListener rewrites it on every list change.
	 */
	protected final JLabel			total					= new JLabel();
	// Menu Actions
	protected ActionMap				actionmap;
	// Model data
	protected final Object			deviceID;
	/**
	 * Preferences node path for this window, built from the map id and device id so each device on
	 * each map keeps its own bounds and table layout.
	 */
	protected final String			prefsKey;
	/**
	 * Shared data: the table model reads rows from it and ListLoadListener fills it from the
	 * server's response.
	 */
	protected final InterfaceList	interfaceList			= new InterfaceList();
	// View datasets
	protected CIMDocPanel		docPanel;
	/**
	 * True while the server side holds an open interface list for this window; changeMap sends a
	 * close request only when it is set.
	 */
	protected boolean					isOpen;

	/**
	 * Set when the connected server is at version 6.0 or newer; it selects the per-interface
	 * ignore columns and enables the alerting actions.
	 */
	private boolean						serverSupportsInterfaceAlerting	= false;
	/**
	 * Set for servers at 6.4 or newer; the table model then writes separate Tx and Rx ignore
	 * attributes instead of combined ones.
	 */
	private boolean						serverSupportsTxAndRxIgnores	= false;

	public InterfaceListWindow(Component c, CIMDocPanel pane, String dev, Object id, List<String> v) {
		this(c, pane, dev, id);
	}

	/**
	 * Steps run in a fixed order: title, capability probe, prefs key, model, action map, key
	 * bindings, renderers, column sizing, layout, listeners, then the first map load and showing.
	 */
	public InterfaceListWindow(Component c, CIMDocPanel pane, String dev, Object id) {
		super(JOptionPane.getFrameForComponent(c), null, false);

		if (dev != null) {
			final String	title	= GUIResources.getText("title", "Interfaces for {0}");
			setTitle(MessageFormat.format(title, dev));
		} else {
			setTitle(GUIResources.getText("title", "Device Interfaces"));
		}
		// Names the table's print job after the window title.
		interfaceTable.putClientProperty("print-job.name", getTitle());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		docPanel = pane;
		deviceID = id;
		setName(dev);

		// Both capability flags stay false when the server is missing or disconnected at this
		// point, which selects the older layout with device-level checkboxes.
		Object mapID = null;
		if (docPanel != null) {
			Map map = docPanel.getMap();
			if (map != null) {
				mapID = map.getID();
			}
			IMConnection con = docPanel.getServer();
			if ((con != null) && con.isConnected()) {
				serverSupportsInterfaceAlerting = con.isServerVersionNewerOrEqualTo("6.0");
				serverSupportsTxAndRxIgnores    = con.isServerVersionNewerOrEqualTo("6.4");
			}
		}
		// For map id m1 and device 42 the key becomes "windows/interfaces/m1/42"; with no map it
		// is "windows/interfaces/42".
		final StringBuilder keyBuilder = new StringBuilder(42);
		keyBuilder.append("windows/interfaces/");
		if (mapID != null) {
			keyBuilder.append(mapID).append('/');
		}
		keyBuilder.append(deviceID);
		prefsKey = new String(keyBuilder);

		// The model wraps interfaceList, so list change events reach the table directly.
		interfaceTableModel = new InterfaceTableModel(interfaceList,this,
			docPanel, serverSupportsInterfaceAlerting, serverSupportsTxAndRxIgnores);
		interfaceTable.setModel(interfaceTableModel);
		interfaceTable.setDataConverter(interfaceTableModel);
		interfaceTable.setContextMenuResourceFiles("com/dalteren/resource/edgemenu", "com/dalteren/resource/menu", "com/dalteren/resource/menu_default");
		interfaceTable.setContextMenuResourcePrefix("interfaces");
		interfaceTable.setColumnEditAllowed(true);

		// getActionMap is overridden and builds the actions lazily; this first call needs docPanel
		// and the table model set above, since the actions read both.
		ActionMap actions = getActionMap();
		ActionMap listActions = interfaceTable.getActionMap();
		if (listActions != null) {
			// Copies the window's actions into a new map whose parent is the table's own map, so
			// window actions take priority for shared keys while the table's default actions still
			// resolve.
			ActionMap newActionMap = new ActionMap();
			Object[] keys = actions.keys();
			for (int i = 0, numKeys = keys.length; i < numKeys; ++i) {
				Object key = keys[i];
				if (key != null) {
					newActionMap.put(key, actions.get(key));
				}
			}
			newActionMap.setParent(listActions);
			interfaceTable.setActionMap(newActionMap);
		} else {
			interfaceTable.setActionMap(actions);
		}
		// Keys work while focus is anywhere inside the table; each binding is added only when its
		// action exists.
		InputMap inputMap = interfaceTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		Object cmd = "edit-map";
		Action action = actions.get(cmd);
		if (action != null) {
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), cmd);
		}
		cmd = "remove-edge";
		action = actions.get(cmd);
		if (action != null) {
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), cmd);
			// Delete and Backspace both remove the selected interfaces.
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), cmd);
			// Also register the remove action as the table's clear action
			interfaceTable.getActionMap().put("clear", action);
		}
		// Space toggles the boolean in model column 0, the Show column, for the selection.
		action = new JCheckList.ToggleBooleanAction(interfaceTable, 0);
		cmd = action.getValue("Name");
		interfaceTable.getActionMap().put(cmd, action);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), cmd);
		
		interfaceTable.setGridColor(Color.lightGray);
		// Horizontal grid lines are drawn only when rows are not striped, so rows stay
		// distinguishable either way.
		interfaceTable.setShowHorizontalLines(!interfaceTable.isRowStriping());
		interfaceTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Renderers are chosen by the column classes that getColumnClass reports.
		interfaceTable.setDefaultRenderer(Long.class, new SpeedRenderer());
		interfaceTable.setDefaultRenderer(Integer.class, new NumberRenderer());
		interfaceTable.setDefaultRenderer(String.class, new LabelRenderer());
		interfaceTable.setDefaultRenderer(Interface.Status.class, new StatusRenderer());
		interfaceTable.setDefaultRenderer(Boolean.class, GenericBooleanTableCellRenderer.INSTANCE);
		interfaceTable.setDefaultEditor(Boolean.class, GenericBooleanTableCellRenderer.getEditor());
		// Initial viewport is 150 pixels wide and five rows tall.
		interfaceTable.setPreferredScrollableViewportSize(new Dimension(150, interfaceTable.getRowHeight()*5));
		// One comparator per model column, indexed by the model constants, so sorting uses the
		// typed values and not their text.
		Comparator<?>[] comparators = new Comparator<?>[interfaceTable.getColumnCount()];
		comparators[InterfaceTableModel.VISIBLE_COL]		= BooleanComparator.INSTANCE;
		comparators[InterfaceTableModel.STATUS_COL]			= new StatusComparator();
		comparators[InterfaceTableModel.ALIAS_COL]			= StringComparator.INSTANCE;
		comparators[InterfaceTableModel.NAME_COL]			= StringComparator.INSTANCE;
		comparators[InterfaceTableModel.DESCR_COL]			= StringComparator.INSTANCE;
		comparators[InterfaceTableModel.TYPE_COL]			= StringComparator.INSTANCE;
		comparators[InterfaceTableModel.SPEED_COL]			= NumberComparator.INSTANCE;
		comparators[InterfaceTableModel.SPEED_RX_COL]		= NumberComparator.INSTANCE;
		comparators[InterfaceTableModel.VLAN_COL]			= NumberComparator.INSTANCE;
		comparators[InterfaceTableModel.INDEX_COL]			= NumberComparator.INSTANCE;
		comparators[InterfaceTableModel.IGNORE_TX_ERRORS_COL]	= BooleanComparator.INSTANCE;
		comparators[InterfaceTableModel.IGNORE_TX_DISCARDS_COL]	= BooleanComparator.INSTANCE;
		comparators[InterfaceTableModel.IGNORE_TX_UTILIZATION_COL]	= BooleanComparator.INSTANCE;
		comparators[InterfaceTableModel.IGNORE_RX_ERRORS_COL]	= BooleanComparator.INSTANCE;
		comparators[InterfaceTableModel.IGNORE_RX_DISCARDS_COL]	= BooleanComparator.INSTANCE;
		comparators[InterfaceTableModel.IGNORE_RX_UTILIZATION_COL]	= BooleanComparator.INSTANCE;
		interfaceTable.setColumnComparators(comparators);
		// Need to do some column sizing
		TableColumnModel columnModel = interfaceTable.getColumnModel();
		// The Show column is fixed to its title width and cannot be resized.
		initCheckboxColumn(InterfaceTableModel.VISIBLE_COL, false);
		// Set width of status column
		JTableHeader header = interfaceTable.getTableHeader();
		// Margin is 2 pixels on Mac, else 2 plus twice the intercell spacing; a 40x16 header with
		// spacing 1 gives 40 + 16 + 4 = 60 pixels, the extra height leaving room for the icon.
		int headerMargin = 2 + (CUtils.isMac ? 0 : 2 * interfaceTable.getIntercellSpacing().width);
		TableColumn column = columnModel.getColumn(InterfaceTableModel.STATUS_COL);
		TableCellRenderer renderer = column.getHeaderRenderer();
		if (renderer == null) {
			renderer = header.getDefaultRenderer();
		}
		Component comp = renderer.getTableCellRendererComponent(interfaceTable,
			column.getHeaderValue(), false, false, 0, InterfaceTableModel.STATUS_COL);
		Dimension size = comp.getPreferredSize();
		int w = size.width + size.height + headerMargin;
		column.setPreferredWidth(w);
		column.setWidth(w);
		column.setMaxWidth(w);
		// The six ignore columns are sized only when they stay in the view.
		if (serverSupportsInterfaceAlerting) {
			initCheckboxColumn(InterfaceTableModel.IGNORE_TX_ERRORS_COL, true);
			initCheckboxColumn(InterfaceTableModel.IGNORE_TX_DISCARDS_COL, true);
			initCheckboxColumn(InterfaceTableModel.IGNORE_TX_UTILIZATION_COL, true);
			initCheckboxColumn(InterfaceTableModel.IGNORE_RX_ERRORS_COL, true);
			initCheckboxColumn(InterfaceTableModel.IGNORE_RX_DISCARDS_COL, true);
			initCheckboxColumn(InterfaceTableModel.IGNORE_RX_UTILIZATION_COL, true);
		}
		// Set renderer for VLANs column
		column = columnModel.getColumn(columnModel.getColumnIndex(interfaceTableModel.getColumnName(InterfaceTableModel.VLAN_COL)));
		column.setCellRenderer(new NonZeroNumberRenderer());

		// Layout components
		JPanel contentPane = new CGenericPanel(null);
		// Three columns, the last pushed to the right edge and trailing-aligned; the first row
		// holds the growing table and the next two do not grow.
		final String colConstraints = "[align leading]unrelated[align leading]unrelated:push[align trailing]";
		final String rowConstraints = "[fill]unrelated[grow 0]related[grow 0]";
		MigLayout layout = new MigLayout("insets dialog, fill, hidemode 3", colConstraints, rowConstraints);
		contentPane.setLayout(layout);
		contentPane.setOpaque(true);
		JScrollPane scrollPane = new GenericScrollPane(interfaceTable, GenericScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
							GenericScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setViewportBorder(null);
		contentPane.add(scrollPane, "span,grow,wrap");
		// Newer servers get one row of controls; older ones get two rows that include the
		// device-level ignore boxes.
		if (serverSupportsInterfaceAlerting) {
			contentPane.add(displayUnnumberedInterfaces);
			contentPane.add(allowPeriodicReprobe);
			contentPane.add(total, "wrap");
		} 
		else {
			contentPane.add(displayUnnumberedInterfaces);
			contentPane.add(ignoreDiscards);
			contentPane.add(total, "wrap");
			contentPane.add(allowPeriodicReprobe);
			contentPane.add(ignoreErrors);

			// Remove unwanted columns
			String[] unwantedColumns = {GUIResources.getText("column", "Ignore Tx Errors"), GUIResources.getText("column", "Ignore Tx Discards"), GUIResources.getText("column", "Ignore Tx Utilization"), GUIResources.getText("column", "Ignore Rx Errors"), GUIResources.getText("column", "Ignore Rx Discards"), GUIResources.getText("column", "Ignore Rx Utilization")};
			// Drops the per-interface ignore columns from the view by title; the model still
			// reports all 16 columns.
			for (String columnName: unwantedColumns) {
				columnModel.removeColumn(columnModel.getColumn(columnModel.getColumnIndex(columnName)));
			}
		}
		setContentPane(contentPane);
		// Register listeners
		interfaceList.addListDataListener(new TotalListener(total, interfaceList));
		displayUnnumberedInterfaces.addActionListener(this);
		allowPeriodicReprobe.addActionListener(this);
		// Matches the layout: the device-level ignore boxes are wired only when they are shown.
		if (!serverSupportsInterfaceAlerting) {
			ignoreDiscards.addActionListener(this);
			ignoreErrors.addActionListener(this);
		}
		// Disable focus traversal keys
		setFocusTraversalKeysEnabled(false);
		// Both listeners are removed again in dispose.
		docPanel.addPropertyChangeListener("map", this);
		docPanel.addPropertyChangeListener("enabled", this);
		// Open the interface list for the current map
		changeMap(null, docPanel.getMap());
		pack();
		setMinimumSize(getMinimumSize());
		setVisible(true);
	}

	/**
	 * Fixes a checkbox column to its title text width plus 8 pixels; a title 30 pixels wide gives
	 * 38. Min, max and preferred widths are all set, so only the resizable flag lets the user
	 * change it.
	 */
	private int initCheckboxColumn(int columnIndex, boolean resizable) {

		TableColumnModel columnModel = interfaceTable.getColumnModel();
		TableColumn	column = columnModel.getColumn(columnIndex);

		int w = 8 + GraphicsUtilities.getTextWidth(InterfaceTableModel.COLUMN_TITLES[columnIndex], getFont());

		column.setWidth(w);
		column.setMaxWidth(w);
		column.setMinWidth(w);
		column.setMaxWidth(w);
		column.setPreferredWidth(w);
		column.setResizable(resizable);

		return w;
	}

	/**
	 * Moves the window from one map to another: detaches from and closes the list on the old map,
	 * then subscribes to the new map, fetches the checkbox attributes, installs the XML parser if
	 * needed and requests the interface list. Either argument may be null.
	 */
	private void changeMap(Map oldMap, Map newMap) {
		IMConnection connection;
		if (docPanel != null) {
			connection = docPanel.getServer();
		} else {
			connection = null;
		}
		if (oldMap != null) {
			// Remove listeners for old map
			oldMap.removePropertyChangeListener("editor", this);
			oldMap.removeAttributeListener(deviceID);
			// The close request is only sent when a list was opened and the connection is still
			// up.
			if (isOpen && (connection != null) && connection.isConnected()) {
				Object oldID = oldMap.getID();
				connection.closeInterfaceList(oldID, Collections.singletonList(deviceID));
			}
		}
		// Cleared before the new map is tried, so a failed or skipped open leaves nothing for a
		// later close.
		isOpen = false;
		checkEnabled();
		if (newMap != null) {
			newMap.addPropertyChangeListener("editor", this);
			// Subscribes this window to the device's events on the new map; they reach
			// handleKaliUpdate.
			newMap.addAttributeListener(deviceID, this);
			if ((connection != null) && connection.isConnected()) {
				// Each reply sets the matching checkbox through CheckboxAttributeListener.
				connection.getAttribute(newMap, Collections.singletonList(deviceID), ALLOW_PERIODIC_REPROBE, new CheckboxAttributeListener(allowPeriodicReprobe));
				connection.getAttribute(newMap, Collections.singletonList(deviceID), DISPLAY_UNNUMBERED_INTERFACES, new CheckboxAttributeListener(displayUnnumberedInterfaces));
				if (!serverSupportsInterfaceAlerting) {
					connection.getAttribute(newMap, Collections.singletonList(deviceID), IGNORE_DISCARDS, new CheckboxAttributeListener(ignoreDiscards));
					connection.getAttribute(newMap, Collections.singletonList(deviceID), IGNORE_ERRORS, new CheckboxAttributeListener(ignoreErrors));
				}
				// Setup the XML parser for handling interfaces
				if (connection.getTagParser("interfacelist") == null) {
					String mapId = null;
					if (newMap != null) {
						if (newMap.getID() != null) {
							mapId = newMap.getID().toString();
						}
					}
					final InterfaceListParser parser = new InterfaceListParser(mapId);
					connection.setTagParser("interfacelist", parser);
					connection.setTagParser("interface", parser);
				}
				// The wait cursor stays until ListLoadListener gets the response and resets it.
				setCursor(CGenericFrame.DEFAULT_WAIT_CURSOR);
				isOpen = true;
				// The response goes through ListLoadListener, which forwards it to interfaceList
				// unless the server rejects the parameters.
				connection.openInterfaceList(newMap.getID(), Collections.singletonList(deviceID), new ListLoadListener(this,interfaceList));
			}
		}
	}

	// IdentifiableCGenericDialog Methods
	public Object getID() {
		// The device id identifies this dialog, for example to find an already open window for the
		// same device.
		return deviceID;
	}

	// CGenericDialog
	@Override
	public void dispose() {
		// docPanel must still be set when changeMap runs, since it reads the connection from it;
		// it is cleared only afterwards.
		super.dispose();
		Map map;
		if (docPanel != null) {
			map = docPanel.getMap();
		} else {
			map = null;
		}
		// A null new map only tears down: old-map listeners go and the server list is closed if
		// open.
		changeMap(map, null);
		if (docPanel != null) {
			docPanel.removePropertyChangeListener("map", this);
			docPanel.removePropertyChangeListener("enabled", this);
			docPanel = null;
		}
		// Clearing the map drops the window's references to its action instances.
		if (actionmap != null) {
			actionmap.clear();
			actionmap = null;
		}
	}

	@Override
	@Deprecated
	public void show() {
		// Positions the window only on the transition from hidden to shown.
		if (!isVisible()) {
			WindowPositioner.placeNewWindow(this);
		}
		super.show();
	}

	@Override
	@Deprecated
	public void hide() {
		if (isVisible()) {
			super.hide();
			// Bounds are stored only when the window actually became hidden.
			if (!isVisible()) {
				WindowPositioner.storeWindowBounds(getKey(), this);
			}
		}
	}

	/**
	 * Returns null once dispose has cleared docPanel.
	 */
	public Map getMap() {
		Map map;
		if (docPanel != null) {
			map = docPanel.getMap();
		} else {
			map = null;
		}
		return map;
	}

	// PrefsSavable interface methods

	public String getKey() {
		return prefsKey;
	}

	/**
	 * Stores window bounds and the table's own settings, such as column layout, in the given node.
	 */
	public void save(Preferences prefs) {
		WindowPositioner.storeWindowBounds(prefs, this);
		interfaceTable.save(prefs);
	}

	/**
	 * With no stored bounds, packs and then caps size at 70 percent of the screen: a 1500x900
	 * packed window on a 1920x1080 screen becomes 1344x756.
	 */
	public boolean init(Preferences prefs) {
		if (!WindowPositioner.initWindowBounds(prefs, this)) {
			pack();
			final Rectangle bounds = WindowPositioner.getScreenBounds(this);
			setSize((int)Math.min((float)getWidth(), bounds.width*0.7f), (int)Math.min((float)getHeight(), bounds.height*0.7f));
		}
		// The result reports whether the table restored its settings.
		return interfaceTable.init(prefs);
	}

	// ActionListener interface methods
	public void actionPerformed(ActionEvent evt) {
		// Each checkbox sends its new state as a device attribute, but only when the panel is
		// enabled, the map is in editing mode and the server is connected.
		Object source = evt.getSource();
		if (source == displayUnnumberedInterfaces) {
			if ((docPanel != null) && docPanel.isEnabled()) {
				Map map = docPanel.getMap();
				IMConnection connection = docPanel.getServer();
				if ((map != null) && map.isEditing() && (connection != null) && connection.isConnected()) {
					final String idStr = String.valueOf(deviceID);
					// Capacity is exact: 10 characters for the opening vertices tag, the id, and
					// 11 for the closing tag.
					final StringBuilder xmlData = new StringBuilder(10 + idStr.length() + 11);
					// surround with <vertices>..</vertices>
					xmlData.append("<vertices>").append(deviceID).append("</vertices>");
					// This response listener only reports failures; it does not reset the
					// checkbox.
					connection.setAttribute(map, new String(xmlData), DISPLAY_UNNUMBERED_INTERFACES, String.valueOf(displayUnnumberedInterfaces.isSelected()), new DisplayUnnumberedInterfacesSetListener(this));
				} else {
					// Gives error feedback on the checkbox when the map is not being edited or the
					// server is not connected.
					CDebug.provideErrorFeedback(displayUnnumberedInterfaces);
				}
			} else {
				// A disabled panel means the controls are out of date, so their enabled state is
				// recomputed.
				checkEnabled();
			}
		} else if (source == allowPeriodicReprobe) {
			if ((docPanel != null) && docPanel.isEnabled()) {
				Map map = docPanel.getMap();
				IMConnection connection = docPanel.getServer();
				if ((map != null) && map.isEditing() && (connection != null) && connection.isConnected()) {
					final String idStr = String.valueOf(deviceID);
					final StringBuilder xmlData = new StringBuilder(10 + idStr.length() + 11);
					// surround with <vertices>..</vertices>
					xmlData.append("<vertices>").append(deviceID).append("</vertices>");
					// The reply resets the checkbox from the value the server returns.
					connection.setAttribute(map, new String(xmlData), ALLOW_PERIODIC_REPROBE, String.valueOf(allowPeriodicReprobe.isSelected()), new CheckboxAttributeListener(allowPeriodicReprobe));
				} else {
					CDebug.provideErrorFeedback(allowPeriodicReprobe);
				}
			} else {
				checkEnabled();
			}
		} else if (source == ignoreDiscards) {
			// Reached only on older servers, the only case where the two ignore boxes have this
			// window as listener.
			if ((docPanel != null) && docPanel.isEnabled()) {
				Map map = docPanel.getMap();
				IMConnection connection = docPanel.getServer();
				if ((map != null) && map.isEditing() && (connection != null) && connection.isConnected()) {
					final String idStr = String.valueOf(deviceID);
					final StringBuilder xmlData = new StringBuilder(10 + idStr.length() + 11);
					// surround with <vertices>..</vertices>
					xmlData.append("<vertices>").append(deviceID).append("</vertices>");
					connection.setAttribute(map, new String(xmlData), IGNORE_DISCARDS, String.valueOf(ignoreDiscards.isSelected()), new CheckboxAttributeListener(ignoreDiscards));
				} else {
					CDebug.provideErrorFeedback(ignoreDiscards);
				}
			} else {
				checkEnabled();
			}
		} else if (source == ignoreErrors) {
			if ((docPanel != null) && docPanel.isEnabled()) {
				Map map = docPanel.getMap();
				IMConnection connection = docPanel.getServer();
				if ((map != null) && map.isEditing() && (connection != null) && connection.isConnected()) {
					final String idStr = String.valueOf(deviceID);
					final StringBuilder xmlData = new StringBuilder(10 + idStr.length() + 11);
					// surround with <vertices>..</vertices>
					xmlData.append("<vertices>").append(deviceID).append("</vertices>");
					connection.setAttribute(map, new String(xmlData), IGNORE_ERRORS, String.valueOf(ignoreErrors.isSelected()), new CheckboxAttributeListener(ignoreErrors));
				} else {
					CDebug.provideErrorFeedback(ignoreErrors);
				}
			} else {
				checkEnabled();
			}
		}
	}

	//PropertyChangeListener methods
	public void propertyChange(PropertyChangeEvent evt) {
		// A map switch on the panel moves the window to the new map; other panel properties, and
		// the editor property of the current map, only change what is enabled.
		final Object source = evt.getSource();
		if (source == docPanel) {
			if ("map".equalsIgnoreCase(evt.getPropertyName())) {
				changeMap((Map)evt.getOldValue(), (Map)evt.getNewValue());
			} else {
				checkEnabled();
			}
		} else if ((docPanel != null) && (source == docPanel.getMap())) {
			checkEnabled();
		}
	}

	// KaliEventListener interface methods
	public void handleKaliResponse(final KaliResponse evt) {
	}

	/**
	 * Handles three cases: the server closing the window, a device attribute changing, and list
	 * changes that go to the interface list.
	 */
	public void handleKaliUpdate(final KaliUpdate evt) {
		final int updateType = evt.getType();
		if (updateType == KaliUpdate.INTERFACE_WIN_CLOSE) {
			// isOpen is cleared first so the changeMap call inside dispose sends no close for a
			// list the server already closed.
			isOpen = false;
			setVisible(false);
			dispose();
		} else if (updateType == KaliUpdate.ATTRIBUTE_CHANGE) {
			// The changed attribute is re-read from the server rather than taken from the update.
			final Object changedAttribute = evt.getAttributes().get("attribute");
			final IMConnection connection = docPanel.getServer();
			if (docPanel.isEnabled() && (connection != null) && connection.isConnected()) {
				Map map = docPanel.getMap();
				if ((map != null) && map.isEnabled()) {
					if (DISPLAY_UNNUMBERED_INTERFACES.equals(changedAttribute)) {
						connection.getAttribute(map, Collections.singletonList(deviceID), DISPLAY_UNNUMBERED_INTERFACES, new CheckboxAttributeListener(displayUnnumberedInterfaces));
					} else if (ALLOW_PERIODIC_REPROBE.equals(changedAttribute)) {
						connection.getAttribute(map, Collections.singletonList(deviceID), ALLOW_PERIODIC_REPROBE, new CheckboxAttributeListener(allowPeriodicReprobe));
					} else if (IGNORE_DISCARDS.equals(changedAttribute)) {
						connection.getAttribute(map, Collections.singletonList(deviceID), IGNORE_DISCARDS, new CheckboxAttributeListener(ignoreDiscards));
					} else if (IGNORE_ERRORS.equals(changedAttribute)) {
						connection.getAttribute(map, Collections.singletonList(deviceID), IGNORE_ERRORS, new CheckboxAttributeListener(ignoreErrors));
					}
				}
			}
		} else {
			// Other update types carry interface adds, removals and changes for the list.
			interfaceList.handleKaliUpdate(evt);
		}
	}

	// Action methods
	public ActionMap getActionMap() {

		// Built once on first use; each action is stored under its own name, which the key
		// bindings and context menu look up.
		if (actionmap == null) {
			actionmap = new ActionMap();

			CGenericFrame.addAction(new LinkSpeedSetAction(interfaceTable, docPanel), actionmap);
			CGenericFrame.addAction(new InterfaceRemoveAction(interfaceTable, docPanel), actionmap);
			CGenericFrame.addAction(new InterfaceShowAction(interfaceTable, docPanel), actionmap);
			CGenericFrame.addAction(new InterfaceHideAction(interfaceTable, docPanel), actionmap);
			CGenericFrame.addAction(new InterfaceAcknowledgeAction(), actionmap);
			CGenericFrame.addAction(new InterfaceUnacknowledgeAction(), actionmap);
			CGenericFrame.addAction(new InterfaceFlowWindowAction(), actionmap);
			CGenericFrame.addAction(new InterfaceDataRetentionSetAction(interfaceTable, docPanel), actionmap);
			CGenericFrame.addAction(new InterfaceChartListAction(), actionmap);
			CGenericFrame.addAction(new EditMapAction(docPanel), actionmap);
			CGenericFrame.addAction(new InterfaceStatsAction(), actionmap);
			CGenericFrame.addAction(new InterfaceNotifierAttachmentAction(), actionmap);
			CGenericFrame.addAction(new InterfaceErrorAction(), actionmap);
			CGenericFrame.addAction(new InterfaceUtilizationAction(), actionmap);
			CGenericFrame.addAction(new InterfaceDiscardsAction(), actionmap);
			CGenericFrame.addAction(new InterfaceBehaviorAction(), actionmap);
		}
		return actionmap;
	}

	// Edge handlers
	public void showInterfaces(List<Object> links) {

		// All links go into one show edit on the current map; it is posted only when it reports
		// itself significant.
		Map map = docPanel.getMap();
		if (map != null) {
			Edge2DShowEdit showedit = new Edge2DShowEdit(map, true);
			for (Object l : links) {
				showedit.addLink(l);
			}
			if (showedit.isSignificant()) {
				map.postEdit(showedit);
			}
		}
	}

	public void hideInterfaces(List<Object> links) {

		Map map = docPanel.getMap();
		if (map != null) {
			// Same as showInterfaces with the flag false, hiding instead of showing.
			Edge2DShowEdit hideEdit = new Edge2DShowEdit(map, false);
			for (Object l : links) {
				hideEdit.addLink(l);
			}
			if (hideEdit.isSignificant()) {
				map.postEdit(hideEdit);
			}
		}
	}

	/**
	 * Wraps one object in a named element: edge e7 with wrapper "edges" gives "<edges>e7</edges>".
	 */
	protected final static String singletonRequestList(Object obj, String wrapper) {
		String s = obj.toString();
		StringBuilder result = new StringBuilder(s.length() + 32);
		result.append("<").append(wrapper).append(">").append(s);
		result.append("</").append(wrapper).append(">");

		return result.toString();
	}

	/**
	 * Sends a boolean attribute for one edge with no response listener, so errors are not reported
	 * here; after dispose docPanel is null and nothing is sent.
	 */
	protected void setEdgeAttribute(Object edgeID, String attributeName, boolean newValue) {
		if (docPanel != null) {
			IMConnection connection = docPanel.getServer();
			Map map = docPanel.getMap();
			connection.setAttribute(map, singletonRequestList(edgeID, "edges"),
								attributeName, Boolean.toString(newValue), null);
		}
	}

	/**
	 * These nine setters pass the interface's edge id, not its interface id, with one fixed
	 * attribute name each.
	 */
	protected void setInterfaceIgnoreErrors(Interface inf, boolean newValue) {
		setEdgeAttribute(inf.getEdgeID(), INTERFACE_IGNORE_ERRORS, newValue);
	}

	protected void setInterfaceIgnoreDiscards(Interface inf, boolean newValue) {
		setEdgeAttribute(inf.getEdgeID(), INTERFACE_IGNORE_DISCARDS, newValue);
	}

	protected void setInterfaceIgnoreUtilization(Interface inf, boolean newValue) {
		setEdgeAttribute(inf.getEdgeID(), INTERFACE_IGNORE_UTILIZATION, newValue);
	}

	protected void setInterfaceIgnoreTxErrors(Interface inf, boolean newValue) {
		setEdgeAttribute(inf.getEdgeID(), INTERFACE_IGNORE_TX_ERRORS, newValue);
	}

	protected void setInterfaceIgnoreTxDiscards(Interface inf, boolean newValue) {
		setEdgeAttribute(inf.getEdgeID(), INTERFACE_IGNORE_TX_DISCARDS, newValue);
	}

	protected void setInterfaceIgnoreTxUtilization(Interface inf, boolean newValue) {
		setEdgeAttribute(inf.getEdgeID(), INTERFACE_IGNORE_TX_UTILIZATION, newValue);
	}

	protected void setInterfaceIgnoreRxErrors(Interface inf, boolean newValue) {
		setEdgeAttribute(inf.getEdgeID(), INTERFACE_IGNORE_RX_ERRORS, newValue);
	}

	protected void setInterfaceIgnoreRxDiscards(Interface inf, boolean newValue) {
		setEdgeAttribute(inf.getEdgeID(), INTERFACE_IGNORE_RX_DISCARDS, newValue);
	}

	protected void setInterfaceIgnoreRxUtilization(Interface inf, boolean newValue) {
		setEdgeAttribute(inf.getEdgeID(), INTERFACE_IGNORE_RX_UTILIZATION, newValue);
	}
	
	// Internal methods
	private void checkEnabled() {
		// Two levels: isEnabled needs an enabled panel and a live connection; isEditing
		// additionally needs an enabled map in editing mode. Checkboxes and model editing follow
		// isEditing, the table itself follows isEnabled.
		boolean isEditing = false;
		boolean isEnabled = false;
		if (docPanel != null) {
			IMConnection conn = docPanel.getServer();
			isEnabled = docPanel.isEnabled() && (conn != null) && conn.isConnected();
			if (isEnabled) {
				Map map = docPanel.getMap();
				isEditing = ((map != null) && map.isEnabled() && map.isEditing());
			}
		}
		displayUnnumberedInterfaces.setEnabled(isEditing);
		allowPeriodicReprobe.setEnabled(isEditing);
		if (!serverSupportsInterfaceAlerting) {
			ignoreDiscards.setEnabled(isEditing);
			ignoreErrors.setEnabled(isEditing);
		}
		interfaceTableModel.setEditable(isEditing);
		interfaceTable.setEnabled(isEnabled);
		interfaceTable.repaint();
	}

	/**
	 * Uses the current map's color table, or default colors when there is no map; a null status is
	 * drawn as UNKNOWN.
	 */
	private Icon getStatusIcon(Interface.Status status) {

		Map map = docPanel.getMap();
		final ColorDefinitions colordefs = (map != null) ? map.getColorTable() : new ColorDefinitions();
		return Interface.getStatusIcon(status != null ? status : Interface.Status.UNKNOWN, colordefs);
	}

	// Renderers

	private class StatusRenderer extends DefaultTableListRenderer {

		/**
		 * Status cells show only a centred icon.
		 */
		StatusRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
								boolean isSelected, boolean hasFocus, int row, int column) {
			// The superclass is always told the cell lacks focus.
			final Component c = super.getTableCellRendererComponent(table, value, isSelected,
									false, row, column);
			final Icon icon = getStatusIcon((Interface.Status)value);
			// The icon and empty text are set on whatever component the superclass returns,
			// whether this renderer, another label or a button.
			if (c == this) {
				// super can return 'this'
				setIcon(icon);
				setText("");
			} else if (c instanceof JLabel) {
				((JLabel)c).setIcon(icon);
				((JLabel)c).setText("");
			} else if (c instanceof AbstractButton) {
				((AbstractButton)c).setIcon(icon);
				((AbstractButton)c).setText("");
			}
			return c;
		}

		/**
		 * Keeps the icon cell from shrinking below its preferred size.
		 */
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}
	}

	/**
	 * Table model over the interface list: each row is one Interface, and each column reads one
	 * property of it. Writes are not stored locally; they become map edits or server attribute
	 * requests through the owning window.
	 */
	private static class InterfaceTableModel extends ListTableModel<Interface> implements TableDataConverter, BatchEditableTableModel {

		// Interface column indices
		public static final int	VISIBLE_COL				= 0;
		public static final int	ALIAS_COL				= 1;
		public static final int	NAME_COL				= 2;
		public static final int	DESCR_COL				= 3;
		public static final int	TYPE_COL				= 4;
		public static final int	SPEED_COL				= 5;
		public static final int	SPEED_RX_COL			= 6;
		public static final int	VLAN_COL				= 7;
		public static final int	INDEX_COL				= 8;
		public static final int	STATUS_COL				= 9;
		public static final int	IGNORE_TX_ERRORS_COL	= 10;
		public static final int	IGNORE_TX_DISCARDS_COL	= 11;
		public static final int	IGNORE_TX_UTILIZATION_COL	= 12;
		public static final int IGNORE_RX_ERRORS_COL    = 13;
		public static final int IGNORE_RX_DISCARDS_COL  = 14;
		public static final int IGNORE_RX_UTILIZATION_COL  = 15;
		/**
		 * COLUMN_TITLES is sized from this value, so it has to stay equal to the highest column
		 * index.
		 */
		public static final int	LAST_COL				= 15;

		private final CIMDocPanel docPanel;
		/**
		 * Titles are localized once; the constructor's column removal looks up columns by the same
		 * localized text.
		 */
		private static final String[] COLUMN_TITLES = new String[LAST_COL + 1];
		static {
			COLUMN_TITLES[VISIBLE_COL]	= GUIResources.getText("column", "Show");
			COLUMN_TITLES[ALIAS_COL]	= GUIResources.getText("column", "ifAlias");
			COLUMN_TITLES[NAME_COL]		= GUIResources.getText("column", "Name");
			COLUMN_TITLES[DESCR_COL]	= GUIResources.getText("column", "Description");
			COLUMN_TITLES[TYPE_COL]		= GUIResources.getText("column", "Type");
			COLUMN_TITLES[SPEED_COL]	= GUIResources.getText("column", "TX Speed");
			COLUMN_TITLES[SPEED_RX_COL]	= GUIResources.getText("column", "RX Speed");
			COLUMN_TITLES[STATUS_COL]	= GUIResources.getText("column", "Status");
			COLUMN_TITLES[VLAN_COL]		= GUIResources.getText("column", "VLAN");
			COLUMN_TITLES[INDEX_COL]	= GUIResources.getText("column", "Index");
			COLUMN_TITLES[IGNORE_TX_ERRORS_COL]		= GUIResources.getText("column", "Ignore Tx Errors");
			COLUMN_TITLES[IGNORE_TX_DISCARDS_COL]		= GUIResources.getText("column", "Ignore Tx Discards");
			COLUMN_TITLES[IGNORE_TX_UTILIZATION_COL]		= GUIResources.getText("column", "Ignore Tx Utilization");
			COLUMN_TITLES[IGNORE_RX_ERRORS_COL] = GUIResources.getText("column", "Ignore Rx Errors");
			COLUMN_TITLES[IGNORE_RX_DISCARDS_COL] = GUIResources.getText("column", "Ignore Rx Discards");
			COLUMN_TITLES[IGNORE_RX_UTILIZATION_COL] = GUIResources.getText("column", "Ignore Rx Utilization");

		}

		private final InterfaceListWindow interfaceWindow;
		/**
		 * Set by checkEnabled; the model allows edits only while the map is being edited.
		 */
		private boolean editable;
		/**
		 * When false, the six ignore columns are read-only.
		 */
		private boolean perInterfaceIgnores;
		/**
		 * When false, Tx and Rx columns of the same kind write one combined attribute.
		 */
		private boolean separateTxAndRxIgnores;
		private boolean errorsAreChanged = false;
		private boolean discardsAreChanged = false;
		private boolean utilizationIsChanged = false;

		InterfaceTableModel(ListModel<Interface> interfaces,InterfaceListWindow win,

						CIMDocPanel panel, boolean perInterfaceIgnores, boolean separateTxAndRxIgnores) {
			super(interfaces);
			docPanel = panel;
			interfaceWindow = win;
			this.perInterfaceIgnores = perInterfaceIgnores;
			this.separateTxAndRxIgnores = separateTxAndRxIgnores;
		}

		/**
		 * True only for the six ignore columns, indices 10 to 15.
		 */
		public static final boolean isIgnoredColumn(int c) {

			boolean	ignored;
			switch (c) {

				case IGNORE_TX_ERRORS_COL:
				case IGNORE_TX_DISCARDS_COL:
				case IGNORE_TX_UTILIZATION_COL:
				case IGNORE_RX_ERRORS_COL:
				case IGNORE_RX_DISCARDS_COL:
				case IGNORE_RX_UTILIZATION_COL:
					ignored = true;
					break;
				default:
					ignored = false;
					break;
			}
			return ignored;
		}

		public void setEditable(boolean b) {
			editable = b;
		}

		public boolean isEditable() {
			return editable;
		}
		// TableModel methods

		public int getColumnCount() {
			// Always 16, whatever columns the view has removed.
			return COLUMN_TITLES.length;
		}

		public String getColumnName(int column) {
			return COLUMN_TITLES[column];
		}

		/**
		 * Column classes pick the default renderers and editors: Boolean gives checkboxes, Long
		 * speeds, Integer counts and Status icons.
		 */
		public Class<?> getColumnClass(int column) {
			Class<?> clazz;
			switch (column) {
				case VISIBLE_COL:
				case IGNORE_TX_ERRORS_COL:
				case IGNORE_TX_DISCARDS_COL:
				case IGNORE_TX_UTILIZATION_COL:
				case IGNORE_RX_ERRORS_COL:
                case IGNORE_RX_DISCARDS_COL:
				case IGNORE_RX_UTILIZATION_COL:
					clazz = Boolean.class;
					break;
				case ALIAS_COL:
				case NAME_COL:
				case DESCR_COL:
				case TYPE_COL:
					clazz = String.class;
					break;
				case SPEED_COL:
				case SPEED_RX_COL:
					clazz = Long.class;
					break;
				case VLAN_COL:
				case INDEX_COL:
					clazz = Integer.class;
					break;
				case STATUS_COL:
					clazz = Interface.Status.class;
					break;
				default:
					clazz = String.class;
					break;
			}
			return clazz;
		}

		/**
		 * Returns true if the cell at rowIndex and columnIndex
		 * is editable.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// For example, Ignore Tx Errors on a visible interface is editable only with
			// per-interface ignores and the map in editing mode; on a hidden interface it stays
			// read-only.
			if (isIgnoredColumn(columnIndex) && !this.perInterfaceIgnores) {
				return false;
			}
			boolean cellEditable = isEditable() && ((columnIndex == VISIBLE_COL) || isIgnoredColumn(columnIndex));

			if (isIgnoredColumn(columnIndex) && cellEditable)
			{
				Interface inf = getValueAt(rowIndex);
				cellEditable = (inf != null) && inf.isVisible();
			}
			return cellEditable;
		}

		/**
		 * The superclass returns the row's Interface for any column, which this and the casts
		 * below rely on.
		 */
		public final Interface getValueAt(int rowIndex) {
			return (Interface)super.getValueAt(rowIndex, 0);
		}
		
		/**
		 * Returns null when the row holds no interface.
		 */
		public final String getLinkIdAt(int rowIndex) {
			Interface interphace = getValueAt(rowIndex);
			return interphace != null ? interphace.getID().toString() : null;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			// A null row logs a warning with the list contents and yields null for every column.
			Interface info = (Interface)super.getValueAt(rowIndex, columnIndex);
			Object value;
			if (info != null) {
				switch (columnIndex) {
					case VISIBLE_COL:
						value = info.isVisible() ? Boolean.TRUE : Boolean.FALSE;
						break;
					case ALIAS_COL:
						value = info.getAlias();
						break;
					case NAME_COL:
						value = info.getName();
						break;
					case DESCR_COL:
						value = info.getDescription();
						break;
					case TYPE_COL:
						value = info.getType();
						break;
					case SPEED_COL:
						value = info.getTXSpeed();
						break;
					case SPEED_RX_COL:
						value = info.getRXSpeed();
						break;
					case STATUS_COL:
						value = info.getStatus();
						break;
					case VLAN_COL:
						value = info.getVLAN();
						break;
					case INDEX_COL:
						value = info.getIndex();
						break;
					case IGNORE_TX_ERRORS_COL:
						value = info.isIgnoreTxErrors() ? Boolean.TRUE : Boolean.FALSE;
						break;
					case IGNORE_TX_DISCARDS_COL:
						value = info.isIgnoreTxDiscards() ? Boolean.TRUE : Boolean.FALSE;
						break;
					case IGNORE_TX_UTILIZATION_COL:
						value = info.isIgnoreTxUtilization() ? Boolean.TRUE : Boolean.FALSE;
						break;
					case IGNORE_RX_ERRORS_COL:
                        value = info.isIgnoreRxErrors() ? Boolean.TRUE : Boolean.FALSE;
                        break;
                    case IGNORE_RX_DISCARDS_COL:
                        value = info.isIgnoreRxDiscards() ? Boolean.TRUE : Boolean.FALSE;
                        break;
                    case IGNORE_RX_UTILIZATION_COL:
                        value = info.isIgnoreRxUtilization() ? Boolean.TRUE : Boolean.FALSE;
                        break;
					default:
						value = null;
						break;
				}
			} else {
				CDebug.warn("InterfaceList", "Null list value in getValueAt: " + rowIndex + ", " + columnIndex + "\n" + model);
				value = null;
			}
			return value;
		}

		/**
		 * A null value is ignored. The Show column posts a show or hide edit for the row's
		 * interface; an ignore column sends the matching edge attribute to the server.
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// The three flags are cleared at the start of each call.
			errorsAreChanged = false;
			discardsAreChanged = false;
			utilizationIsChanged = false;

			if (aValue == null) {
				return;
			}
			if (columnIndex == VISIBLE_COL) {
				final boolean visible = Boolean.TRUE.equals(aValue);
				Interface info = (Interface)super.getValueAt(rowIndex, columnIndex);
				if (visible) {
					interfaceWindow.showInterfaces(Collections.singletonList(info.getID()));
				} else {
					interfaceWindow.hideInterfaces(Collections.singletonList(info.getID()));
				}
			}  else if (isIgnoredColumn(columnIndex)) {
				
				Interface info = (Interface)super.getValueAt(rowIndex, columnIndex);
				final boolean newValue = Boolean.TRUE.equals(aValue);
				
				// Newer servers: each of the six columns writes its own Tx or Rx attribute.
				if (this.separateTxAndRxIgnores) {
					switch (columnIndex) {
					case IGNORE_TX_ERRORS_COL:
						interfaceWindow.setInterfaceIgnoreTxErrors(info, newValue);
						break;
					case IGNORE_TX_DISCARDS_COL:
						interfaceWindow.setInterfaceIgnoreTxDiscards(info, newValue);
						break;
					case IGNORE_TX_UTILIZATION_COL:
						interfaceWindow.setInterfaceIgnoreTxUtilization(info, newValue);
						break;
					case IGNORE_RX_ERRORS_COL:
						interfaceWindow.setInterfaceIgnoreRxErrors(info, newValue);
						break;
					case IGNORE_RX_DISCARDS_COL:
						interfaceWindow.setInterfaceIgnoreRxDiscards(info, newValue);
						break;
					case IGNORE_RX_UTILIZATION_COL:
						interfaceWindow.setInterfaceIgnoreRxUtilization(info, newValue);
						break;
				}
				} else {
					// Older servers with per-interface ignores: Ignore Tx Errors and Ignore Rx
					// Errors both write interface.ignoreerrors, and likewise for discards and
					// utilization.
					switch (columnIndex) {
						case IGNORE_TX_ERRORS_COL:
							if (!errorsAreChanged) {
								interfaceWindow.setInterfaceIgnoreErrors(info, newValue);
								errorsAreChanged = true;
							}
							break;
						case IGNORE_TX_DISCARDS_COL:
							if (!discardsAreChanged) {
								interfaceWindow.setInterfaceIgnoreDiscards(info, newValue);
								discardsAreChanged = true;
							}
							break;
						case IGNORE_TX_UTILIZATION_COL:
							if (!utilizationIsChanged) {
								interfaceWindow.setInterfaceIgnoreUtilization(info, newValue);
								utilizationIsChanged = true;
							}
							break;
						case IGNORE_RX_ERRORS_COL:
                            if (!errorsAreChanged) {
                                interfaceWindow.setInterfaceIgnoreErrors(info, newValue);
                                errorsAreChanged = true;
                            }
                            break;
						case IGNORE_RX_DISCARDS_COL:
							if (!discardsAreChanged) {
								interfaceWindow.setInterfaceIgnoreDiscards(info, newValue);
								discardsAreChanged = true;
							}
							break;
						case IGNORE_RX_UTILIZATION_COL:
							if (!utilizationIsChanged) {
								interfaceWindow.setInterfaceIgnoreUtilization(info, newValue);
								utilizationIsChanged = true;
							}
							break;
					}
				}
			}
		}

		/**
		 * Applies one value to every model row, one setValueAt call and so one request or edit per
		 * row.
		 */
		public void setValueForAllRows(Object aValue, int columnIndex) {
			int rowCount = getRowCount();
			for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
				setValueAt(aValue, rowIndex, columnIndex);
			}
		}

		/**
		 * Returns the Interface object for a model row, not a column value.
		 */
		public Object getRowValue(final int row) {
			return super.getValueAt(row, 0);
		}

		// TableDataConverter methods

		public String dataToString(int row, int col, Object value) {
			String text = "";
			if (value != null) {
				switch (col) {
					case VISIBLE_COL:
					case IGNORE_TX_ERRORS_COL:
					case IGNORE_TX_DISCARDS_COL:
					case IGNORE_TX_UTILIZATION_COL:
					case IGNORE_RX_ERRORS_COL:
	        		case IGNORE_RX_DISCARDS_COL:
					case IGNORE_RX_UTILIZATION_COL:
						text = Boolean.TRUE.equals(value) ? "X" : "";
						break;
					case ALIAS_COL:
					case NAME_COL:
					case DESCR_COL:
					case TYPE_COL:
						text = value.toString();
						break;
					case SPEED_COL:
					case SPEED_RX_COL:
					case VLAN_COL:
					case INDEX_COL:
					case STATUS_COL:
						text = value.toString();
						break;
					default:
						text = "";
						break;
				}
			}
			return text;
		}
	}

	/**
	 * Base text renderer that greys out rows whose interface says its UI should be dimmed and uses
	 * the normal text colour otherwise.
	 */
	private static class LabelRenderer extends DefaultTableListRenderer {
		LabelRenderer() {}
		
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}
		
		public Dimension getMaximumSize() {
			return getPreferredSize();
		}

		public Component getTableCellRendererComponent(
								JTable table, Object value, 
								boolean isSelected, boolean hasFocus,
								int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
			// Negative rows are skipped, since they have no model row to look up.
			if ((c != null) && (row >= 0)) {
				final InterfaceTableModel model = (InterfaceTableModel)table.getModel();
				// The view row is converted first because sorting can reorder rows; using the view
				// index would dim the wrong interface.
				final Interface inf = model.getValueAt(table.convertRowIndexToModel(row));
				if ((inf != null) && inf.shouldUIBeDimmed()) {
					c.setForeground(Interface.IGNORED_INTERFACE_COLOR);
				} else if (c instanceof JComponent) {
					c.setForeground(GuiUtils.getTextForeground((JComponent)c));
				}
			}
			return c;
		}
	}

	/**
	 * Centred number renderer using the default locale's format, so 12345 shows as 12,345 in an
	 * English locale.
	 */
	private static class NumberRenderer extends LabelRenderer {
		protected final NumberFormat format = NumberFormat.getNumberInstance();

		NumberRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEADING);
		}

		protected void setValue(Object value) {
			String strValue;
			if (value == null) {
				strValue = "";
			} else {
				// The value is truncated to a long before formatting.
				strValue = format.format(((Number)value).longValue());
			}
			setText(strValue);
		}
	}

	/**
	 * Shows "-" for zero or negative numbers; used for the VLAN column.
	 */
	private static class NonZeroNumberRenderer extends NumberRenderer {
		protected static final String ZERO_VALUE = "-";

		NonZeroNumberRenderer() {}

		protected void setValue(Object value) {
			String strValue;
			if (value == null) {
				strValue = "";
			} else {
				final long lvalue = ((Number)value).longValue();
				if (lvalue <= 0) {
					strValue = ZERO_VALUE;
				} else {
					strValue = format.format(lvalue);
				}
			}
			setText(strValue);
		}
	}

	/**
	 * Shows link speeds scaled by powers of 1000 with a unit prefix, up to three fraction digits.
	 */
	private static class SpeedRenderer extends NonZeroNumberRenderer {
		private static final String[] PREFIX = {"", "k", "M", "G", "T"};

		SpeedRenderer() {
			format.setMinimumFractionDigits(0);
			format.setMaximumFractionDigits(3);
			format.setMinimumIntegerDigits(1);
			setHorizontalAlignment(TRAILING);
		}

		/**
		 * 1500000 divides twice by 1000 to 1.5 with prefix M, giving "1.5 M"; 800 stays "800 "
		 * with an empty prefix; zero or negative gives "-".
		 */
		protected void setValue(Object value) {
			String strValue;
			if (value == null) {
				strValue = "";
			} else {
				float val = ((Number)value).floatValue();
				if (val <= 0f) {
					strValue = ZERO_VALUE;
				} else {
					int unitPrefix = 0;
					// Scaling stops at T, so 5e15 shows as "5,000 T".
					while ((val >= 1000f) && (unitPrefix < PREFIX.length - 1)) {
						val /= 1000f;
						++unitPrefix;
					}
					// The separator is a plain space placed before the prefix.
					final StringBuilder bld = new StringBuilder(9);
					bld.append(format.format(val)).append('\u0020').append(PREFIX[unitPrefix]);
					strValue = new String(bld);
				}
			}
			setText(strValue);
		}
	}

	/**
	 * Status icons are 32 by 14 pixels; rendering hints are applied before the subclass draws into
	 * that box.
	 */
	private abstract static class InterfaceStatusIcon implements Icon {
		public int getIconWidth() {
			return 32;
		}

		public int getIconHeight() {
			return 14;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {

			final RenderingHints hints = GraphicsUtilities.getRenderingHints();
			if ((hints != null) && !hints.isEmpty()) {
				((Graphics2D)g).addRenderingHints(hints);
			}
			paintIcon(g, x, y, getIconWidth(), getIconHeight());
		}

		protected abstract void paintIcon(Graphics g, int x, int y, int width, int height);
	}

	/**
	 * Draws an X mark in a named colour from the map's colour table.
	 */
	private static class XStatusIcon extends InterfaceStatusIcon {

		private final ColorDefinitions colortable;
		private final String color;

		XStatusIcon(ColorDefinitions colors, String c) {
			colortable = colors;
			color = c;
		}

		public void paintIcon(Graphics g, int x, int y, int width, int height) {
			if (colortable.getColor(color) == null) {
				System.out.println(colortable);
			}
			// The mark is centred in the icon box with no rotation.
			final Mark m = new MarkX(colortable, new Point2D.Float((float)x + (float)width / 2.0f, (float)y + (float)height / 2.0f), 0.0, color);
			m.setVisible(true);
			m.paint(g);
		}
	}

	/**
	 * Draws a filled circle centred in the box, using a paint that subclasses choose.
	 */
	private static class CircleStatusIcon extends InterfaceStatusIcon {
		protected final Color ovalColor;

		CircleStatusIcon(Color c) {
			ovalColor = c;
		}

		public void paintIcon(Graphics g, int x, int y, int width, int height) {
			final RenderingHints hints = GraphicsUtilities.getRenderingHints();
			if ((hints != null) && !hints.isEmpty()) {
				((Graphics2D)g).addRenderingHints(hints);
			}

			// With the 32x14 box the diameter is max(12, 14) = 14, so the circle sits at x + 9, y
			// + 0 and fills the full height.
			final int radius = Math.max(12, Math.min(getIconHeight(), getIconWidth()));
			final int ovalX = x + (width - radius) / 2;
			final int ovalY = y + (height - radius) / 2;
			final int ovalWidth = radius;
			final int ovalHeight = radius;
			((Graphics2D)g).setPaint(getPaint(ovalX, ovalY, ovalWidth, ovalHeight));
			g.fillOval(ovalX, ovalY, ovalWidth, ovalHeight);
		}

		/**
		 * Linear gradient from a twice-brightened colour at the top-left to the base colour at the
		 * bottom-right of the circle's square.
		 */
		protected Paint getPaint(int x, int y, int width, int height) {
			final int radius = Math.max(width, height);
			return new GradientPaint(x, y, ovalColor.brighter().brighter(),
						x + radius, y + radius, ovalColor);
		}
	}

	private static class BallStatusIcon extends CircleStatusIcon {
		BallStatusIcon(Color c) {
			super(c);
		}

		/**
		 * Radial gradient whose centre is moved a fifth of the size toward the top-left, 2 pixels
		 * for a 14-pixel circle, giving a lit ball look.
		 */
		protected Paint getPaint(int x, int y, int width, int height) {
			final int radius = Math.max(width, height);
			Paint p;
			try {
				// The radial paint is built reflectively, so a runtime without RadialGradientPaint
				// still works.
				p = (Paint)Class.forName("java.awt.RadialGradientPaint")
						.getConstructor(float.class, float.class, float.class, float[].class, Color[].class)
						.newInstance(x + radius / 5, 
							y + radius / 5, 
							radius, 
							new float[] {0.0f, 1.0f},
							new Color[] {ovalColor.brighter().brighter(), ovalColor});
			} catch(Throwable t) {
				// Any failure logs and falls back to the linear gradient.
				CDebug.error("InterfaceListWindow", "Unable to use RadialGradientPaint.", t);
				p = super.getPaint(x, y, width, height);
			}
			return p;
		}
	}

	private static class SolidStatusIcon extends CircleStatusIcon {
		SolidStatusIcon(Color c) {
			super(c);
		}

		/**
		 * Flat fill with the base colour.
		 */
		protected Paint getPaint(int x, int y, int width, int height) {
			return ovalColor;
		}
	}

	/**
	 * Sorts the Status column by the natural ordering of Interface.Status.
	 */
	private static class StatusComparator implements Comparator<Interface.Status> {
		public StatusComparator() {}

		public int compare(final Interface.Status obj1, final Interface.Status obj2) {
			return obj1.compareTo(obj2);
		}
	}

	/**
	 * Listener to update the component when the ListModel is modified.
	 */
	protected static class TotalListener implements ListDataListener {

		private final JLabel label;
		private final ListModel listModel;

		/**
		 * The label is set at once so it shows the count before any list event arrives.
		 */
		TotalListener(JLabel l, ListModel m) {
			label = l;
			listModel = m;
			updateLabel();
		}
		// ListDataListener interface methods
		
		/**
		 Sent after the indices in the index0,index1
		 interval have been inserted in the data model.
		 The new interval includes both index0 and index1.
		*/
		public void intervalAdded(ListDataEvent e) {
			updateLabel();
		}

		/**
		 Sent after the indices in the index0,index1 interval
		 have been removed from the data model.  The interval
		 includes both index0 and index1.
		*/
		public void intervalRemoved(ListDataEvent e) {
			updateLabel();
		}

		/**
		 Sent when the contents of the list has changed in a way
		 that's too complex to characterize with the previous
		 methods.  For example, this is sent when an item has been
		 replaced.  Index0 and index1 bracket the change.
		*/
		public void contentsChanged(ListDataEvent e) {
			updateLabel();
		}

		/**
		 * Pluralized count, for example "1 interface" or "3 interfaces", formatted as an integer.
		 */
		protected void updateLabel() {
			label.setText(GUIResources.getPlural("label", listModel.getSize(),
			"{0,number,integer} interface", "{0,number,integer} interfaces", true));
		}
	}

	// Base classes for table selection actions
	protected abstract static class SelectionAction extends TableSelectionAction implements Runnable {

		/**
		 * Enabled state is computed on construction, before any selection event arrives.
		 */
		SelectionAction(final String name, final JTable table) {
			super(name, table);
			enableAction();
		}
		
		public void actionPerformed(ActionEvent evt) {
			// Selected view rows are turned into model rows before doAction, so subclasses index
			// the model directly.
			if (table.getSelectedRowCount() > 0) {
				doAction(convertRowIndicesToModel(table.getSelectedRows(), table));
			}
		}

		public void valueChanged(final ListSelectionEvent e) {
			// Selection events from other threads are moved onto the event dispatch thread before
			// updating the enabled state.
			if (SwingUtilities.isEventDispatchThread()) {
				run();
			} else {
				SwingUtilities.invokeLater(this);
			}
		}

		public void run() {
			enableAction();
		}

		protected abstract int getColumn();

		protected abstract void doAction(int[] rows);

		protected abstract boolean isEnabled(Object value);

		/**
		 * Enabled when at least one selected row's value in getColumn passes isEnabled; rows with
		 * null values are skipped. The model column is converted to a view column because the
		 * table reads view positions.
		 */
		protected void enableAction() {

			boolean isEnabled = table.getSelectedRowCount() > 0;
			if (isEnabled) {
				int[] rows = table.getSelectedRows();
				isEnabled = false;
				int column = table.convertColumnIndexToView(getColumn());
				for (int i = 0; !isEnabled && (i < rows.length); i++) {
					Object rowValue = table.getValueAt(rows[i], column);
					if (rowValue != null) {
						isEnabled = isEnabled(rowValue);
					}
				}
			}
			// setEnabled is only called on a real change, which avoids needless property change
			// events.
			if (isEnabled != isEnabled()) {
				setEnabled(isEnabled);
			}
		}

		/**
		 * Maps each selected view row to its model row; after sorting, view row 0 may be model row
		 * 5.
		 */
		protected static int[] convertRowIndicesToModel(int[] viewRows, JTable table) {
			final int[] modelRows = new int[viewRows.length];
			for (int i = 0; i < modelRows.length; i++) {
				modelRows[i] = table.convertRowIndexToModel(viewRows[i]);
			}
			return modelRows;
		}
	}

	/**
	 * Base for edit actions bound to table selection; the superclass's enabling is combined with
	 * shouldEnable, and selection bursts are collapsed into one deferred update.
	 */
	private abstract static class TableSelectionEditAction extends EditAction implements ListSelectionListener, Runnable {

		protected final JTable list;

		TableSelectionEditAction(String name, JTable table, CIMDocPanel panel) {
			super(name, panel);
			list = table;
			list.getSelectionModel().addListSelectionListener(this);
			enableAction();
		}

		/**
		 * Whatever the superclass asks for, the action is only enabled when the selection also
		 * qualifies.
		 */
		public void setEnabled(boolean b) {
			super.setEnabled(b && shouldEnable());
		}

		public void actionPerformed(ActionEvent evt) {
			if (list.getSelectedRowCount() > 0) {
				doAction(SelectionAction.convertRowIndicesToModel(list.getSelectedRows(), list));
			}
		}

		/**
		 * Set while an update is queued, so fifty selection events in a row queue only one run.
		 */
		private volatile boolean needRunEnabled	= false;

		public final void valueChanged(final ListSelectionEvent e) {
			boolean wasNeeded = needRunEnabled;
			needRunEnabled = true;
			if (!wasNeeded) {
				SwingUtilities.invokeLater(this);
			}
		}

		public final void run() {
			needRunEnabled = false;
			enableAction();
		}

		protected abstract int getColumn();

		protected abstract void doAction(int[] rows);

		protected void enableAction() {
			setEnabled(shouldEnable());
		}

		/**
		 * Needs at least one selected row whose value in getColumn passes isEnabled; null values
		 * are skipped.
		 */
		protected boolean shouldEnable() {
			boolean enable = (list != null) && (list.getSelectedRowCount() > 0);
			if (enable) {
				int[] rows = list.getSelectedRows();
				enable = false;
				int column = list.convertColumnIndexToView(getColumn());
				for (int i = 0; !enable && (i < rows.length); i++) {
					Object rowValue = list.getValueAt(rows[i], column);
					if (rowValue != null) {
						enable = isEnabled(rowValue);
					}
				}
			}
			return enable;
		}

		protected boolean isEnabled(Object value) {
			return true;
		}
	}

	// Concrete Actions	
	private class LinkSpeedSetAction extends TableSelectionEditAction {

		/**
		 * Opens the link speed setter for the selected interfaces.
		 */
		LinkSpeedSetAction(final JTableList table, final CIMDocPanel panel) {
			super("set-link-speed", table, panel);
		}

		protected int getColumn() {
			return InterfaceTableModel.STATUS_COL;
		}

		/**
		 * IDs are collected only when the map is enabled and in editing mode; otherwise the list
		 * stays empty and the user gets error feedback.
		 */
		protected void doAction(int[] rows) {
			final List<Object> IDs = new ArrayList<>(rows.length);
			final Map m = getMap();
			if ((m != null) && m.isEnabled() && m.isEditing()) {
				final ListTableModel model = (ListTableModel)list.getModel();
				for (int row: rows) {
					int rowIndex = row;
					if ((rowIndex >= 0) && (rowIndex < model.getRowCount())) {
						Interface link = (Interface)model.getValueAt(rowIndex);
						IDs.add(link.getID());
					}
				}
			}
			if (IDs.size() > 0) {
				com.dalteren.intermapper.graph.graph2d.action.LinkSpeedSetAction.setLinkSpeed(InterfaceListWindow.this, docPanel.getMap(), IDs, null);
			} else {
				CDebug.provideErrorFeedback(list);
			}
		}

		/**
		 * Always true, so enabling depends only on the superclass state.
		 */
		protected boolean shouldEnable() {
			return true;
		}
	}
	
	private class InterfaceDataRetentionSetAction extends TableSelectionEditAction {

		/**
		 * Opens the data retention setter for the selected interfaces.
		 */
		InterfaceDataRetentionSetAction(final JTableList table, final CIMDocPanel panel) {
			super("set-data-retention", table, panel);
		}

		protected int getColumn() {
			return InterfaceTableModel.STATUS_COL;
		}

		protected void doAction(int[] rows) {
			if (shouldEnable()) {
				final List<Object> IDs = new ArrayList<>(rows.length);
				final ListTableModel model = (ListTableModel)list.getModel();
				for (int row: rows) {
					int rowIndex = row;
					if ((rowIndex >= 0) && (rowIndex < model.getRowCount())) {
						Interface link = (Interface)model.getValueAt(rowIndex);
						IDs.add(link.getID());
					}
				}
				if (IDs.size() > 0) {
					com.dalteren.intermapper.graph.graph2d.action.InterfaceDataRetentionSetAction.setDataRetention(InterfaceListWindow.this,  docPanel.getMap(), IDs);
				} else {
					CDebug.provideErrorFeedback(list);
				}
			}
		}

		/**
		 * Needs a connected server with a configured database or support for per-dataset retention
		 * policy.
		 */
		protected boolean shouldEnable() {
			IMConnection server = docPanel.getServer();
			return (server != null) && server.isConnected() &&
								(server.isDatabaseConfigured() || server.isPerDatasetRetentionPolicySupported()); 
		}
	}
	
	private class InterfacePopupAction extends SelectionAction {

		InterfacePopupAction() {
			super("show-popup-edge", interfaceTable);
		}

		protected int getColumn() {
			return InterfaceTableModel.STATUS_COL;
		}

		protected void doAction(int[] rows) {
			final ListTableModel model = (ListTableModel)table.getModel();
			for (int row: rows) {
				int rowIndex = row;
				if ((rowIndex >= 0) && (rowIndex < model.getRowCount())) {
					Interface link = (Interface)model.getValueAt(rowIndex);
					if (isEnabled(link)) {
					}
				}
			}
		}

		protected boolean isEnabled(Object value) {
			return (docPanel != null) && docPanel.isEnabled();
		}
	}

	/**
	 * Acknowledges selected interfaces whose status is not already acknowledged; it listens to the
	 * model so a status change refreshes its enabled state.
	 */
	private class InterfaceAcknowledgeAction extends SelectionAction implements TableModelListener {

		InterfaceAcknowledgeAction() {
			super("acknowledge-edge", interfaceTable);
			// Table changes re-run enableAction later on the event dispatch thread through run.
			interfaceTable.getModel().addTableModelListener(this);
		}

		protected int getColumn() {
			return InterfaceTableModel.STATUS_COL;
		}

		/**
		 * Only eligible rows are sent, so acknowledged rows in a mixed selection are left out.
		 */
		protected void doAction(int[] rows) {
			final List<Edge> edges = new LinkedList<>();
			final Map map = docPanel.getMap();
			if ((map != null) && map.isEnabled()) {
				final ListTableModel model = (ListTableModel)table.getModel();
				for (int rowIndex: rows) {
					if ((rowIndex >= 0) && (rowIndex < model.getRowCount())) {
						Interface link = (Interface)model.getValueAt(rowIndex);
						if (isEnabled(link)) {
							edges.add(new Edge(link.getID()));
						}
					}
				}
			}
			if ((map != null) && !edges.isEmpty()) {
				Edge2DAcknowledgeAction.acknowledgeByEdges(InterfaceListWindow.this, map.getID(), docPanel.getServer(), edges, null);
			}
		}

		/**
		 * Called with a Status from enableAction; enabled for any status that is not an
		 * acknowledged one.
		 */
		protected boolean isEnabled(Object value) {
			return(docPanel != null) && docPanel.isEnabled() && !Interface.Status.isAckedStatus(value);
		}

		/**
		 * Overload used in doAction, which passes the Interface and checks its status.
		 */
		protected boolean isEnabled(Interface link) {
			return (link != null) && isEnabled(link.getStatus());
		}

		public void tableChanged(final TableModelEvent e) {
			SwingUtilities.invokeLater(this);
		}
	}

	/**
	 * Mirror of the acknowledge action: enabled only for acknowledged rows, and it passes a link
	 * update listener when the table or its model provides one.
	 */
	private class InterfaceUnacknowledgeAction extends SelectionAction implements TableModelListener {
		private final Interface.LinkUpdateListener listener;

		InterfaceUnacknowledgeAction() {
			super("unacknowledge-edge", interfaceTable);
			interfaceTable.getModel().addTableModelListener(this);
			// Uses the table, or else the model, as the listener for unacknowledge results; with
			// neither it passes null.
			if (interfaceTable instanceof Interface.LinkUpdateListener) {
				System.err.println("Table is a listener");
				listener = (Interface.LinkUpdateListener)interfaceTable;
			} else if (interfaceTable.getModel() instanceof Interface.LinkUpdateListener) {
				System.err.println("Table model is a listener");
				listener = (Interface.LinkUpdateListener)interfaceTable.getModel();
			} else {
				listener = null;
			}
		}

		protected int getColumn() {
			return InterfaceTableModel.STATUS_COL;
		}

		protected void doAction(int[] rows) {
			final List<Object> interfaceIDs = new LinkedList<>();
			final Map map = docPanel.getMap();
			if ((map != null) && map.isEnabled()) {
				final ListTableModel<Interface> model = (ListTableModel)table.getModel();
				for (int rowIndex: rows) {
					if ((rowIndex >= 0) && (rowIndex < model.getRowCount())) {
						Interface link = (Interface)model.getValueAt(rowIndex);
						if (isEnabled(link)) {
							interfaceIDs.add(link.getID());
						}
					}
				}
			}
			if ((map != null) && !interfaceIDs.isEmpty()) {
				Edge2DUnacknowledgeAction.unacknowledge(InterfaceListWindow.this, map.getID(), docPanel.getServer(), interfaceIDs, listener);
			}
		}

		/**
		 * True only for acknowledged statuses, the opposite of the acknowledge action.
		 */
		protected boolean isEnabled(Object value) {
			return (docPanel != null) && docPanel.isEnabled() && Interface.Status.isAckedStatus(value);
		}

		protected boolean isEnabled(Interface link) {
			return (link != null) && isEnabled(link.getStatus());
		}

		public void tableChanged(final TableModelEvent e) {
			SwingUtilities.invokeLater(this);
		}
	}

	/**
	 * Opens one flow window per selected interface, each for this device on the current map.
	 */
	private class InterfaceFlowWindowAction extends SelectionAction {

		InterfaceFlowWindowAction() {
			super("net-flows-action", interfaceTable);
		}

		protected int getColumn() {
			return InterfaceTableModel.STATUS_COL;
		}

		/**
		 * Does nothing unless the panel and map are both enabled.
		 */
		protected void doAction(int[] rows) {
			if ((docPanel != null) && docPanel.isEnabled()) {
				final Map map = docPanel.getMap();
				if ((map != null) && map.isEnabled()) {
					final ListTableModel model = (ListTableModel)table.getModel();
					for (int row: rows) {
						int rowIndex = row;
						if ((rowIndex >= 0) && (rowIndex < model.getRowCount())) {
							final Interface link = (Interface)model.getValueAt(rowIndex);
							if (link != null) {
								FlowWindowAction.openFlowWindow(Collections.singletonList(deviceID), null, link.getID(), map.getID(), docPanel.getServer(), map.getWindowAncestor());
							}
						}
					}
				}
			}
		}

		protected boolean isEnabled(Object value) {
			boolean isEnabled = false;
			if ((docPanel != null) && docPanel.isEnabled()) {
				Map map = docPanel.getMap();
				if ((map != null) && map.isEnabled()) {
					isEnabled = true;
				}
			}
			return isEnabled;
		}
	}

	/**
	 * Removes the selected interfaces from the map, only while the map is being edited.
	 */
	private static class InterfaceRemoveAction extends TableSelectionEditAction {

		InterfaceRemoveAction(final JTableList table, final CIMDocPanel panel) {
			super("remove-edge", table, panel);
		}

		protected int getColumn() {
			return InterfaceTableModel.STATUS_COL;
		}

		protected void doAction(int[] rows) {
			final List<Interface> interfaces = new LinkedList<>();
			final Map mMap = getMap();
			if ((mMap != null) && mMap.isEnabled() && mMap.isEditing()) {
				final ListTableModel model = (ListTableModel)list.getModel();
				for (int row: rows) {
					if ((row >= 0) && (row < model.getRowCount())) {
						final Interface link = (Interface)model.getValueAt(row);
						interfaces.add(link);
					}
				}
			}
			// Each interface is marked hidden locally and gets its own remove edit; an empty
			// selection or a map not in editing mode gives error feedback.
			if (!interfaces.isEmpty()) {
				if ((mMap != null) && mMap.isEnabled()) {
					for (Interface removedLink: interfaces) {
						removedLink.setVisible(false);
						mMap.postEdit(new Edge2DRemoveEdit(mMap, removedLink.getID()));
					}
				}
			} else {
				CDebug.provideErrorFeedback(list);
			}
		}

		protected boolean shouldEnable() {
			return true;
		}
	}

	/**
	 * Shared base for show and hide: enabled when any selected row's Show value equals the given
	 * flag, and it follows model changes and model swaps to stay current.
	 */
	private abstract class InterfaceVisibilityAction extends TableSelectionEditAction implements TableModelListener {

		private final Boolean currentVisibilityToMatch;

		InterfaceVisibilityAction(final String name, final JTable table, final CIMDocPanel panel, final boolean visibilityToCheck) {
			super(name, table, panel);
			currentVisibilityToMatch = visibilityToCheck;
			// Listens for the table getting a new model so the table model listener can be moved.
			table.addPropertyChangeListener("model", propertyChangeDelegate);
			changeModel(null, table.getModel());
		}

		/**
		 * Handles model swaps, then passes the event on to the superclass.
		 */
		public void propertyChange(final PropertyChangeEvent e) {
			if ("model".equals(e.getPropertyName())) {
				changeModel((TableModel)e.getOldValue(), (TableModel)e.getNewValue());
			}
			super.propertyChange(e);
		}

		public void tableChanged(final TableModelEvent e) {
			SwingUtilities.invokeLater(this);
		}

		protected int getColumn() {
			return InterfaceTableModel.VISIBLE_COL;
		}

		protected void doAction(int[] rows) {
			ListTableModel model = (ListTableModel)list.getModel();
			final List<Object> links = new LinkedList<>();
			for (int rowIndex: rows) {
				if ((rowIndex >= 0) && (rowIndex < model.getRowCount())) {
					final Interface link = (Interface)model.getValueAt(rowIndex);
					if (link != null) {
						links.add(link.getID());
					}
				}
			}
			doAction(links);
		}

		/**
		 * Show is enabled by a hidden row, value FALSE; Hide by a visible row, value TRUE.
		 */
		protected boolean isEnabled(final Object value) {
			return currentVisibilityToMatch.equals(value);
		}

		protected abstract void doAction(final List<Object> links);

		/**
		 * Moves the table model listener from old to new model and recomputes the enabled state.
		 */
		protected void changeModel(final TableModel oldModel, final TableModel newModel) {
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
	 * Shows every selected interface in one edit.
	 */
	private class InterfaceShowAction extends InterfaceVisibilityAction {

		InterfaceShowAction(final JTable table, final CIMDocPanel panel) {
			super("show-edge", table, panel, Boolean.FALSE);
		}

		protected void doAction(final List<Object> links) {
			showInterfaces(links);
		}
	}

	/**
	 * Hides every selected interface in one edit.
	 */
	private class InterfaceHideAction extends InterfaceVisibilityAction {

		InterfaceHideAction(final JTable table, final CIMDocPanel panel) {
			super("hide-edge", table, panel, Boolean.TRUE);
		}

		protected void doAction(final List<Object> links) {
			hideInterfaces(links);
		}
	}
	
	/**
	 * Opens interface statistics for the selected rows; always enabled when a row is selected.
	 */
	private class InterfaceStatsAction extends SelectionAction{
		InterfaceStatsAction(){
			super("interface-statistics-action", interfaceTable);
		}
		
		/**
		 * Collects link ids for each row, null for a row without an interface, and passes the
		 * device id as text.
		 */
		protected final void doAction(final int[] rows){
			ArrayList<String> ids =new ArrayList<String>();
			for(int row : rows){
				// rows are already model indices
				final String linkId = interfaceTableModel.getLinkIdAt(row);
				ids.add(linkId);
				
			}
			boolean includeRouter = false;
			final String deviceId = deviceID.toString();
			InterfaceStatisticsAction.selectedRecordTable(	SwingUtilities.windowForComponent(docPanel),
															docPanel,
															docPanel.getServer(),
															docPanel.getMap(),
															deviceId,
															false,
															ids);
		}
		
		@Override
		protected final int getColumn(){
			return InterfaceTableModel.VISIBLE_COL;
		}
		
		@Override
		protected final boolean isEnabled(final Object value){
			return true;
		}
	}
	
	/**
	 * Opens the interface behavior editor; enabled only on servers with per-interface alerting.
	 */
	private class InterfaceBehaviorAction extends SelectionAction{
		InterfaceBehaviorAction(){
			super("set-interface-behavior", interfaceTable);
		}
		
		@Override
		protected int getColumn(){
			return InterfaceTableModel.VISIBLE_COL;
		}
		
		@Override
		protected void doAction(int[] rows){
			ArrayList<String> ids =new ArrayList<String>();
			for(int row : rows){
				// rows are already model indices
				final String linkId = interfaceTableModel.getLinkIdAt(row);
				ids.add(linkId);
				
			}
			// The ids are keyed by the current map's name, since the editor takes interfaces
			// grouped by map.
			java.util.Map<Object,Iterable<?>> ifs=new HashMap<Object,Iterable<?>>();
			ifs.put(docPanel.getMap().getName(), ids);
			InterfaceAttributeSetAction.setBehavior(docPanel, docPanel.getServer(), ifs);
		}
		
		@Override
		protected boolean isEnabled(Object value){
			return serverSupportsInterfaceAlerting;
		}
	}
	
	/**
	 * Base for the threshold actions: opens the threshold dialog at interface level for the
	 * selected rows, with the kind chosen by getType.
	 */
	private abstract class InterfaceThresholdAction extends SelectionAction{
		InterfaceThresholdAction(final String tag){
			super(tag, interfaceTable);
		}
		
		protected abstract AbstractInterfaceThresholdPane.ThresholdType getType();
		
		/**
		 * Collects link ids and keeps the first row's description for the dialog's label.
		 */
		protected final void doAction(final int[] rows){
			ArrayList<String> ids =new ArrayList<String>();
			int count = 0;
			String firstInterfaceName = "";
			for(int row : rows){
				// rows are already model indices
				final String linkId = interfaceTableModel.getLinkIdAt(row);
				ids.add(linkId);
				if (count == 0) {
					firstInterfaceName = interfaceTableModel.getValueAt(row).getDescription();
				}
				count += 1;
			}
			// Three rows give "(3)"; one row with description Uplink gives "'Uplink'".
			String displayName = count > 1 ? "(" + count + ")" : "'" + firstInterfaceName + "'";
			JDialog parentDialog = InterfaceListWindow.this; 
			// With a device id the dialog gets it as text too; otherwise the overload without it
			// is used.
			if (InterfaceListWindow.this.deviceID != null) {
				InterfaceThresholdDialog.openThresholdDialog(InterfaceListWindow.this.docPanel.getMap(), InterfaceListWindow.this.deviceID.toString(), ids, displayName, AbstractInterfaceThresholdPane.ContextLevel.INTERFACE, getType(), parentDialog);
			} else {
				InterfaceThresholdDialog.openThresholdDialog(InterfaceListWindow.this.docPanel.getMap(), ids, displayName, AbstractInterfaceThresholdPane.ContextLevel.INTERFACE, getType(), parentDialog);
			}
		}
		
		@Override
		protected final int getColumn(){
			return InterfaceTableModel.VISIBLE_COL;
		}
		
		/**
		 * Enabled only on servers with per-interface alerting, whatever the selected row holds.
		 */
		@Override
		protected final boolean isEnabled(final Object value){
			return serverSupportsInterfaceAlerting;
		}
	}
	
	private class InterfaceUtilizationAction extends InterfaceThresholdAction{
		InterfaceUtilizationAction(){
			super("interface-utilization-action");
		}
		
		@Override
		protected AbstractInterfaceThresholdPane.ThresholdType getType(){
			return AbstractInterfaceThresholdPane.ThresholdType.TRAFFIC;
		}
	}
	
	private class InterfaceErrorAction extends InterfaceThresholdAction{
		InterfaceErrorAction(){
			super("interface-errors-action");
		}
		
		@Override
		protected AbstractInterfaceThresholdPane.ThresholdType getType(){
			return AbstractInterfaceThresholdPane.ThresholdType.ERRORS;
		}
	}
		
	private class InterfaceDiscardsAction extends InterfaceThresholdAction{
		InterfaceDiscardsAction(){
			super("interface-discards-outages-action");
		}
		
		@Override
		protected AbstractInterfaceThresholdPane.ThresholdType getType(){
			return AbstractInterfaceThresholdPane.ThresholdType.DISCARDS;
		}
	}

	/**
	 * Opens the notification attachment dialog for the selected interfaces; enabled only on
	 * alerting-capable servers.
	 */
	private class InterfaceNotifierAttachmentAction extends SelectionAction {

		InterfaceNotifierAttachmentAction() {
			super("attach-link-notification", InterfaceListWindow.this.interfaceTable);
		}

		protected int getColumn() {
			return InterfaceTableModel.STATUS_COL;
		}

		protected boolean isEnabled(Object value) {
			return serverSupportsInterfaceAlerting;
		}

		/**
		 * Passes the Interface objects themselves, skipping rows that hold none.
		 */
		protected void doAction(int[] rows) {
			ArrayList<Object> list = new ArrayList<Object>();

			for (int k = 0; k < rows.length; k++) {
				// rows are already model indices
				final Interface inf = InterfaceListWindow.this.interfaceTableModel.getRowObject(rows[k]);
				if (inf != null) {
					list.add((Object)inf);
				}
			}
			Component c = InterfaceListWindow.this.interfaceTable;
			Map m = InterfaceListWindow.this.docPanel.getMap();
			Interface.LinkUpdateListener updateListener = (InterfaceListWindow.this.interfaceTable instanceof Interface.LinkUpdateListener) ?
					(Interface.LinkUpdateListener)table : null;
            AttachNotificationDialog.showDialog_Link(c, m, list, updateListener);
		}

	}
	
	/**
	 * Populates the chart submenu for the selected interfaces; choosing the action itself does
	 * nothing, its entries come from initMenu.
	 */
	private class InterfaceChartListAction extends SelectionAction implements GenericMenuPopulator {

		InterfaceChartListAction() {
			super("chart_menu", InterfaceListWindow.this.interfaceTable);
		}

		protected int getColumn() {
			return InterfaceTableModel.STATUS_COL;
		}

		protected void doAction(int[] rows) {
		}

		protected boolean isEnabled(Object value) {
			boolean isEnabled = false;
			if ((docPanel != null) && docPanel.isEnabled()) {
				Map map = docPanel.getMap();
				if ((map != null) && map.isEnabled()) {
					isEnabled = true;
				}
			}
			return isEnabled;
		}

		/**
		 * Builds the menu when it opens, from the current selection converted to model rows, and
		 * only while panel and map are enabled.
		 */
		public void initMenu(GenericMenu menu, GenericMenuFactory factory) {
			final int[] rows = convertRowIndicesToModel(table.getSelectedRows(), table);
			if ((rows.length > 0) && (docPanel != null) && docPanel.isEnabled()) {
				final Map map = docPanel.getMap();
				if ((map != null) && map.isEnabled()) {
					final ListTableModel model = (ListTableModel)table.getModel();
					List<Object> selectedInterfaceIDs = new LinkedList<Object>();
					for (int row: rows) {
						int rowIndex = row;
						if ((rowIndex >= 0) && (rowIndex < model.getRowCount())) {
							Interface link = (Interface)model.getValueAt(rowIndex);
							if (link != null) {
								// For each row the edge id, when present, goes in before the
								// interface id, so one row can add two ids.
								Object id = link.getEdgeID();
								if (id != null) {
									selectedInterfaceIDs.add(id);
								}
								selectedInterfaceIDs.add(link.getID());
							}
						}
					}
					if (selectedInterfaceIDs.size() > 0) {
						new ChartMenuPopulator(map, selectedInterfaceIDs.toArray(new Object[selectedInterfaceIDs.size()])).initMenu(menu, factory);
					}
				}
			}
		}
	}

	// Other internal classes
	private static class DisplayUnnumberedInterfacesSetListener implements KaliEventListener {

		/**
		 * Owner component for the error dialog.
		 */
		private final Component component;

		DisplayUnnumberedInterfacesSetListener(Component c) {
			component = c;
		}

		// KaliEventListener interface methods
		public void handleKaliResponse(final KaliResponse evt) {
			// Only failures are reported, with the server's message as detail; a successful reply
			// is ignored.
			int error = evt.getResponseCode();
			if (error != KaliResponse.OK) {
				OptionDialogFactory.showMessageDialogLater(
								component,
								GUIResources.getText("errors", "Unable to change the 'Display unnumbered interfaces' behavior."),
								(String)evt.getValue(),
								GUIResources.getText("errors", "Change Behavior Failed"),
								JOptionPane.ERROR_MESSAGE);
			}
		}

		public void handleKaliUpdate(final KaliUpdate evt) {
			// Ignored
		}
	}

	/**
	 * The window's list of interfaces, kept in step with server responses and updates.
	 */
	private static class InterfaceList extends KaliList<Interface> {

		public InterfaceList() {
			super();
		}

		/**
		 * Updates an existing entry in place by id and fires a change for its index; returns false
		 * when the id is absent or the argument is null.
		 */
		public boolean replace(Interface link) {
			boolean replaced = false;
			if (link != null) {
				final Object id = link.getID();
				Interface oldEntry = null;
				int index;
				synchronized (getLock()) {
					final int len = children.size();
					// The search runs under the list lock; the event is fired after the lock is
					// released.
					for (index = 0; (index < len) && (oldEntry == null); index++) {
						ListEntry entry = children.get(index);
						if (id.equals(entry.getID())) {
							oldEntry = (Interface)entry;
						}
					}
				}
				if (oldEntry != null) {
					oldEntry.update(link);
					replaced = true;
					// The loop's increment runs once more after the match, so a match at index 2
					// leaves index at 3; this steps back to 2.
					--index;
					fireContentsChanged(this, index, index, new Interface[] {oldEntry});
				}
			}
			return replaced;
		}

		// KaliList methods
		protected void handleKaliResponseInEDT(final KaliResponse evt) {
			// The full list response replaces the current contents, and listeners are told of the
			// removed rows and then of the added interval. The old entries are not popped, because
			// the response brings back the same cached interfaces.
			final Interface[] oldEntries = children.toArray(new Interface[children.size()]);
			// The old entries are copied first so the removal event can still carry them after the
			// list is emptied.
			children.clear();
			if (oldEntries.length > 0) {
				fireIntervalRemoved(this, 0, oldEntries.length - 1, oldEntries);
			}

			final ArrayList<Interface> entries = new ArrayList<Interface>();
			// The response's own list is emptied after use, so it cannot be read again.
			final List<Interface> newInterfaces = (List)evt.getValue();
			Interface entry;
			Iterator<Interface> itr;
			if (newInterfaces != null) {
				// Add interfaces to list
				entries.ensureCapacity(newInterfaces.size());
				for (itr = newInterfaces.iterator(); itr.hasNext();) {
					entry = itr.next();
					boolean added;
					synchronized (getLock()) {
						added = children.add(entry);
					}
					if (added) {
						entries.add(entry);
						// Each entry that was added records this list as its owner.
						entry.pushList(this);
					}
				}
				newInterfaces.clear();
			}
			int lastIndex = entries.size()-1;
			if (lastIndex >= 0) {
				fireIntervalAdded(this, 0, lastIndex, entries.toArray(new Interface[entries.size()]));
			}
		}

		/**
		 * Dispatches list updates by type: changes replace entries in place, adds append non-null
		 * interfaces, and removes take a comma-separated id string. Each malformed value is logged
		 * and skipped.
		 */
		protected void handleKaliUpdateInEDT(final KaliUpdate evt) {
			final int type = evt.getType();
			if (type == renameEntryUpdate()) {
				final Object value = evt.getValue();
				Interface link;
				if (value instanceof List) {
					final List<Interface> changedInterfaces = (List)value;
					if (changedInterfaces.size() > 0) {
						for (Iterator<Interface> itr = changedInterfaces.iterator(); itr.hasNext();) {
							link = itr.next();
							// An unknown interface in a change update is logged, not added.
							if (!replace(link)) {
								CDebug.error("InterfaceList", "Interface not found for KU: " + evt);
							}
						}
					} else {
						CDebug.error("InterfaceList", "Empty list value for KU: " + evt);
					}
				} else {
					CDebug.error("InterfaceList", "Unexpected value for KU: " + evt);
				}
			} else if (type == addEntryUpdate()) {
				final Object value = evt.getValue();
				Interface link;
				if (value instanceof List) {
					final List<Interface> addedInterfaces = (List)value;
					if (addedInterfaces.size() > 0) {
						for (Iterator<Interface> itr = addedInterfaces.iterator(); itr.hasNext();) {
							link = itr.next();
							if (link != null) {
								add(link);
							}
						}
					} else {
						CDebug.error("InterfaceList", "Empty list value for KU: " + evt);
					}
				} else {
					CDebug.error("InterfaceList", "Unexpected value for KU: " + evt);
				}
			} else if (type == removeEntryUpdate()) {
				final Object value = evt.getValue();
				if (value != null) {
					final String idlist = value.toString().trim();
					// The trimmed value "12,15" splits into "12" and "15", and each id is removed
					// in turn.
					Object[] ids = idlist.split(",");
					Object interfaceID;
					for (int i = 0; i < ids.length; i++) {
						interfaceID = ids[i];
						removeID(interfaceID);
					}
				} else {
					CDebug.error("InterfaceList", "Null value for KU: " + evt);
				}
			}
		}

		// KaliList update types
		protected int addEntryUpdate() {
			// These three hooks give the interface-specific update codes that
			// handleKaliUpdateInEDT compares against.
			return KaliUpdate.INTERFACE_ADD;
		}

		protected int removeEntryUpdate() {
			return KaliUpdate.INTERFACE_REMOVE;
		}

		protected int renameEntryUpdate() {
			return KaliUpdate.INTERFACE_CHANGE;
		}

		public String toString() {
			return children.toString();
		}
	}

	/**
	 * Sets a checkbox from the server's reply to an attribute query or attribute change.
	 */
	private static class CheckboxAttributeListener implements KaliEventListener {

		private final JCheckBox checkbox;

		CheckboxAttributeListener(final JCheckBox jcb) {
			checkbox = jcb;
		}

		// KaliEventListener interface methods
		public void handleKaliResponse(final KaliResponse evt) {
			// Non-OK responses leave the checkbox unchanged.
			int error = evt.getResponseCode();
			if (error == KaliResponse.OK) {
				final List<AttributeValue> values = (List)evt.getValue();
				if (values != null) {
					Iterator<AttributeValue> itr = values.iterator();
					// The box is checked only when every returned value is non-null and reads as
					// true, ignoring case; one false or null value unchecks it, and an empty list
					// leaves it checked.
					boolean display = true;
					AttributeValue attValue;
					Object value;
					while (itr.hasNext()) {
						attValue = itr.next();
						value = attValue.getValue();
						display = display && ((value != null) && Boolean.valueOf(value.toString()));
					}
					checkbox.setSelected(display);
				}
			}
		}

		public void handleKaliUpdate(final KaliUpdate evt) {
			// Ignored
		}
	}

	/**
	 * Handles the reply to the open request: it records whether the list opened, resets the
	 * cursor, and either closes the window or hands the reply to the wrapped listener.
	 */
	private static class ListLoadListener implements KaliEventListener {

		private final InterfaceListWindow window;
		private final KaliEventListener listener;

		ListLoadListener(InterfaceListWindow component, KaliEventListener listener) {
			window = component;
			this.listener = listener;
		}

		// KaliEventListener interface methods
		public void handleKaliResponse(final KaliResponse evt) {
			// A reply that arrives after the window stopped showing is dropped.
			if (window.isShowing()) {
				window.isOpen = evt.getResponseCode() == KaliResponse.OK;
				window.setCursor(null);
				// A bad-parameter reply closes and disposes the window instead of loading the
				// list.
				if (evt.getResponseCode() == KaliResponse.BAD_PARAMETER) {
					window.isOpen = false;
					window.setVisible(false);
					window.dispose();
				} else {
					listener.handleKaliResponse(evt);
				}
			}
		}

		public void handleKaliUpdate(KaliUpdate evt) {
		}
	}
}
