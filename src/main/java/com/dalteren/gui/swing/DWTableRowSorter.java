/*
 * Sorts table rows, resorting them on model updates, and keeps an initial sort that is applied on
 * demand, falling back to the first sortable column. Sort state is saved to and read from a child
 * preferences node named by getKey, as two space-separated strings. columnOrder lists every column
 * index with the sorted columns first, and columnDirections holds one true or false per column
 * index, where true means ascending. init turns these strings back into initial sort keys, and
 * save writes them from the current sort keys, storing only values that have changed.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.util.prefs.PrefsSavable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.SortOrder;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Row sorter that remembers an initial sort and can save and restore
 * its sort keys through preferences.
 *
 * @param <M> the type of model.
 */
public class DWTableRowSorter<M extends TableModel>
	 extends TableRowSorter<M>
	 implements PrefsSavable
{
	/**
	 * Tag for debugging messages.
	 */
	private static final String LOG = "DWRowSorter";

	/**
	 * Keys to be used for the initial sort.
	 */
	List<SortKey> initialSortKeys = null;

	/**
	 * Create a new DWTableRowSorter for the given TableModel.
	 *
	 * @param tm the TableModel to be wrapped by this RowSorter.
	 */
	public DWTableRowSorter (final M tm)
	{
		super(tm);
		// Makes updated rows be resorted instead of left in place.
		setSortsOnUpdates(true);
	}

	/**
	 * Returns the preferences node name, "sort".
	 */
	@Override
	public String getKey () {
		return "sort";
	}

	/**
	 * Returns the number of columns held by this RowSorter's backing model.
	 *
	 * @return the number of columns. 
	 */
	public int getColumnCount () {
		return ((TableModel) getModel()).getColumnCount();
	}

	@Override
	public boolean init (final Preferences firstTryNode) {
		boolean inited = true;
		Preferences prefs = firstTryNode;
		// The name is escaped the same way in save, so both use the same child node; if
		// firstTryNode already is that node it is used as is, otherwise the child must already
		// exist.
		final String key = CUtils.escapePreferenceNode(getKey());
		if (!key.equals(prefs.name())) {
			try {
				if (prefs.nodeExists(key))
					prefs = prefs.node(key);
				else
					inited = false;
			} catch (final BackingStoreException err) {
				inited = false;
			}
		}

		List<SortKey> sortKeys = null;
		if (inited && key.equals(prefs.name())) {
			String value = prefs.get("columnOrder", null);
			if ((value != null) && !value.isEmpty()) {
				// Both arrays are sized by the current column count, so saved fields beyond it are
				// ignored.
				final int[] columnOrder = new int[getColumnCount()];
				final boolean[] columnDirections = new boolean[getColumnCount()];
				int nCol;
				sortKeys = new ArrayList<SortKey>();
				final String[] orderFields = value.split("\\s+");
				for (nCol = 0; nCol < orderFields.length; ++nCol) {
					if (nCol >= columnOrder.length)
						break;
					try {
						// An unparsable field leaves its slot at 0, and trailing slots with no
						// field get their own index; e.g. 4 columns and "2 0" give [2, 0, 2, 3].
						final int col = Integer.parseInt(orderFields[nCol]);
						columnOrder[nCol] = col;
					} catch (final NumberFormatException err) {}
				}
				for (; nCol < columnOrder.length; ++nCol)
					columnOrder[nCol] = nCol;
				value = prefs.get("columnDirections", null);
				nCol = 0;
				if (value != null) {
					final String[] fields = value.split("\\s+");
					for (; nCol < fields.length; ++nCol) {
						if (nCol >= columnDirections.length)
							break;
						// Any word other than true, in any letter case, means descending.
						columnDirections[nCol] = "true".equalsIgnoreCase(fields[nCol]);
					}
				}
				if (nCol < columnDirections.length) {
					Arrays.fill(columnDirections, nCol, columnDirections.length, false);
				}
				// Each order entry becomes a key, taking its direction from columnDirections at
				// the column index, not at the entry's position.
				for (nCol = 0; nCol < columnOrder.length; ++nCol) {
					final int col = columnOrder[nCol];
					SortOrder ord = SortOrder.DESCENDING;
					if ((col >= 0) && (col < columnDirections.length)) {
						ord = (columnDirections[col]
							? SortOrder.ASCENDING
							: SortOrder.DESCENDING);
						sortKeys.add(new SortKey(col, ord));
						inited = true;
					}
					else { /* Report the invalid value and stop. */
						// An out-of-range column logs both arrays and stops, keeping the keys
						// built so far; the builder capacity is only a size hint.
						final StringBuilder errMsg =
							new StringBuilder(
								87 + (columnDirections.length * 7)
								+ 18 + (columnOrder.length * 4));
						errMsg.append("Invalid index for columnDirections array: ");
						errMsg.append(col);
						append(errMsg, "columnOrder", columnOrder);
						errMsg.append("\n\tcolumnDirections\t=\t");
						if (columnDirections.length == 0)
							errMsg.append("<empty>");
						else {
							errMsg.append('[');
							for (int j = 0; j < columnDirections.length - 1; ++j)
								errMsg.append(columnDirections[j]).append(", ");
							errMsg.append(columnDirections[
								(columnDirections.length - 1)]).append(']');
						}
						CDebug.error(LOG, new String(errMsg));
						break;
					}
				}
			}
		}

		// Keys read here are only stored as the initial sort, not applied; with none, the
		// remembered initial sort or the first-column sort is applied at once.
		if ((sortKeys != null) && (sortKeys.size() > 0)) {
			setInitialSort(sortKeys);
		}
		else
			doInitialSort();

		return inited;
	}

	public void doInitialSort () {
		final java.util.List<? extends SortKey> keys = initialSortKeys;
		// A null or empty initial sort falls back to sorting the first sortable column.
		if ((keys != null) && (keys.size() > 0))
			setSortKeys(keys);
		else
			sortFirstColumn();
	}

	/**
	 * Sets the initial sort to the single given column.
	 *
	 * @param columnIndex column to be sorted.
	 * @param sortAscending <code>true</code> to sort ascending,
	 *                      <code>false</code> for descending.
	 */
	public void setSortByColumn (final int columnIndex,
				     final boolean sortAscending)
	{
		final List<SortKey> sortKeys = new ArrayList<SortKey>();
		sortKeys.add(new SortKey(columnIndex,
				sortAscending ? SortOrder.ASCENDING : SortOrder.DESCENDING));
		setInitialSort(sortKeys);
	}

	/**
	 * Set the initial sort criteria for this RowSorter.
	 *
	 * @param srt initial sort keys.
	 */
	public void setInitialSort (final List<SortKey> srt) {
		initialSortKeys = srt;
	}

	/**
	 * Get the initial sort criteria for this RowSorter.
	 *
	 * @return initial sort keys.
	 */
	public List<SortKey> getInitialSort () {
		return initialSortKeys;
	}

	public void sortFirstColumn () {
		final List<SortKey> sortKeys = new ArrayList<SortKey>();
		// sortColumn starts at -1, so the scan for the first sortable column always runs; if none
		// is sortable, the empty list clears the sort.
		int sortColumn = -1;
		if ((sortColumn < 0) || !isSortable(sortColumn)) {
			int i;
			for (i=0; i < getColumnCount(); ++i) {
				if (isSortable(i))
					break;
			}
			if (i < getColumnCount())
				sortColumn = i;
		}
		if ((sortColumn >= 0) && (sortColumn < getColumnCount()) && isSortable(sortColumn))
			sortKeys.add(new SortKey(sortColumn, SortOrder.ASCENDING));
		setSortKeys(sortKeys);
	}

	@Override
	public void save (final Preferences firstTryNode) {
		final java.util.List<? extends SortKey> skeys = getSortKeys();

		final String key = CUtils.escapePreferenceNode(getKey());
		Preferences prefs = firstTryNode;
		if (!key.equals(prefs.name())) {
			// Unlike init, node creates the child if it is missing.
			prefs = prefs.node(key);
		}

		final ArrayList<Integer> tmplist = new ArrayList<Integer>();

		boolean[] columnDirections = new boolean[getColumnCount()];
		columnDirections = new boolean[getColumnCount()];
		for (int i = 0; i < getColumnCount(); ++i) {
			tmplist.add(i);
			columnDirections[i] = false;
		}

		// Walking the keys backwards and moving each column to the front leaves the key columns
		// first in key order, then the other columns ascending; e.g. 4 columns with keys 2
		// ascending and 0 descending give order "2 0 1 3" and directions "false false true false".
		for (int i = skeys.size()-1; i >= 0; --i) {
			final SortKey tmpkey = skeys.get(i);
			final int col = tmpkey.getColumn();
			// A key column at or beyond the column count throws ArrayIndexOutOfBoundsException
			// here.
			columnDirections[col] = tmpkey.getSortOrder() == SortOrder.ASCENDING;
			final int idx = tmplist.indexOf(col);
			tmplist.remove(idx);
			tmplist.add(0, col);
		}

		StringBuilder str = new StringBuilder(getColumnCount() * 3);
		for (int i = 0; i < tmplist.size(); ++i)
			str.append(tmplist.get(i)).append(' ');

		// Drops the trailing space; a model with no columns leaves an empty string.
		if (str.length() > 0)
			str.deleteCharAt(str.length() - 1);

		String value = prefs.get("columnOrder", null);
		// The old key is removed only while columnOrder is absent, which is the first save in this
		// format.
		if (value == null)
			prefs.remove("column"); /* Old value obsolete. */
		String newValue = str.toString();
		// Writes only when the value differs, so an unchanged sort causes no preference write.
		if (!newValue.equals(value))
			prefs.put("columnOrder", newValue);

		str = new StringBuilder(getColumnCount() * 6);
		for (int i = 0; i < columnDirections.length; ++i)
			str.append(columnDirections[i]).append(' ');

		if (str.length() > 0)
			str.deleteCharAt(str.length() - 1);

		value = prefs.get("columnDirections", null);
		if (value == null)
			prefs.remove("ascending"); /* Old value obsolete. */
		newValue = str.toString();
		if (!newValue.equals(value))
			prefs.put("columnDirections", newValue);
	}
	/**
	 * Appends the array on a new tab-indented line as its name followed by bracketed values, or
	 * <null> or <empty>.
	 */
	private static void append (final StringBuilder buf,
				    final String arrayName,
				    final int[] array)
	{
		buf.append("\n\t").append(arrayName).append("\t=\t");
		if (array == null)
			buf.append("<null>");
		else if (array.length == 0)
			buf.append("<empty>");
		else {
			buf.append('[');
			for (int i = 0; i < array.length - 1; ++i)
				buf.append(array[i]).append(", ");
			buf.append(array[(array.length - 1)]).append(']');
		}
	}
}
