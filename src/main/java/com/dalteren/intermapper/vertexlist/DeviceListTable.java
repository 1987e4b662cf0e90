/*
 * Shows the devices of a server connection as a sortable, editable tree table, with one row per
 * device entry, and sends poll-interval changes back to the server. Column classes choose the
 * renderers (status icons, dates, poll intervals, padded text) and a combo-box editor. Each time a
 * model is installed, setModel rebuilds the per-column comparators and the fixed column widths. An
 * edit reaches commitChanges through setValueAt, or for a whole-column edit through editingStopped
 * and setColumnValue. commitChanges groups device IDs by map with getDevicesByMap and sends one
 * attribute request per map, whose reply DeviceSetAttributeListener turns into error dialogs.
 */
package com.dalteren.intermapper.vertexlist;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TableDataConverter;
import com.dalteren.gui.swing.TableSorter;
import com.dalteren.gui.swing.treetable.DefaultListTreeTableModel;
import com.dalteren.gui.swing.treetable.ListTreeTable;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.PollInterval;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.CachingStringComparator;
import com.dalteren.util.NumberComparator;
import com.dalteren.util.StringComparator;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class DeviceListTable extends ListTreeTable
{
	/**
	 * Holds a key with a value; the constructor only accepts a String value, though the field is
	 * typed Object.
	 */
	@SuppressWarnings("synthetic-access")
	protected class KeyValuePair
	{
		final String key;
		final Object value;
		KeyValuePair(final String _key, final String _value)
		{
			key = _key;
			value = _value;
		}
	}

	/**
	 * May be null; every method here that talks to the server or asks about map editability checks
	 * it first.
	 */
	protected final IMConnection connection;

	/**
	 * Passes a null model to the superclass, so no columns exist until setModel is called.
	 */
	public DeviceListTable(final IMConnection /*@NotNull*/ server)
	{
		super(null);
		connection = server;
		// Hides the leaf, open and closed folder icons of the tree column and asks for expand
		// handles on every node, so rows show only their text and the expand control.
		final JTree		jtree = getTree();
		jtree.putClientProperty("JTree.alwaysShowHandles", Boolean.TRUE);
		final TreeCellRenderer	treeRenderer = jtree.getCellRenderer();
		if (treeRenderer instanceof DefaultTreeCellRenderer) {
			final DefaultTreeCellRenderer defaultRenderer = (DefaultTreeCellRenderer)treeRenderer;
			defaultRenderer.setLeafIcon(null);
			defaultRenderer.setOpenIcon(null);
			defaultRenderer.setClosedIcon(null);
		}
		setDisabledGray(true);
		setColumnEditAllowed(true);
	}

	/**
	 * Called from the superclass setup, so it runs before the constructor body assigns the
	 * connection field.
	 */
	@Override
	protected void initializeLocalVars()
	{
		super.initializeLocalVars();

		// Renderers are chosen by column class: String is padded text, Short is a status icon,
		// Long is a date and Integer is a poll interval.
		setDefaultRenderer(String.class, new TextTableCellRenderer());
		setDefaultRenderer(Short.class, new StatusRenderer());
		setDefaultRenderer(Long.class, new DateRenderer());
		// The combo lists every entry of PollInterval.ALL_POLL_INTERVALS; items that are not
		// PollInterval objects are skipped when matching values in getPollInterval.
		final GenericComboBox comboEditor = new GenericComboBox<Object>(PollInterval.ALL_POLL_INTERVALS);
		comboEditor.setUseSeparator(true);
		comboEditor.setUI(GenericComboBox.createPlacardUI(comboEditor));
		setDefaultRenderer(Integer.class, new PollIntervalRenderer());
		setDefaultEditor(Integer.class, new PollIntervalEditor(comboEditor));

		setDataConverter(getDefaultTableDataConverter());
		setGridColor(Color.lightGray);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// Asks for a viewport 150 pixels wide and twenty rows tall; for example, with 16-pixel
		// rows the height is 320.
		setPreferredScrollableViewportSize(new Dimension(150, getRowHeight() * 20));
	}

	/**
	 * Striped rows and horizontal grid lines are exclusive: turning striping on hides the lines
	 * and turning it off shows them.
	 */
	@Override
	public void setRowStriping(boolean b)
	{
		super.setRowStriping(b);
		setShowHorizontalLines(!isRowStriping());
	}

	/**
	 * Overridden to do some additional work after setting the model.
	 */
	@Override
	public final void setModel(final TableModel model)
	{
		// Comparators are rebuilt after every model change because the array is sized from the new
		// column count. Renderers and widths are applied only when the model has columns.
		super.setModel(model);
		setColumnComparators(getDefaultComparators());
		if (getColumnCount() > 0) {
			setDefaultRenderers();
		}
	}

	@Override
	public boolean isCellEditable(int row, int col)
	{
		// The tree column counts as editable so that clicks can expand or collapse nodes. Even so,
		// it still passes the map check below, so it is editable only if that row's map is
		// editable.
		boolean isEditable = isTreeColumn(col)		// Should be able to expand/collapse tree nodes
						  || super.isCellEditable(row, col);
		if (isEditable) {
			// A row with no device entry, or an entry without a map, is never editable, even when
			// the superclass allows it.
			final DeviceListEntry device = DeviceListPane.getDeviceInfo(/*@NotNull*/row, /*@NotNull*/this);
			if (device != null) {
				final Object mapID = device.getMap();
				if (mapID != null) {
					isEditable = isMapEditable(mapID);
				}
				else {
					isEditable = false;
				}
			}
			else {
				isEditable = false;
			}
		}
		return isEditable;
	}

	@Override
	public void editingStopped(final ChangeEvent e)
	{
		// A column edit bypasses the normal single-cell path. The superclass is not called, so no
		// per-cell setValueAt happens; the flag is cleared and the editor removed here instead.
		final TableCellEditor editor = getCellEditor();
		// A column edit applies the editor's value to the whole column
		// rather than to a single cell.
		if (editor != null && isColumnEdit()) {
			final int column = getEditingColumn();
			setColumnValue(editor.getCellEditorValue(), column);
			isColumnEdit = false;
			removeEditor();
		}
		else {
			super.editingStopped(e);
		}
	}

	/**
	 * True only when the connection reports the map editable and the same map is open, editable
	 * and currently in edit mode. In that case setValueAt records no old values.
	 */
	protected boolean isMapOpenAndEditing(final Object mapID)
	{
		if (connection != null && connection.isMapEditable(mapID)) {
			final Map openMap = connection.getOpenMapByID(mapID);
			if (openMap != null && openMap.isEditable() && openMap.isEditing()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The two column names that are tracked as a pair; an edit to one also records the old value
	 * of the other.
	 */
	private static String[] repeateCountNames = { "repeat", "count" };

	/**
	 * Sets the value for the cell at the specified location.
	 */
	@Override
	public void setValueAt(final Object aValue, final int row, final int column)
	{
		// Rows outside 0 to getRowCount()-1 are only logged; nothing is stored.
		if (row >= 0 && row < getRowCount()) {
			// The editing state is read before the model is updated, so the commit test below
			// compares against the cell that was being edited when the call began.
			final boolean		isEditing = isEditing();
			final int	rowBeingEdited = getEditingRow();
			final int			columnBeingEdited = getEditingColumn();
			final DeviceListEntry/*@Nullable*/ changedEntry = DeviceListPane.getDeviceInfo(/*@NotNull*/row, /*@NotNull*/this);
			final Object/*@Nullable*/	mapID = changedEntry.getMap();
			java.util.Map<Object,Object>	oldValuesMap;
			// When the map is not open for editing, the old value is saved under its column name.
			// For example, editing a column named "Count" lowercases to "count", which is index 1,
			// so 1 - k picks "repeat" and the current value of the column with that name is also
			// saved.
			if (isMapOpenAndEditing(mapID)) {
				oldValuesMap = null;
			}
			else {
				oldValuesMap = new HashMap<Object, Object>();
				final Object oldValue = super.getValueAt(row, column);
				final String colName = super.getColumnName(column);
				oldValuesMap.put(colName, oldValue);
				final int k = StringUtils.findStringInArray(repeateCountNames, colName.toLowerCase(), true);
				if (k >= 0) {
					final int colCount = super.getColumnCount();
					final String otherColn = repeateCountNames[1 - k];
					int otherCol = -1;
					// Stops at the first other column whose name matches the partner name ignoring
					// case, and never matches the edited column itself.
					for (int j = 0; j < colCount && otherCol < 0; j++) {
						if (j != column) {
							final String coln = super.getColumnName(j);
							if (coln.equalsIgnoreCase(otherColn)) {
								otherCol = j;
								final Object otherValue = super.getValueAt(row, otherCol);
								oldValuesMap.put(otherColn, otherValue);
							}
						}
					}
				}
			}

			super.setValueAt(aValue, row, column);

			// Commit to the server only if this is the cell that was being edited.
			if (connection != null && connection.isConnected() && isEnabled() && isEditing && row == rowBeingEdited && column == columnBeingEdited) {
				final int actualCol = convertColumnIndexToModel(column);
				commitChanges(aValue, changedEntry, actualCol, oldValuesMap);
			}
		}
		else {
			CDebug.warn(getClass().getSimpleName(), "Attempted to set value for nonexistant row: 0 <= " + row + " < " + getRowCount());		//DEBUG
		}
	}

	/**
	 * The status column is always model column 0; createDefaultColumnsFromModel maps it to its
	 * current view position.
	 */
	public int getStatusColumnModelIndex()
	{
		return 0;
	}

	/* ********************************  Stylable Implementation  ***************************** */

	@Override
	public String getKey()
	{
		return "devicelist";		//NLS-1
	}

	/**
	 * When the superclass reports false, the table falls back to sorting on column 0 with false as
	 * the sort flag. It returns true in every case.
	 */
	@Override
	public boolean init(final Preferences prefs)
	{
		if (! super.init(prefs)) {
			final TableSorter sorter = getSorter();
			if (sorter != null) {
				sorter.sortByColumn(0, false);
			}
		}
		return true;
	}

	/**
	 * Detaches the list model from the tree table model so the table stops drawing from the device
	 * list; other models are left untouched.
	 */
	public void dispose()
	{
		final TreeTableModel	model = getTreeTableModel();
		if (model instanceof DefaultListTreeTableModel) {
			((DefaultListTreeTableModel)model).setListModel(null);
		}
	}

	/* ******************************** Customization  ***************************** */

	/*@NotNull*/
	protected final DeviceList getDeviceList()
	{
		// Never returns null: without a connection a new empty DeviceList is made, so
		// attachSorterToDeviceList works on that list and nothing is attached to a server list.
		return (connection != null) ? connection.getDeviceList() : new DeviceList();
	}

	public final void attachSorterToDeviceList()
	{
		getDeviceList().setColumnSorter(getSorter());
	}

	@Override
	public void createDefaultColumnsFromModel()
	{
		super.createDefaultColumnsFromModel();
		final TableColumnModel colModel = getColumnModel();
		if (colModel != null) {
			// Give the status column a name if it has none.
			final int		statusIndex = convertColumnIndexToView(getStatusColumnModelIndex());
			if (statusIndex >= 0 && statusIndex < colModel.getColumnCount()) {
				final TableColumn column = colModel.getColumn(statusIndex);
				if (column != null) {
					final Object columnID = column.getIdentifier();
					if (columnID == null || "".equals(columnID) || " ".equals(columnID)) {
						column.setIdentifier(GUIResources.getText("column", "Status"));
					}
				}
			}
		}
	}

	/*@NotNull*/
	protected TableDataConverter getDefaultTableDataConverter()
	{
		return new DeviceTableDataConverter();
	}

	/**
	 * Returns one comparator per current column, by index. Columns 2 and 4 share the condition
	 * comparator; 3, 5 and 8 compare numbers; 6 is probe; 7 is address; any column past 8 keeps a
	 * null entry.
	 */
	@SuppressWarnings({"ReturnOfInnerClass", "MethodWithMultipleReturnPoints"})
	/*@NotNull*/
	protected Comparator<?>[] getDefaultComparators()
	{
		final int		numColumns = getColumnCount();
		final Comparator<?>[] comps = new Comparator[numColumns];
		if (numColumns > 0) {
			comps[0] = new StatusComparator();
		}
		final Comparator<?> conditionComparator = getConditionComparator();
		final Comparator<?> probeNameComparator = getProbeComparator();
		if (numColumns > 1) {
			comps[1] = getNameComparator();
		}
		if (numColumns > 2) {
			comps[2] = conditionComparator;
		}
		if (numColumns > 3) {
			comps[3] = NumberComparator.INSTANCE;
		}
		if (numColumns > 4) {
			comps[4] = conditionComparator;
		}
		if (numColumns > 5) {
			comps[5] = NumberComparator.INSTANCE;
		}
		if (numColumns > 6) {
			comps[6] = probeNameComparator;
		}
		if (numColumns > 7) {
			comps[7] = IPAddressComparator.INSTANCE;
		}
		if (numColumns > 8) {
			comps[8] = NumberComparator.INSTANCE;
		}
		return comps;
	}

	/**
	 * Expects view columns 0, 1, 7 and 8 to exist when called, and sizes them from font metrics or
	 * fixed fallbacks. Setting the column model on the header at the end keeps the header in step
	 * with these widths.
	 */
	@SuppressWarnings("UseOfObsoleteCollectionType")
	protected void setDefaultRenderers()
	{
		final TableColumnModel colModel = getColumnModel();

		// Status
		TableColumn column;
		column = colModel.getColumn(0);
		if (column != null) {
			column.setResizable(false);
			// The status column is pinned to the status renderer's preferred size, which is the
			// down icon's width plus 2. Minimum, maximum, preferred and current widths are all
			// equal, so it cannot change size.
			if (defaultRenderersByColumnClass != null) {
				final TableCellRenderer renderer = getDefaultRenderer(getModel().getColumnClass(0));
				if (renderer instanceof Component) {
					final Dimension size = ((Component)renderer).getPreferredSize();
					column.setPreferredWidth(size.width);
					column.setWidth(size.width);
					column.setMinWidth(size.width);
					column.setMaxWidth(size.width);
				}
			}
		}

		// Name
		column = colModel.getColumn(1);
		if (column != null) {
			final TableCellRenderer renderer = getCellRenderer(0, 1);
			Font f = null;
			if (renderer instanceof Component) {
				f = ((Component)renderer).getFont();
			}
			if (f == null) {
				f = getFont();
			}
			int width;
			if (f != null) {
				// The name column's width is the measured width of fifteen 'm' characters in the
				// renderer's font, rounded up. Without any font it falls back to 180 pixels.
				width = (int)Math.ceil(f.getStringBounds("mmmmmmmmmmmmmmm", GraphicsUtilities.getDefaultFontRenderContext()).getWidth());		//NLS-1
			}
			else {
				width = 180;
			}
			column.setPreferredWidth(width);
			column.setWidth(width);
		}

		// Address
		column = colModel.getColumn(7);
		if (column != null) {
			final TableCellRenderer renderer = getCellRenderer(0, 7);
			Font		f = null;
			if (renderer instanceof Component) {
				f = ((Component)renderer).getFont();
			}
			if (f == null) {
				f = getFont();
			}
			int width;
			if (f != null) {
				// The maximum width fits a full-length IPv6 text and the preferred width fits a
				// dotted IPv4 text. The fallbacks are 480 and 180 pixels.
				width = (int)Math.ceil(f.getStringBounds("8888:8888:8888:8888:8888:8888:8888:8888", GraphicsUtilities.getDefaultFontRenderContext()).getWidth());		//NLS-1
			}
			else {
				width = 480;
			}
			column.setMaxWidth(width);
			if (f != null) {
				width = (int)Math.ceil(f.getStringBounds("888.888.888.888", GraphicsUtilities.getDefaultFontRenderContext()).getWidth());		//NLS-1
			}
			else {
				width = 180;
			}
			column.setPreferredWidth(width);
		}

		// Poll Interval
		column = colModel.getColumn(8);
		if (column != null) {
			final TableCellRenderer renderer = getCellRenderer(0, 8);
			Font		f = null;
			if (renderer instanceof Component) {
				f = ((Component)renderer).getFont();
			}
			if (f == null) {
				f = getFont();
			}
			int width;
			if (f != null) {
				// The maximum width fits a six-digit seconds value and the preferred width a
				// four-digit one. The fallbacks are 180 and 144 pixels.
				width = (int)Math.ceil(f.getStringBounds("888888 seconds", GraphicsUtilities.getDefaultFontRenderContext()).getWidth());		//NLS-1
			}
			else {
				width = 180;
			}
			column.setMaxWidth(width);
			if (f != null) {
				width = (int)Math.ceil(f.getStringBounds("8888 seconds", GraphicsUtilities.getDefaultFontRenderContext()).getWidth());		//NLS-1
			}
			else {
				width = 144;
			}
			column.setPreferredWidth(width);
		}
		getTableHeader().setColumnModel(colModel);
	}

	protected boolean isMapEditable(final Object mapID)
	{
		return connection != null && connection.isMapEditable(mapID);
	}

	/**
	 * Applies a whole-column edit. The null device makes commitChanges collect every row; the test
	 * mirrors setValueAt's commit condition for the column being edited.
	 */
	protected void setColumnValue(final Object value, final int column)
	{
		if (connection != null && connection.isConnected() && isEnabled() && isEditing() && column == getEditingColumn()) {
			final java.util.Map<Object, Object>	oldValuesMap = new HashMap<Object, Object>();
			final int actualCol = convertColumnIndexToModel(column);
			commitChanges(value, null, actualCol, oldValuesMap);
		}
	}

	/**
	 * Only the poll interval column is sent to the server; any other model column only logs a
	 * warning and gives error feedback. Nothing is sent when no device IDs were collected.
	 */
	protected void commitChanges(final Object/*@Nullable*/ aValue, final DeviceListEntry/*@Nullable*/ device, final int column,
								 final java.util.Map<Object, Object>/*@Nullable*/ oldValuesMap)
	{
		final int rowCount = getRowCount();
		final java.util.Map<?, ?> devicesByMap = getDevicesByMap(device, rowCount);
		if (devicesByMap.size() > 0) {
			if (column == FilteredDeviceTreeTableModel.POLL_INTERVAL_COLUMN) {
				final Object/*@Nullable*/ pollInterval;
				// Accepts either a PollInterval or its raw interval value, because the editor
				// returns the raw value while other callers may pass the object.
				if (aValue instanceof PollInterval) {
					pollInterval = ((PollInterval)aValue).getInterval();
				}
				else {
					pollInterval = aValue;
				}
				if (connection != null && connection.isConnected()) {
					final String pollStr = (pollInterval != null) ? pollInterval.toString() : null;
					final StringBuilder xml = new StringBuilder(128);
					xml.append("<vertices>");		//NLS-1
					// The buffer is cut back to just the opening tag before each map. For example,
					// map m1 holding IDs 5 and 7 sends "<vertices>5,7</vertices>", then map m2
					// sends "<vertices>9</vertices>". There is one setAttribute call per map.
					final int len = xml.length();
					for (final java.util.Map.Entry<?, ?> entry : devicesByMap.entrySet()) {
						final Object mapID = entry.getKey();
						xml.setLength(len);
						xml.append(entry.getValue());
						xml.append("</vertices>");		//NLS-1
						connection.setAttribute(mapID, xml.toString(), "pollinterval", pollStr,		//NLS-1
												new DeviceSetAttributeListener(this, GUIResources.getText("errors", "Set Poll Interval Failed"), GUIResources.getText("errors", "Unable to set device poll interval."),		//NLS-2
																			   GUIResources.getText("errors", "This feature is not implemented in this version of the InterMapper server software.")));		//NLS-1
					}
				}
				else {
					CDebug.warn(getClass().getSimpleName(), "Connection is not connected.");		//DEBUG
					CDebug.provideErrorFeedback(this);
				}
			}
			else {
				CDebug.warn(getClass().getSimpleName(), "Couldn't find the changed notifier values.");		//DEBUG
				CDebug.provideErrorFeedback(this);
			}
		}
	}

	/**
	 * Removes the first row whose vertex ID, or plain ID when that is null, equals vertexId. A
	 * null mapId matches any map. Nothing happens unless the model is a
	 * FilteredDeviceTreeTableModel that has a node for the entry.
	 */
	public void removeDevice(final Object vertexId, final Object mapId)
	{
		final int rowCount = getRowCount();
		for (int r = 0; r < rowCount; r++) {
			final DeviceListEntry device = DeviceListPane.getDeviceInfo(r, this);
			if (device != null) {
				Object/*@NotNull*/ id = device.getVertexID();
				if (id == null) {
					id = device.getID();
				}
				if (id != null && id.equals(vertexId)) {
					final Object deviceMapId = device.getMap();
					if (mapId == null || (deviceMapId != null && deviceMapId.equals(mapId))) {
						final FilteredDeviceTreeTableModel fdTableModel;
						final TableModel model = getModel();
						if (model instanceof FilteredDeviceTreeTableModel) {
							fdTableModel = (FilteredDeviceTreeTableModel)model;
						}
						else {
							fdTableModel = null;
						}
						if (fdTableModel != null) {
							final MutableTreeNode treeNode = fdTableModel.getNode(device);
							if (treeNode != null) {
								fdTableModel.removeNode(treeNode);
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Prefers the vertex ID and falls back to the entry's plain ID.
	 */
	private static Object/*@NotNull*/ idForDeviceListEntry(final DeviceListEntry deviceListEntry)
	{
		Object id = deviceListEntry.getVertexID();
		return (id != null) ? id : deviceListEntry.getID();
	}
	/**
	 * Adds the entry's ID to the list for its map: the first ID creates the builder and each later
	 * one is preceded by a comma.
	 */
	private static void accumulate(final java.util.Map<Object,StringBuilder>/*@NotNull*/ container, final DeviceListEntry deviceListEntry, final int builderInitialSize)
	{
		final Object mapID = deviceListEntry.getMap();
		final Object id = idForDeviceListEntry(deviceListEntry);
		StringBuilder b = container.get(mapID);
		if (b == null) {
			b = new StringBuilder(builderInitialSize);
			container.put(mapID, b);
		}
		else {
			b.append(',');
		}
		b.append(id);
	}

	/*@NotNull*/
	public final java.util.Map<Object, StringBuilder> getDevicesByMap(final DeviceListEntry/*@Nullable*/ singleton, final int rowCount)
	{
		return getDevicesByMap(singleton, null, rowCount);
	}

	/*@NotNull*/
	public final java.util.Map<Object, StringBuilder> getDevicesByMap(final DeviceListEntry/*@Nullable*/ singleton, final Collection<DeviceListEntry>/*@Nullable*/ collection, final int rowCount)
	{
		// The source is chosen in order: the singleton, else a non-empty collection, else every
		// table row. The map capacity is 1, the collection size or the row count. Each builder
		// starts at 16 characters for a singleton, otherwise 14 per source entry. For example, 10
		// rows give builders of 140 characters each.
		final int mapSize = (singleton != null) ? 1 : ((collection != null && ! collection.isEmpty()) ? collection.size() : rowCount);
		final int builderSize = ((singleton != null) ? 16 : (collection != null && ! collection.isEmpty() ? collection.size() : rowCount) * 14);
		final java.util.Map<Object,StringBuilder>/*@NotNull*/ result = new HashMap<Object,StringBuilder>(mapSize);
		if (singleton != null) {
			accumulate(result, singleton, builderSize);
		}
		else if (collection != null && ! collection.isEmpty()) {
			for (final DeviceListEntry device : collection) {
				accumulate(result, device, builderSize);
			}
		}
		else {
			// Rows without a device entry are skipped. Entries on the same map share one builder;
			// for example, IDs 5 and 7 on m1 and 9 on m2 give {m1: "5,7", m2: "9"}.
			for (int r = 0; r < rowCount; r++) {
				final DeviceListEntry device = DeviceListPane.getDeviceInfo(r, this);
				if (device != null) {
					accumulate(result, device, builderSize);
				}
			}
		}
		return result;
	}

	/**
	 * The three string comparators are static, so every table here shares the same instances.
	 */
	protected final static StringComparator/*@NotNull*/ NAME_COMPARATOR = new CachingStringComparator();
	public static Comparator<Object>/*@NotNull*/ getNameComparator()
	{
		return NAME_COMPARATOR;
	}

	/*@NotNull*/
	protected final static StringComparator PROBE_COMPARATOR = new CachingStringComparator();
	public static Comparator<?>/*@NotNull*/ getProbeComparator()
	{
		return PROBE_COMPARATOR;
	}

	protected final static StringComparator/*@NotNull*/ CONDITION_COMPARATOR = new CachingStringComparator();
	public static Comparator<?>/*@NotNull*/ getConditionComparator()
	{
		return CONDITION_COMPARATOR;
	}

	/* ******************************* Inner Classes  ****************************** */

	/*@NotNull*/
	public static class DeviceTableDataConverter implements TableDataConverter
	{
		/**
		 * A Long is treated as a time in milliseconds and formatted with the renderers' short
		 * date-time format; zero or negative gives an empty string. Null also gives an empty
		 * string, and any other value its String.valueOf text.
		 */
		@Override
		public String/*@NotNull*/ dataToString(final int row, final int col, final Object value)
		{
			String str = "";
			if (value != null) {
				if (value instanceof Long) {
					final long time = ((Long)value).longValue();
					if (time > 0L) {
						str = DateRenderer.DATE_FORMAT.format(new Date(time));
					}
				}
				else {
					str = String.valueOf(value);
				}
			}
			return str;
		}
	}

	public static class TextTableCellRenderer extends DefaultTableListRenderer
	{
		public TextTableCellRenderer()
		{
			// Adds a 3-pixel left inset inside any existing border rather than replacing it.
			final Border oldBorder = getBorder();
			Border newBorder = BorderFactory.createEmptyBorder(0, 3, 0, 0);
			if (oldBorder != null) {
				newBorder = BorderFactory.createCompoundBorder(oldBorder, newBorder);
			}
			setBorder(newBorder);
		}
	}

	public static class StatusRenderer extends DefaultTableListRenderer
	{
		public StatusRenderer()
		{
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Dimension getPreferredSize()
		{
			// The size comes from the down status icon plus 2 pixels of width, and it also sets
			// the status column's fixed width.
			return new Dimension(DeviceListToolBar.DOWN_ICON.getIconWidth()+2, DeviceListToolBar.DOWN_ICON.getIconHeight());
		}

		@Override
		public Dimension getMinimumSize()
		{
			return getPreferredSize();
		}

		@Override
		protected void setValue(final Object value)
		{
			final Icon icon;
			if (value instanceof Number) {
				// Acknowledged statuses are stored as -(status + 1); for example, -3 decodes to
				// acknowledged status 2, and -1 to acknowledged status 0. Anything that is not a
				// Number clears the icon.
				int status = ((Number)value).intValue();
				// Negative values mark acknowledged statuses.
				final boolean ack = (status < 0);
				if (ack) {
					status = -(status + 1);
				}
				icon = DeviceListToolBar.getStatusIcon(status, ack, true);
			}
			else {
				icon = null;
			}
			setIcon(icon);
		}
	}

	protected static class DateRenderer extends DefaultTableListRenderer
	{
		/**
		 * Short date and short time in the default locale. DeviceTableDataConverter also uses it,
		 * so copied text matches what is shown.
		 */
		final static DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

		public DateRenderer()
		{
			super();
		}

		@Override
		protected void setValue(final Object object)
		{
			String value = "";
			if (object instanceof Number) {
				final long time = ((Number)object).longValue();
				// Zero or negative times show as an empty cell, as do values that are not numbers.
				if (time > 0L) {
					value = DATE_FORMAT.format(new Date(time));
				}
				else {
					value = "";
				}
			}
			setText(value);
		}
	}

	/** The point of this renderer is to show a generic cell renderer,
	 *  except when the cells are editable, at which point it will show
	 *  a triangle next to it, to indicate that it's possible to edit. */
	public static class PollIntervalRenderer extends DefaultTableListRenderer
	{
    public PollIntervalRenderer()
		{
  		super();
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(LEADING);
		}

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
                                            final boolean hasFocus, final int row, final int column)
    {
			// Editable cells in an enabled table get the triangle icon; the text sits on the
			// leading side of it. Focus is always passed as false, so no focus decoration is
			// drawn.
			if (table.isEnabled() && table.isCellEditable(row, column)) {
				setIcon(IconFactory.getTriangleIcon());
			}
			else {
				setIcon(null);
			}
			return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
    }

		@Override
		public Dimension getMinimumSize() { return getPreferredSize(); }
		@Override
		public Dimension getMaximumSize() { return getPreferredSize(); }

		@SuppressWarnings("NonConstantStringShouldBeStringBuffer")
		@Override
		protected void setValue(Object pollValue)
		{
			// A value that getPollInterval cannot resolve shows the localized "Unavailable" text
			// in italic with no icon.
			pollValue = getPollInterval(pollValue);
			if (pollValue == null) {
				pollValue = GUIResources.getText("errors", "Unavailable");		//NLS-1
				setIcon(null);
				Font f = getFont();
				if (f != null) {
					setFont(f.deriveFont(Font.ITALIC));
				}
			}
			super.setValue(pollValue);
		}

		/*@Nullable*/
		protected static Object getPollInterval(Object pollValue)
		{
			// A Number is mapped to the PollInterval with the same interval value. An unmatched
			// number falls back to PollInterval.DEFAULT_INTERVAL, Integer.MIN_VALUE gives null,
			// and any value that is not a Number is returned unchanged.
			if (pollValue instanceof Number) {
				PollInterval/*@Nullable*/ value = null;
				final int poll = ((Number)pollValue).intValue();
				// Integer.MIN_VALUE means the poll interval is unavailable.
				if (poll != Integer.MIN_VALUE) {
					for (int i = 0; value == null && i < PollInterval.ALL_POLL_INTERVALS.length; i++) {
						final Object item = PollInterval.ALL_POLL_INTERVALS[i];
						if (item instanceof PollInterval) {
							final PollInterval interval = (PollInterval)item;
							if (poll == interval.getInterval()) {
								value = interval;
							}
						}
					}
					if (value == null) {
						value = PollInterval.DEFAULT_INTERVAL;
					}
					pollValue = value;
				}
				else {
					pollValue = null;
				}
			}
			return pollValue;
		}
	}


	@SuppressWarnings("SerializableInnerClassHasNoSerialVersionUID")
	public static class PollIntervalEditor extends DefaultCellEditor
	{
		/**
		 * Shows the interval combo for a cell and hands back the raw interval value, not the
		 * PollInterval, so setValueAt and commitChanges receive the same kind of value the model
		 * holds.
		 */
		public PollIntervalEditor(final JComboBox comboBox)
		{
			super(/*@NotNull*/comboBox);
		}

		@Override
		public Object getCellEditorValue()
		{
			Object value = super.getCellEditorValue();
			if (value instanceof PollInterval) {
				value = ((PollInterval)value).getInterval();
			}
			return value;
		}

		@Override
		public Component getTreeCellEditorComponent(final JTree tree, final Object value, final boolean isSelected, final boolean expanded, final boolean leaf, final int row)
		{
			// The raw cell value is converted to a PollInterval first so that the combo selects
			// the matching item.
			delegate.setValue(PollIntervalRenderer.getPollInterval(value));
			return editorComponent;
		}

		@Override
		public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column)
		{
			delegate.setValue(PollIntervalRenderer.getPollInterval(value));
			return editorComponent;
		}
	}

	/*@NotNull*/
	public static class StatusComparator implements Comparator<Number>
	{
		/**
		 * Nulls sort after non-null values. Two Integers compare by difference. Other numbers,
		 * such as the Short status values, are ordered by |v + 0.75| times 100: status 1 gives
		 * 1.75, acknowledged 2 (stored -3) gives 2.25 and status 2 gives 2.75. That ordering puts
		 * each acknowledged status just before its unacknowledged one.
		 */
		@Override
		public int compare(final Number obj1, final Number obj2)
		{
			if (obj1 != null) {
				if (obj2 != null) {
					if (obj1 instanceof Integer && obj2 instanceof Integer) {
						return obj1.intValue() - obj2.intValue();
					}
					else {
						final float val1 = obj1.floatValue();
						final float val2 = obj2.floatValue();
						return (int)(100f * (Math.abs(val1+0.75f) - Math.abs(val2+0.75f)));
					}
				}
				return -1;
			}
			else if (obj2 != null) {
				return 1;
			}
			else {
				return 0;
			}
		}
	}

	/*@NotNull*/
	public static class IPAddressComparator implements Comparator<String>
	{
		/*@NotNull*/
		public static final IPAddressComparator INSTANCE = new IPAddressComparator();

		@SuppressWarnings("DuplicateStringLiteralInspection")
		@Override
		public int compare(final String/*@Nullable*/ s1, final String/*@Nullable*/ s2)
		{
			// Nulls sort after non-null strings, and strings that fail CUtils.isValidAddress sort
			// before valid addresses. Invalid pairs compare as plain strings.
			int cmp = 0;
			if (s1 != null) {
				if (s2 != null) {
					if (CUtils.isValidAddress(s1)) {
						if (CUtils.isValidAddress(s2)) {
							InetAddress addr1/*@Nullable*/, addr2/*@Nullable*/;
							try {
								addr1 = InetAddress.getByName(s1);
							}
							catch (UnknownHostException e) {
								addr1 = null;
							}
							try {
								addr2 = InetAddress.getByName(s2);
							}
							catch (UnknownHostException e) {
								addr2 = null;
							}
							if (addr1 != null) {
								if (addr2 != null) {
									final BigInteger bint1 = new BigInteger(1, addr1.getAddress());
									final BigInteger bint2 = new BigInteger(1, addr2.getAddress());			//NOTE: the BigIntegers will be positive since we use 1 (or zero but that isn't valid)
									cmp = bint1.compareTo(bint2);
								}
								else {
									cmp = 1;
								}
							}
							else if (addr2 != null) {
								cmp = -1;
							}
							else {
								// If neither string resolves to an address, they fall back to a
								// plain string compare; if only one resolves, that one sorts last.
								cmp = StringComparator.INSTANCE.compare(s1, s2);
							}
						}
						else {
							cmp = 1;
						}
					}
					else if (CUtils.isValidAddress(s2)) {
						cmp = -1;
					}
					else {
						cmp = StringComparator.INSTANCE.compare(s1, s2);
					}
				}
				else {
					cmp = -1;
				}
			}
			else if (s2 != null) {
				cmp = 1;
			}
			return cmp;
		}
	}

	/**
	 * Receives the reply to a setAttribute request and shows any error in a dialog owned by the
	 * table's window. The titles and messages are supplied by commitChanges.
	 */
	protected static class DeviceSetAttributeListener implements KaliEventResponder
	{
			private final Component comp;
			private final String errorTitle;
			private final String errorStatus;
			private final String unimplementedMsg;

			DeviceSetAttributeListener(final Component _comp, final String _errorTitle, final String _errorStatus, final String _unimplementedMsg)
			{
				super();
				comp = _comp;
				errorTitle = _errorTitle;
				errorStatus = _errorStatus;
				unimplementedMsg = _unimplementedMsg;
			}

			@SuppressWarnings("FeatureEnvy")
			@Override
			public void handleKaliResponse(final KaliResponse evt)
			{
				// An OK reply does nothing. UNDEFINED shows the fixed unimplemented message. The
				// listed codes, including 408, show the reply's value cast to String.
				// UNIMPLEMENTED is ignored, and any other code goes to KaliDebug.handleError.
				final int responseCode = evt.getResponseCode();
				final boolean okResponse = (responseCode == KaliResponse.OK);
				if (! okResponse) {
					switch (responseCode) {
						case KaliResponse.UNDEFINED:
							OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(comp), errorStatus, unimplementedMsg, errorTitle, JOptionPane.ERROR_MESSAGE);
							break;
						case KaliResponse.UNAUTHORIZED:
						case KaliResponse.NOT_FOUND:
						case KaliResponse.UNKNOWN_USER:
						case KaliResponse.BAD_PARAMETER:
						case 408:
						case KaliResponse.SERVER_ERROR:
							OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(comp), errorStatus, (String)evt.getValue(), errorTitle, JOptionPane.ERROR_MESSAGE);
							break;
						case KaliResponse.UNIMPLEMENTED:
							break;
						default:
							KaliDebug.handleError(evt);
							break;
					}
				}
			}
	}
}
