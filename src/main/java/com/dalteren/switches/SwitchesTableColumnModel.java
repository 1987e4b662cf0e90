/*
 * Configures the columns of a Swing table of switch port data: each raw header key such as "mac"
 * or "first" is mapped to a localized header, a comparator for sorting, a cell renderer and, for
 * some columns, a preferred width. Columns pass through addColumn, which localizes and equips them
 * before they join the model, and through removeColumn, which first records their width and
 * visibility so a later addColumn can restore them. Column order and RowSorter keys are saved and
 * restored by explicit store/restore calls, which must be paired. Nested classes supply the date,
 * hostname and flag-icon renderers, the MAC, hostname and time comparators, and a timer-driven
 * repainter that refreshes the DNS column as names resolve.
 */
package com.dalteren.switches;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.HidableTableColumnModel;
import com.dalteren.gui.swing.MultiIcon;
import com.dalteren.util.StringComparator;

import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SwitchesTableColumnModel extends HidableTableColumnModel {

	/////////////////////////////////
	// STATIC DECLARATIONS
	/////////////////////////////////

	/**
	 * No DNS Names
	 */
	public static final String IP_COLUMN = "ip";
	public static final String HOST_COLUMN = "hostname";
	public static final String VLAN_COLUMN = "vlan";
	public static final String MAC_COLUMN = "mac";
	public static final String PORT_COLUMN = "port";
	/**
	 * The port name as reported by SNMP.
	 */
	public static final String ALIAS_COLUMN = "alias";
	public static final String SWITCH_COLUMN = "switch";
	/** The manufacturer of the device's network adaptor. */
	public static final String VENDOR_COLUMN = "vendor";

	/**
	 * The names of localizable headers used throughout the frontend. These headers should
	 * not be used to store table columns.
	 */
	protected static final Map<Object, String> L10N_HEADERS = new HashMap<Object, String>(16);
	/**
	 * Keyed first by raw header key and, once updateColumn has run for a column, also by its
	 * localized header, so either form of header finds the comparator.
	 */
	protected final Map<Object, Comparator<?>> comparators = new HashMap<Object, Comparator<?>>(16);
	/**
	 * Keyed the same way as comparators; a key with no entry yields a null renderer, which leaves
	 * the column on the table's default renderer.
	 */
	protected final Map<Object, TableCellRenderer> renderers = new HashMap<Object, TableCellRenderer>(16);
	/**
	 * Keyed by the localized header value, because addColumn looks widths up only after
	 * updateColumn has replaced the raw key with the localized text.
	 */
	protected final Map<Object, Integer> columnWidths = new HashMap<Object, Integer>(16);
	/**
	 * Stored view position per column, keyed by identifier plus model index; written by
	 * storeColumnOrder and read back by restoreColumnOrder.
	 */
	protected final Map<ColumnKey, Integer> columnOrder = new HashMap<ColumnKey, Integer>(16);
	/**
	 * Saved visibility per column; a column with no entry is treated as visible by
	 * getColumnVisibility.
	 */
	protected final Map<ColumnKey, Boolean> columnVisible = new HashMap<ColumnKey, Boolean>(16);

	/////////////////////////////////
	// MEMBER DECLARATIONS
	/////////////////////////////////

	protected final GenericTableList table;
	/**
	 * One repainter per model, shared with the HostnameRenderer so DNS cache updates trigger a
	 * repaint of this table's DNS column.
	 */
	protected final PropertyChangeListener dnsColumnRepainter;

	/**
	 * Indexed by model column index and pushed to the table whenever a column is updated; it grows
	 * to the table model's column count and never shrinks.
	 */
	protected Comparator<?>[] columnComparators;

	/**
	 * Snapshot taken by storeSortKeys; stays null until the first store with a sorter present.
	 */
	protected List<? extends RowSorter.SortKey> sortKeys;

	/////////////////////////////////
	// CONSTRUCTORS
	/////////////////////////////////

	SwitchesTableColumnModel(GenericTableList t, Map<Object, TableCellRenderer> customRenderers, Map<Object, Comparator<?>> customComparators) {
		table = t;

		// Captured once so the header map, the repainter and the hostname column all use the same
		// localized text; the repainter finds the column by comparing against it.
		final String hostColumnName = GUIResources.getText("column", "DNS Name");
		dnsColumnRepainter = new DNSColumnRepainter(table, hostColumnName);

		// Initialize the static header table
		if (L10N_HEADERS.isEmpty()) {
			// The map is static and filled only by the first instance, so later instances reuse
			// the texts looked up at that time, including the first instance's DNS column name.
			L10N_HEADERS.put("flags", "");
			L10N_HEADERS.put("status_identifier", GUIResources.getText("column", "Flags"));
			L10N_HEADERS.put("switch", GUIResources.getText("column", "Switch"));
			L10N_HEADERS.put("port", GUIResources.getText("column", "Port"));
			L10N_HEADERS.put("mac", GUIResources.getText("column", "MAC"));
			L10N_HEADERS.put("ip", GUIResources.getText("column", "Address"));
			L10N_HEADERS.put("hostname", hostColumnName);
			L10N_HEADERS.put("vlan", GUIResources.getText("column", "VLAN"));
			L10N_HEADERS.put("vendor", GUIResources.getText("column", "NIC Manufacturer"));
			L10N_HEADERS.put("alias", GUIResources.getText("column", "ifAlias"));
			L10N_HEADERS.put("first", GUIResources.getText("column", "First Seen"));
			L10N_HEADERS.put("last", GUIResources.getText("column", "Last Seen"));
			L10N_HEADERS.put("absentee", GUIResources.getText("column", "Absentee Rate"));
			L10N_HEADERS.put("duplex", GUIResources.getText("column", "Duplex"));
			L10N_HEADERS.put("speed", GUIResources.getText("column", "Speed"));
			L10N_HEADERS.put("present", GUIResources.getText("column", "Present"));
		}

		// Defaults keyed by raw header key; updateColumn later copies each entry under the
		// localized header too.
		comparators.put("flags", StringComparator.INSTANCE);
		comparators.put("switch", StringComparator.INSTANCE);
		comparators.put("port", StringComparator.INSTANCE);
		comparators.put("mac", MACComparator.INSTANCE);
		comparators.put("ip", StringComparator.INSTANCE);
		comparators.put("hostname", HostnameComparator.INSTANCE);
		comparators.put("vlan", StringComparator.INSTANCE);
		// Shared by the two date columns and the speed column, all of which hold numeric strings.
		final Comparator<String> longComparator = new TimeComparator();
		comparators.put("first", longComparator);
		comparators.put("last", longComparator);
		comparators.put("absentee", StringComparator.INSTANCE);
		comparators.put("duplex", StringComparator.INSTANCE);
		comparators.put("speed", longComparator);
		comparators.put("present", StringComparator.INSTANCE);
		comparators.put("alias", StringComparator.INSTANCE);
		//If custom comparators includes flag, vendor, mac, ip, hostname or lastSeen comparators, override the default comparators
		comparators.putAll(customComparators);

		// The flags renderer is a single shared instance, so a tooltip set on it applies to every
		// flags column.
		renderers.put("flags", FlagsRenderer.INSTANCE);
		final TableCellRenderer dateRenderer = DateRenderer.INSTANCE;
		renderers.put("first", dateRenderer);
		renderers.put("last", dateRenderer);
		// The HostnameRenderer will install the DNS cache refresher.
		renderers.put("hostname", new HostnameRenderer(dnsColumnRepainter));
		//If custom renderers includes flag, vendor, mac, ip, hostname or lastSeen renderers, override the default renderers	
		renderers.putAll(customRenderers);

		// Some columns have preferred widths (statically notated for easy asdjustment).
		columnWidths.put(L10N_HEADERS.get("flags"), FlagsRenderer.getPreferredWidth());
		// Port and Vlan are handled together. Both should be kept in sync.
		TableCellRenderer prototypeRenderer = renderers.get("port");
		// With no renderer registered for "port", a plain list renderer is created only to measure
		// text with its font.
		if (prototypeRenderer == null) {
			prototypeRenderer = new DefaultTableListRenderer();
		}
		// Widths can only be measured through a DefaultTableCellRenderer; any other renderer type
		// leaves the column without a preferred width.
		if (prototypeRenderer instanceof DefaultTableCellRenderer) {
			DefaultTableCellRenderer defaultRenderer = ((DefaultTableCellRenderer)prototypeRenderer);
			FontMetrics metrics = defaultRenderer.getFontMetrics(defaultRenderer.getFont());
			// Sized to the pixel width of five digits in the renderer's font.
			columnWidths.put(L10N_HEADERS.get("port"), metrics.stringWidth("88888"));
		}
		// The same measuring steps repeated for the VLAN column, sized to the word "default".
		prototypeRenderer = renderers.get("vlan");
		if (prototypeRenderer == null) {
			prototypeRenderer = new DefaultTableListRenderer();
		}
		if (prototypeRenderer instanceof DefaultTableCellRenderer) {
			DefaultTableCellRenderer defaultRenderer = ((DefaultTableCellRenderer)prototypeRenderer);
			FontMetrics metrics = defaultRenderer.getFontMetrics(defaultRenderer.getFont());
			columnWidths.put(L10N_HEADERS.get("vlan"), metrics.stringWidth("default"));
		}

		// Set the default hidden columns
		columnVisible.put(new ColumnKey("present", 11), false);
		// These keys match columns whose identifier is the raw key and whose model index is the
		// given one, because updateColumn sets the identifier to the raw header before localizing;
		// a column with another model index will not start hidden.
		columnVisible.put(new ColumnKey("alias", 8), false);

		// This configures the column index system
		setColumnMargin(0);
		// Applies headers, comparators and renderers to whatever columns the model already holds;
		// the maps above must be filled before this call.
		updateColumns();
	}

	/////////////////////////////////
	// INTERFACES
	/////////////////////////////////

	public void removeColumn(TableColumn aColumn) {
		// Width and visibility are saved before removal so that adding the same column back
		// restores them.
		storeColumnWidth(aColumn);
		storeColumnVisibility(aColumn);
		super.removeColumn(aColumn);
	}

	public void addColumn(TableColumn aColumn) {
		// Must run before the width lookup below, since that lookup is keyed by the localized
		// header that updateColumn installs.
		updateColumn(aColumn);
		super.addColumn(aColumn);
		// Now restore the column width if possible
		int width = getColumnWidth(aColumn);
		// A width of -1 means none was stored or preset, and the column keeps its own width.
		if (width >= 0) {
			aColumn.setWidth(width);
			aColumn.setPreferredWidth(width);
		}
		// Columns with no stored visibility default to visible; "present" and "alias" start hidden
		// through the entries made in the constructor.
		setVisible(aColumn, getColumnVisibility(aColumn));
	}

	/////////////////////////////////
	// PUBLIC ACCESSORS
	/////////////////////////////////

	/**
	 * Store the RowSorter's sort keys (if any).
	 */
	public void storeSortKeys() {
		// Without a sorter the previous snapshot is kept unchanged.
		RowSorter<?> sorter = table.getRowSorter();
		if (sorter != null) {
			sortKeys = sorter.getSortKeys();
		}
	}

	/**
	 * Restore the RowSorter's sort keys (if any).
	 */
	public void restoreSortKeys() {
		// An empty or absent snapshot leaves the sorter's current keys in place.
		if (sortKeys != null && !sortKeys.isEmpty()) {
			RowSorter<?> sorter = table.getRowSorter();
			if (sorter != null) {
				try {
					sorter.setSortKeys(sortKeys);
				} catch (IllegalArgumentException iae) {
					// The stored sort keys don't fit the current columns; they are left unrestored.
				}
			}
		}
	}

	public void storeColumnOrder() {
		// Any column drag in progress is ended before positions are recorded.
		JTableHeader header = table.getTableHeader();
		if (header != null) {
			header.setDraggedColumn(null);
		}
		// Records the position of every column, hidden ones included, under its identifier and
		// model index.
		Iterator<TableColumn> columns = getAllColumns();
		while (columns.hasNext()) {
			final TableColumn c = columns.next();
			if (c != null) {
				storeColumnOrder(c);
			}
		}
	}

	/**
	 * Moves the visible columns back into the order stored by storeColumnOrder().
	 */
	public void restoreColumnOrder() {
		// Rebuilds the saved order as an array indexed by stored position holding model indexes,
		// then moves each visible column to that position minus the hidden slots before it.
		// Example: three columns with model 0 stored at 2, model 2 at 0 and model 1 hidden at 1
		// give [2, -1, 0]; model 2 moves to view 0 and model 0 to view 2 - 1 = 1.
		final Iterator<TableColumn> columns = getAllColumns();

		// Slots left at -1 stand for hidden columns.

		final int numColumns = getTotalColumnCount();
		// Initialize the array with -1 values.
		int[] sortedColumns = new int[numColumns];
		// Slots never written stay -1 and are counted as hidden in the second loop.
		Arrays.fill(sortedColumns, -1);

		// Only visible columns fill slots, so a hidden column's stored position remains -1.
		while (columns.hasNext()) {
			final TableColumn column = columns.next();
			if (column != null && isVisible(column)) {
				// Move the columns to where they originally came from.
				// The current index becomes the previous index's replacement.
				final int index = column.getModelIndex();
				// Stored positions outside 0..numColumns-1, or -1 for a column never stored, are
				// skipped.
				final int modelIndex = getColumnOrder(column);
				if (modelIndex >= 0 && modelIndex < numColumns) {
					sortedColumns[modelIndex] = index;
				}
			}
		}

		// Now, restore those columns.
		int hiddenColumnCount = 0;
		// Walks positions in ascending order so every earlier view index is already settled before
		// the next column moves.
		for (int i = 0; i < numColumns; ++i) {
			int modelIndex = sortedColumns[i];
			if (modelIndex < 0) {
				++hiddenColumnCount;
				continue;
			}

			if (modelIndex < numColumns) {
				int index = convertRealIndexToView(modelIndex);
				// A column already at its target view index is left where it is.
				if (index != i - hiddenColumnCount) {
					TableColumn column = getHiddenColumn(modelIndex);
					if (column != null) {
						if (isVisible(column)) {
							try {
								moveColumn(index, i - hiddenColumnCount);
							} catch (IllegalArgumentException iae) {
								// Logs the indexes, the computed array and both state maps before
								// rethrowing, so a failed move can be traced.
								CDebug.warn("SwitchesTableColumnModel", index + " -> (" + i + " - " + hiddenColumnCount + " = " + (i - hiddenColumnCount) + ") " + this.getColumnCount());
								CDebug.warn("SwitchesTableColumnModel", column.getIdentifier() + "\t" + modelIndex + "\t" + getColumnVisibility(column));
								CDebug.warn("SwitchesTableColumnModel", "sortedColumns: " + Arrays.toString(sortedColumns));
								CDebug.warn("SwitchesTableColumnModel", "columnOrder: " + columnOrder);
								CDebug.warn("SwitchesTableColumnModel", "columnVisible: " + columnVisible);
								throw iae;
							}
						} else {
							// A column reported hidden here takes up a slot without a view
							// position, so later targets shift down by one.
							++hiddenColumnCount;
						}
						// Once any hidden slot precedes it, the column is also moved by object to
						// the unadjusted slot i.
						if (hiddenColumnCount > 0) {
							this.moveColumn(column, i);
						}
					}
				}
			}
		}
	}

	/////////////////////////////////
	// HELPER FUNCTIONS
	/////////////////////////////////

	private void updateColumns() {
		// Runs updateColumn on each column the model currently reports.
		for (Enumeration<TableColumn> columns = getColumns(); columns.hasMoreElements();) {
			updateColumn(columns.nextElement());
		}
	}

	private void updateColumn(TableColumn aColumn) {
		if (aColumn != null) {
			// The comparator array is sized by the table model, not this column model, because it
			// is indexed by model index.
			final int realColumnCount = table.getModel().getColumnCount();
			if (columnComparators == null || columnComparators.length < realColumnCount) {
				Comparator<?>[] oldComparators = columnComparators;
				columnComparators = new Comparator<?>[realColumnCount];
				if (oldComparators != null) {
					System.arraycopy(oldComparators, 0, columnComparators, 0, oldComparators.length);
				}
			}

			// The comparator is looked up before the header is replaced, so the raw key is used on
			// first setup.
			Object headerValue = aColumn.getHeaderValue();
			Comparator<?> compare = comparators.get(headerValue);
			// The flags column gets the localized status identifier instead of "flags".
			if ("flags".equals(headerValue)) {
				// The flags column gets the localized "Flags" text as its identifier, while its
				// header maps to an empty string.
				aColumn.setIdentifier(L10N_HEADERS.get("status_identifier"));
				final int prefWidth = FlagsRenderer.getPreferredWidth();
				if (prefWidth > 0) {
					aColumn.setMaxWidth(prefWidth);
				}
			} else {
				// Every other column's identifier becomes its current header value, which is the
				// raw key on first setup.
				aColumn.setIdentifier(aColumn.getHeaderValue());
			}
			Object localizedHeaderValue = L10N_HEADERS.get(headerValue);
			if (localizedHeaderValue != null) {
				aColumn.setHeaderValue(localizedHeaderValue);
				// Re-registered under the localized header, so a column whose header is already
				// localized still finds its comparator and renderer.
				comparators.put(localizedHeaderValue, compare);
				renderers.put(localizedHeaderValue, renderers.get(headerValue));
			}
			// Assumes the model index is below the table model's column count, which the resizing
			// above guarantees for the current model.
			columnComparators[aColumn.getModelIndex()] = compare;
			aColumn.setCellRenderer(renderers.get(headerValue));

			// Update the comparators on the table as well
			table.setColumnComparators(columnComparators);
		}
	}

	/////////////////////////////////
	// COLUMN WIDTH HANDLING
	/////////////////////////////////

	private void storeColumnWidth(TableColumn aColumn) {
		// Keyed by the current header value, which is the localized text once updateColumn has
		// run.
		columnWidths.put(aColumn.getHeaderValue(), Integer.valueOf(aColumn.getWidth()));
	}

	private int getColumnWidth(TableColumn aColumn) {

		int width = -1;
		// Returns -1 when no width is stored, which addColumn treats as "leave alone".
		Integer w = columnWidths.get(aColumn.getHeaderValue());
		if (w != null) {
			width = w.intValue();
		}

		return width;
	}

	/////////////////////////////////
	// COLUMN ORDER HANDLING
	/////////////////////////////////

	private void storeColumnOrder(TableColumn aColumn) {
		// Overwrites any earlier position stored for the same identifier and model index.
		columnOrder.put(new ColumnKey(aColumn), Integer.valueOf((int) indexOf(aColumn)));
	}

	private int getColumnOrder(TableColumn aColumn) {

		int order = -1;
		// A fresh ColumnKey matches the stored one through ColumnKey's value equality.
		Integer w = columnOrder.get(new ColumnKey(aColumn));
		if (w != null) {
			order = w.intValue();
		}

		return order;
	}

	/////////////////////////////////
	// VISIBILITY HANDLING
	/////////////////////////////////

	private void storeColumnVisibility(TableColumn aColumn) {
		// Captures visibility at the moment of removal, before the column leaves the model.
		columnVisible.put(new ColumnKey(aColumn), Boolean.valueOf(isVisible(aColumn)));
	}

	private boolean getColumnVisibility(TableColumn aColumn) {

		// Visible is the default for columns never stored and not preset as hidden.
		boolean visible = true;
		Boolean b = columnVisible.get(new ColumnKey(aColumn));
		if (b != null) {
			visible = b.booleanValue();
		}

		return visible;
	}

	/////////////////////////////////
	// INNER CLASSES
	/////////////////////////////////

	public static class DateRenderer extends DefaultTableListRenderer {

		/**
		 * Short date and short time in the default locale.
		 */
		public static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

		private static final DateRenderer INSTANCE = new DateRenderer();

		/**
		 * Expects the number of seconds since the epoch as a string. Example: "60" parses to 60,
		 * becomes 60000 ms and is shown as the formatted date and time; null becomes "0" and shows
		 * blank.
		 */
		protected void setValue(Object aValue) {
			String stringValue = null;
			long time = 0;
			if (aValue == null) {
				stringValue = "0";
			} else {
				stringValue = aValue.toString();
			}
			try {
				// The value holds seconds; Date needs milliseconds.
				time = Long.parseLong(stringValue);
				time *= 1000;
			} catch (NumberFormatException nfe) {
				time = 0;
			}
			// Zero, negative and unparsable values all render as an empty cell.
			if (time > 0) {
				aValue = DATE_FORMAT.format(new Date(time));
			} else {
				aValue = "";
			}

			super.setValue(aValue);
		}

	}

	/**
	 * Identifies a column by identifier and model index together, so two columns sharing a header
	 * but not a model index are kept apart in the order and visibility maps.
	 */
	protected static class ColumnKey {

		private final int index;
		private final Object identifier;

		ColumnKey(TableColumn c) {
			this(c.getIdentifier(), c.getModelIndex());
		}

		ColumnKey(Object colID, int colIndex) {
			identifier = colID;
			index = colIndex;
		}

		public boolean equals(Object o) {
			boolean equal = (o == this);
			if (!equal && o instanceof ColumnKey) {
				ColumnKey key = (ColumnKey)o;
				// The identifier must not be null, since both equals and hashCode call it.
				equal = key.index == this.index && key.identifier.equals(this.identifier);
			}
			return equal;
		}

		public int hashCode() {
			// The model index is shifted into the upper 16 bits and mixed with the identifier's
			// hash.
			return (index << 16) ^ identifier.hashCode();
		}

		public String toString() {
			// Used when the order and visibility maps are written to the debug log.
			return "" + identifier + ":" + index;
		}
	}

	/**
	 * Orders MAC strings octet by octet as hexadecimal numbers, using ':' or '-' as separators.
	 */
	private static class MACComparator implements Comparator<String> {

		private static final MACComparator INSTANCE = new MACComparator();

		public int compare(String s1, String s2) {
			int cmp = 0;
			// Both separators are accepted, so "00-1b" and "00:1b" split into the same parts.
			String[] mac1 = s1.split("[-:]");
			String[] mac2 = s2.split("[-:]");
			int len = Math.min(mac1.length, mac2.length);
			for (int i = 0; cmp == 0 && i < len; ++i) {
				String hex1 = mac1[i];
				String hex2 = mac2[i];
				int octet1;
				int octet2;
				try {
					octet1 = Integer.parseInt(hex1, 16);
				} catch (NumberFormatException nfe) {
					octet1 = -1;
				}
				// Any part that is not hex, such as an empty part, switches to a plain string
				// compare of the whole values.
				if (octet1 < 0) {
					cmp = StringComparator.INSTANCE.compare(s1, s2);
					break;
				}
				try {
					octet2 = Integer.parseInt(hex2, 16);
				} catch (NumberFormatException nfe) {
					octet2 = -1;
				}
				if (octet2 < 0) {
					cmp = StringComparator.INSTANCE.compare(s1, s2);
					break;
				}

				// Octets fit in small ints, so the difference cannot overflow. Example: "00:1b" vs
				// "00:0c" gives 27 - 12 = 15, so the first sorts after.
				cmp = octet1 - octet2;
			}

			// When one or the other array is shorter then the other, shorter comes first.
			if (cmp == 0) {
				// Equal octets fall back to length. Example: "0a:1" vs "0a:01" compare equal by
				// octet, then 4 - 5 = -1 puts the shorter first.
				cmp = s1.length() - s2.length();
			}

			return cmp;
		}

	}

	/**
	 * Sorts by the names the DNS cache returns for each value rather than by the raw values.
	 */
	private static class HostnameComparator implements Comparator<String> {

		private static final HostnameComparator INSTANCE = new HostnameComparator();

		public int compare(String s1, String s2) {

			String hostname1 = s1;
			String hostname2 = s2;
			if (s1 != null) {
				// Passes null where HostnameRenderer passes its repainter, so sorting does not
				// hand the cache a listener.
				hostname1 = DNSLookupCache.getName(s1, null);
			}

			if (s2 != null) {
				hostname2 = DNSLookupCache.getName(s2, null);
			}

			return StringComparator.INSTANCE.compare(hostname1, hostname2);
		}

	}

	/**
	 * Parses both strings as longs and returns only -1, 0 or 1 by the sign of their difference;
	 * used for the date and speed columns.
	 */
	private static class TimeComparator implements Comparator<String> {

		public int compare(String s1, String s2) {
			long time1, time2;
			try {
				time1 = Long.parseLong(s1);
			} catch (NumberFormatException nfe) {
				// Treat unparsable values as -1
				time1 = -1l;
			}
			try {
				time2 = Long.parseLong(s2);
			} catch (NumberFormatException nfe) {
				// Treat unparsable values as -1
				time2 = -1l;
			}

			// Handle the cases specially just to be sure about the
			// the return values. No particular reason that -1, 0, 1
			// should be considered magic numbers.
			final long delta = (time1 - time2);
			final int retVal;
			// Example: "5" vs "abc" gives 5 - (-1) = 6, so 1 and unparsable values sort first.
			if (delta < 0) {
				retVal = -1;
			} else if (delta > 0) {
				retVal = 1;
			} else {
				retVal = 0;
			}
			return retVal;
		}
	}

	/**
	 * This class resolves the passed in keys and renders the resulting
	 * host names.
	 *
	 */
	private static class HostnameRenderer extends DefaultTableListRenderer {

		/**
		 * Handed to the DNS cache on each lookup so a later resolution can trigger a repaint of
		 * the DNS column.
		 */
		private final PropertyChangeListener repainter;

		HostnameRenderer(PropertyChangeListener l) {
			repainter = l;
		}

		protected void setValue(Object aValue) {

			// Null values stay null and are rendered blank.
			String stringValue = aValue == null ? null : aValue.toString();
			String tooltip = null;
			if (stringValue != null) {
				tooltip = stringValue;
				// The cell shows whatever name the cache returns for the value at this moment.
				stringValue = DNSLookupCache.getName(stringValue, repainter);
				if (tooltip.equalsIgnoreCase(stringValue)) {
					tooltip = null;
				}
			}

			super.setValue(stringValue);
		}
	}

	/**
	 * Renders a string of single-character flags as a row of icons with an HTML tooltip; also
	 * offers helpers that split a flag string into server and user flags.
	 */
	static class FlagsRenderer extends DefaultTableListRenderer {

		/**
		 * Width of the widest of the icons measured in the static block; used to size the flags
		 * column.
		 */
		public static final int ICON_WIDTH;
		private static final String SERVER_FLAGS = "?[]()dsx!mhMCu*";
		private static final String USER_FLAGS = "WSVR";
		/**
		 * Every character that can appear in either flag set.
		 */
		private static final String ALL_FLAGS = (SERVER_FLAGS + USER_FLAGS);
		private static final String NOT_SERVER_FLAGS_REGEX;
		private static final String NOT_USER_FLAGS_REGEX;

		private static final Icon FUZZY_DOWN_ICON;
		private static final Icon ONE_WAY_LEFT_ICON;
		private static final Icon ONE_WAY_RIGHT_ICON;
		private static final Icon FUZZY_LEFT_ICON;
		private static final Icon FUZZY_RIGHT_ICON;
		private static final Icon DUPLICATE_ICON;
		private static final Icon BI_CONN_ICON;
		private static final Icon DOWN_ICON;
		private static final Icon FUZZY_BI_ICON;
		private static final Icon CONNECTED_ICON;
		private static final Icon MULTIHOMED_ICON;
		private static final Icon HISTORICAL_ICON;
		private static final Icon WIRELESS_ICON;
		private static final Icon ROOT_ICON;
		private static final Icon SWITCH_ICON;
		private static final Icon VIRTUAL_MACHINE_ICON;
		private static final Icon IP_CONFLICT_ICON;

		private static final FlagsRenderer INSTANCE;

		static {
			String flags = SERVER_FLAGS;
			// Escapes brackets and parentheses so they stay literal inside the negated character
			// class.
			flags = flags.replaceAll("[\\[\\]\\(\\)]", "\\\\$0");
			NOT_SERVER_FLAGS_REGEX = ("[^" + flags + "]");
			flags = USER_FLAGS;
			flags = flags.replaceAll("[\\[\\]\\(\\)]", "\\\\$0");
			NOT_USER_FLAGS_REGEX = ("[^" + flags + "]");

			FUZZY_DOWN_ICON = CUtils.getImageIcon("/com/dalteren/resource/fuzzy_down.png");
			ONE_WAY_LEFT_ICON = CUtils.getImageIcon("/com/dalteren/resource/one_way_left.png");
			ONE_WAY_RIGHT_ICON = CUtils.getImageIcon("/com/dalteren/resource/one_way_right.png");
			FUZZY_LEFT_ICON = CUtils.getImageIcon("/com/dalteren/resource/fuzzy_left.png");
			FUZZY_RIGHT_ICON = CUtils.getImageIcon("/com/dalteren/resource/fuzzy_right.png");
			DUPLICATE_ICON = CUtils.getImageIcon("/com/dalteren/resource/duplicate.png");
			BI_CONN_ICON = CUtils.getImageIcon("/com/dalteren/resource/bi_connection.png");
			DOWN_ICON = CUtils.getImageIcon("/com/dalteren/resource/down.png");
			FUZZY_BI_ICON = CUtils.getImageIcon("/com/dalteren/resource/fuzzy_bi.png");
			CONNECTED_ICON = CUtils.getImageIcon("/com/dalteren/resource/connected.png");
			MULTIHOMED_ICON = CUtils.getImageIcon("/com/dalteren/resource/house.png");
			HISTORICAL_ICON = CUtils.getImageIcon("/com/dalteren/resource/ghost.png");
			WIRELESS_ICON = CUtils.getImageIcon("/com/dalteren/resource/wireless.png");
			ROOT_ICON = CUtils.getImageIcon("/com/dalteren/resource/root.png");
			SWITCH_ICON = CUtils.getImageIcon("/com/dalteren/resource/loop.png");
			VIRTUAL_MACHINE_ICON = CUtils.getImageIcon("/com/dalteren/resource/vm.png");
			IP_CONFLICT_ICON = CUtils.getImageIcon("/com/dalteren/resource/ip-conflict.png");

			// Takes the maximum of the measured icon widths.
			int maxWidth = FUZZY_DOWN_ICON.getIconWidth();
			maxWidth = Math.max(maxWidth, ONE_WAY_LEFT_ICON.getIconWidth());
			maxWidth = Math.max(maxWidth, ONE_WAY_RIGHT_ICON.getIconWidth());
			maxWidth = Math.max(maxWidth, FUZZY_LEFT_ICON.getIconWidth());
			maxWidth = Math.max(maxWidth, FUZZY_RIGHT_ICON.getIconWidth());
			maxWidth = Math.max(maxWidth, DUPLICATE_ICON.getIconWidth());
			maxWidth = Math.max(maxWidth, BI_CONN_ICON.getIconWidth());
			maxWidth = Math.max(maxWidth, DOWN_ICON.getIconWidth());
			maxWidth = Math.max(maxWidth, FUZZY_BI_ICON.getIconWidth());
			maxWidth = Math.max(maxWidth, CONNECTED_ICON.getIconWidth());
			maxWidth = Math.max(maxWidth, MULTIHOMED_ICON.getIconWidth());
			maxWidth = Math.max(maxWidth, HISTORICAL_ICON.getIconWidth());
			maxWidth = Math.max(maxWidth, ROOT_ICON.getIconWidth());
			maxWidth = Math.max(maxWidth, SWITCH_ICON.getIconWidth());
			maxWidth = Math.max(maxWidth, VIRTUAL_MACHINE_ICON.getIconWidth());
			maxWidth = Math.max(maxWidth, IP_CONFLICT_ICON.getIconWidth());
			ICON_WIDTH = maxWidth;

			// Created last, after all icons and width are loaded.
			INSTANCE = new FlagsRenderer();
		}

		private String valueToolTip = null;

		public void setValueToolTip(String t) {
			valueToolTip = t;
		}

		/**
		 * Shows only icons: text is cleared so the flag letters are not printed next to them.
		 */
		protected void setValue(Object aValue) {

			// Values are trimmed, so a value of spaces counts as empty.
			String stringValue = aValue == null ? null : aValue.toString().trim();
			final Icon icon;
			final String tooltip;
			if (stringValue == null || stringValue.length() <= 0) {
				icon = null;
				tooltip = null;
			} else {
				// An explicit tooltip overrides the one built from the flags, for every value this
				// instance renders until it is set back to null.
				if (valueToolTip != null) {
					tooltip = valueToolTip;
				} else {
					tooltip = getFlagsTooltip(stringValue);
				}
				icon = getFlagsIcon(stringValue);
				//Prevent from printing any text
				stringValue = null;
			}

			super.setValue(stringValue);
			setToolTipText(tooltip);
			setIcon(icon);
		}

		/**
		 * Returns the suggested column width for the flags column.
		 */
		public static int getPreferredWidth() {
			// Room for five icons plus 16 pixels. Example: 16-pixel icons give 16 * 5 + 16 = 96.
			return ((ICON_WIDTH * 5) + 16);
		}

		/**
		 * Keeps only the server flag characters. Example: "d*WS" becomes "d*".
		 */
		public static String getServerFlags(String flags) {
			String srvrFlags;
			if (flags != null) {
				// Deletes every character outside the server set by replacing it with nothing.
				srvrFlags = flags.replaceAll(NOT_SERVER_FLAGS_REGEX, "");
			} else {
				srvrFlags = "";
			}
			return srvrFlags;
		}

		/**
		 * Keeps only the user flag characters "WSVR". Example: "d*WS" becomes "WS"; null gives "".
		 */
		public static String getUserFlags(String flags) {
			String userFlags;
			if (flags != null) {
				userFlags = flags.replaceAll(NOT_USER_FLAGS_REGEX, "");
			} else {
				userFlags = "";
			}
			return userFlags;
		}

		public static Icon getServerFlagsIcon(String flags) {
			return getFlagsIcon(getServerFlags(flags));
		}

		public static Icon getUserFlagsIcon(String flags) {
			return getFlagsIcon(getUserFlags(flags));
		}

		/**
		 * Builds one MultiIcon holding an icon per recognised character, in string order; blank or
		 * null input returns null.
		 */
		public static Icon getFlagsIcon(String flags) {

			Icon flagsIcon;
			if (flags == null || flags.trim().length() <= 0) {
				flagsIcon = null;
			} else {
				// A non-blank string with no recognised characters returns this list empty rather
				// than null.
				MultiIcon flagsIconList = new MultiIcon();
				for (int i = 0; i < flags.length(); ++i) {
					char ch = flags.charAt(i);
					Icon icon;
					switch (ch) {
						case '?':
							icon = FUZZY_DOWN_ICON;
							break;
						case '[':
							icon = ONE_WAY_LEFT_ICON;
							break;
						case ']':
							icon = ONE_WAY_RIGHT_ICON;
							break;
						case '(':
							icon = FUZZY_LEFT_ICON;
							break;
						case ')':
							icon = FUZZY_RIGHT_ICON;
							break;
						case 'd':
							icon = DUPLICATE_ICON;
							break;
						case 's':
							icon = BI_CONN_ICON;
							break;
						case 'x':
							icon = DOWN_ICON;
							break;
						case '!':
							icon = FUZZY_BI_ICON;
							break;
						case '*':
							icon = CONNECTED_ICON;
							break;
						case 'm':
						// Lower and upper case 'm' share the same icon.
						case 'M':
							icon = MULTIHOMED_ICON;
							break;
						case 'h':
							icon = HISTORICAL_ICON;
							break;
						case 'W':
							icon = WIRELESS_ICON;
							break;
						case 'S':
							icon = SWITCH_ICON;
							break;
						case 'V':
							icon = VIRTUAL_MACHINE_ICON;
							break;
						case 'R':
							icon = ROOT_ICON;
							break;
						case 'C':
							icon = IP_CONFLICT_ICON;
							break;
						default:
							icon = null;
					}
					// Characters with no icon, such as 'u' or letters outside the sets, add
					// nothing.
					if (icon != null) {
						flagsIconList.addIcon(icon);
					}
				}
				// Example: "*d" yields the connected icon followed by the duplicate icon.
				flagsIcon = flagsIconList;
			}
			return flagsIcon;
		}

		/**
		 * Builds one localized line per recognised character and joins them as HTML lines;
		 * repeated or equivalent characters repeat their line.
		 */
		public static String getFlagsTooltip(String flags) {
			String tooltipText;
			if (flags == null || flags.trim().length() <= 0) {
				tooltipText = null;
			} else {
				// Sized at roughly 20 characters per flag as a starting capacity only.
				StringBuilder tooltip = new StringBuilder(flags.length() * 20);
				for (int i = 0; i < flags.length(); ++i) {
					char ch = flags.charAt(i);
					String line = null;
					switch (ch) {
						case '?':
						case '(':
						case ')':
							line = GUIResources.getText("tooltip", "Fuzzy (unable to locate this device precisely)");
							break;
						case '[':
						case ']':
							line = GUIResources.getText("tooltip", "Interior device (another switch or hub must be present)");
							break;
						case 'd':
							line = GUIResources.getText("tooltip", "Duplicate (MAC address appears on multiple ports)");
							break;
						case 's':
							line = GUIResources.getText("tooltip", "Connected to another switch");
							break;
						case 'u':
							line = GUIResources.getText("tooltip", "Unused port");
							break;
						case 'x':
							line = GUIResources.getText("tooltip", "Down port");
							break;
						case '*':
							line = GUIResources.getText("tooltip", "Confirmed (Connection will be exported to map)");
							break;
						case 'm':
						case 'M':
							line = GUIResources.getText("tooltip", "Multi-homed device");
							break;
						case 'W':
							line = GUIResources.getText("tooltip", "Wireless");
							break;
						case 'S':
							line = GUIResources.getText("tooltip", "Port connected to port on same switch");
							break;
						case 'V':
							line = GUIResources.getText("tooltip", "Virtual Machine");
							break;
						case 'R':
							line = GUIResources.getText("tooltip", "Spanning Tree Root");
							break;
						case '!':
							line = GUIResources.getText("tooltip", "No MAC addresses found in bridge's forwarding table.");
							break;
						case 'h':
							line = GUIResources.getText("tooltip", "Ghost (last device seen on this port)");
							break;
						case 'C':
							line = GUIResources.getText("tooltip", "IP Address conflict");
							break;
					}
					// Unrecognised characters add no line.
					if (line != null) {
						tooltip.append(line.trim()).append('\n');
					}
				}
				// Trimming removes the final newline; if nothing was recognised the result is
				// empty and becomes null.
				tooltipText = tooltip.toString().trim();
				if (tooltipText.length() == 0) {
					tooltipText = null;
				} else {
					tooltip.setLength(0);
					// Newlines become <br> so Swing shows one flag description per line in the
					// tooltip.
					tooltip.append("<html><font face=\"sansserif\">").append(tooltipText.replaceAll("\n", "<br>")).append("</font></html>");
					tooltipText = tooltip.toString();
				}
			}
			return tooltipText;
		}

	}

	/**
	 * This class is a Repainter: When the DNS cache "miss" occurs java.beans.PropertyChangeListener.propertyChange(PropertyChangeEvent)
	 * this method gets notified. We repaint the column no sooner then
	 * REPAINT_INTERVAL ms to avoid burning CPU cycles. After notification
	 * has occurred, consequent notifications are ingored unil Timer is not
	 * running.
	 */
	private static class DNSColumnRepainter implements PropertyChangeListener, Runnable, ActionListener {

		/**
		 * Delay in milliseconds between the first cache notification and the repaint.
		 */
		private static final int REPAINT_INTERVAL = 1000;

		/**
		 * Single-shot timer whose firing runs actionPerformed on the event dispatch thread.
		 */
		private final Timer paintTimer;
		private final JTable table;
		private Object columnName;

		// Once this is set to TRUE, the propertyChange method
		// will stop starting the timer until after the repaint
		// for the timer has completed.
		private boolean repainting;

		public DNSColumnRepainter(JTable table, String columnName) {
			this.table = table;
			// This object is the timer's listener, so actionPerformed does the repaint.
			this.paintTimer = new Timer(REPAINT_INTERVAL, this);
			// Coalescing merges queued timer events into one.
			paintTimer.setCoalesce(true);
			// Fires once per start; run restarts it for the next burst of notifications.
			paintTimer.setRepeats(false);
			setColumnName(columnName);
		}

		public void setColumnName(String name) {
			this.columnName = name;
		}

		/**
		 * May be called from outside the event thread; only the first notification after a repaint
		 * schedules another, later ones are dropped until actionPerformed clears the flag.
		 */
		public void propertyChange(PropertyChangeEvent evt) {

			final boolean startTimer;
			// The flag is read and set under the lock so two concurrent notifications cannot both
			// start the timer.
			synchronized (this) {
				if (repainting) {
					startTimer = false;
				} else {
					repainting = true;
					startTimer = true;
				}
			}

			if (startTimer) {
				// Timers are started on the event dispatch thread through run.
				SwingUtilities.invokeLater(this);
			}
		}

		/**
		 * Runs on the event dispatch thread; a timer already counting is not restarted, so its
		 * delay is not extended.
		 */
		public void run() {
			if (!paintTimer.isRunning()) {
				paintTimer.start();
			}
		}

		/**
		 * Repaint the DNS Names column whenever the cache is updated.
		 */
		public void actionPerformed(ActionEvent e) {

			Rectangle columnBounds = null;

			// Find the DNS NAME column
			TableColumn col = null;
			final TableColumnModel columnModel = table.getColumnModel();
			// The column is found by header text, so it must hold the same localized name passed
			// to the constructor; the loop stops at the first match.
			for (Enumeration<TableColumn> columns = columnModel.getColumns(); col == null && columns.hasMoreElements();) {
				final TableColumn tc = columns.nextElement();
				if (tc != null && columnName.equals(tc.getHeaderValue())) {
					col = tc;
				}
			}

			// Repaint the column.
			if (col != null) {
				// Convert the model index to view index.
				int column = table.convertColumnIndexToView(col.getModelIndex());
				// Row 0 supplies the column's x and width; y and height are replaced below.
				columnBounds = table.getCellRect(0, column, false);

				Rectangle visibleRect = table.getVisibleRect();
				// Only the visible part of the column is repainted, not its full height.
				columnBounds.y = visibleRect.y;
				columnBounds.height = visibleRect.height;
			}

			// Cleared even when the column is not found, so later notifications can schedule
			// another repaint.
			synchronized (this) {
				repainting = false;
			}

			if (columnBounds != null) {
				// Repaints outside the lock; notifications arriving now start a fresh cycle.
				table.repaint(columnBounds.x, columnBounds.y, columnBounds.width, columnBounds.height);
			}
		}
	}
}
