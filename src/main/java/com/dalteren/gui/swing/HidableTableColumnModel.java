package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.util.prefs.PrefsSavable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Modified version of <code>DefaultTableColumnModel</code> that remembers
 * removed columns and their order in the table.  This allows you to remove
 * a column from the view and still have the model know where it was originally
 * located.
 */
public class HidableTableColumnModel extends DefaultTableColumnModel implements PrefsSavable
{
	/**
	 * Used to keep track of all columns added to this model.  This is important because
	 * options such as sorting for tables continue to use the full number of columns even
	 * when some columns are not currently visible.
	 */
	private final ArrayList<TableColumn> allColumns = new ArrayList<TableColumn>(10);
	/**
	 * Used to translate the position of visible columns to the full list so that it is
	 * possible to restore the correct order when making a column visible.
	 */
	private final ArrayList<Integer> columnIndices = new ArrayList<Integer>(10);

	/**
	 * Constructs a <code>HidableTableColumnModel</code> with no columns.
	 */
	public HidableTableColumnModel()
	{
		super();
	}

	/**
	 * If a model requires a menu with a list of all columns that can be displayed or hidden
	 * by the user, it is not always desirable to always show every column.  This controls
	 * that.  This method can also be used in providing default views.
	 *
	 * @param column The column to test.
	 * @return True if this column should not be shown in a column display menu.
	 */
	public boolean isExcludedFromMenu(TableColumn column)
	{
		// The base model excludes no column, so every column is listed in a column display menu
		// unless a subclass overrides this.
		return false;
	}

	/**
	 * Construct a <code>HidableTableColumnModel</code> within an existing
	 * <code>TableColumnModel</code>. All columns listed in the given model are listed here.
	 *
	 * @param otherModel The model to copy from.
	 */
	public HidableTableColumnModel(TableColumnModel otherModel)
	{
		super();

		// A null model yields an empty model rather than an exception.
		if (otherModel != null)
		{
			setColumnMargin(otherModel.getColumnMargin());
			setColumnSelectionAllowed(otherModel.getColumnSelectionAllowed());

			allColumns.ensureCapacity(otherModel.getColumnCount());
			columnIndices.ensureCapacity(otherModel.getColumnCount());

			// Each column goes through the overriding addColumn, so allColumns is indexed by model
			// index and columnIndices starts in the other model's view order. The TableColumn
			// objects themselves are added, so otherModel and this model share them.
			Enumeration<TableColumn> columns = otherModel.getColumns();
			while (columns.hasMoreElements())
				addColumn(columns.nextElement());
		}
	}

	/**
	 * Returns the visible <code>TableColumn</code> at the given view index.  A request for
	 * a hidden column is logged and yields <code>null</code> instead of an exception.
	 *
	 * @param columnIndex The index of the column to get.
	 * @return The table column at this index.
	 */
	@Override
	public TableColumn getColumn(int columnIndex)
	{
		boolean isHidden = false;

		// Only requests past the visible count are logged. A negative index skips the log, and the
		// superclass exception it causes is rethrown.
		if (columnIndex >= getColumnCount())
		{
			StringBuilder warning = new StringBuilder(512);
			// A view index between the visible count and the total count is taken to mean a hidden
			// column. This is the only case where a failure below becomes a null result.
			if (columnIndex < getTotalColumnCount())
			{
				warning.append("getColumn asked for a hidden column.  ");
				isHidden = true;
			}
			else
				warning.append("getColumn asked for for an invalid column.  ");
			warning.append(getTotalColumnCount()).append(" total columns\nColumns: ");
			for (TableColumn column : allColumns)
			{
				if (column != null)
					warning.append(column.getIdentifier()).append(", ");
			}

			warning.append("\nOrder: ").append(columnIndices);

			CDebug.warn("HidableTableColumnModel", warning.toString());
			CDebug.setDebugHintMessage(getClass(), "getColumn()", warning.toString());
		}

		TableColumn result;
		try
		{
			result = super.getColumn(columnIndex);
		}
		catch (Throwable e)
		{
			// Callers asking for a hidden position get null and must check for it. Any other
			// failure propagates unchanged.
			if (isHidden)
				result = null;
			else
				throw e;
		}
		return result;
	}   // End of method getColumn(int)

	/**
	 * Appends <code>aColumn</code> to the end of the array of columns held by
	 * this <code>TableColumnModel</code>.
	 * The model is responsible for allocating and freeing memory used by the
	 * <code>TableColumn</code>. The event
	 * {@code columnAdded} will be
	 * "thrown" (via <code>fireColumnAdded</code>).
	 * <p/>
	 * This method also adds a reference to the list of all columns.  If a column with the
	 * same model index is found in that list, then it will be replaced.  This functionality
	 * is used to support tables which can have columns hidden and shown at will.
	 *
	 * @param aColumn Column to add to model.
	 */
	@Override
	public void addColumn(TableColumn aColumn)
	{
		addColumn(aColumn, -1);
	}

	/**
	 * Removes <code>column</code> from this <code>TableColumnModel</code>.  The model
	 * is responsible for allocating and freeing memory used by the column.  The REAL event
	 * {@code columnRemoved} will be "thrown" (via <code>fireColumnRemoved</code>).
	 *
	 * @param aColumn Column to remove.
	 */
	@Override
	public void removeColumn(TableColumn aColumn)
	{
		int index = aColumn.getModelIndex();
		// allColumns is indexed by model index, so the slot is looked up directly. It is cleared
		// only if the column stored there carries that same index.
		if (index >= 0 && index < allColumns.size())
		{
			TableColumn otherColumn = allColumns.get(index);
			// The slot is nulled rather than removed so that every later column keeps its model
			// index as its position.
			if ((otherColumn != null) && (otherColumn.getModelIndex() == index))
				allColumns.set(index, null);
			else if (otherColumn != null)
			{
				// ERROR:  This is an alternative remove
				CDebug.warn("HidableTableColumnModel", "Column list is corrupt in removeColumn.", new Exception("Stack Trace"));
				// Removing the object shifts every later entry down one slot.
				allColumns.remove(aColumn);
			}

			// The cast selects remove(Object), which drops the model index value from the full
			// order. remove(int) would delete by position instead.
			columnIndices.remove((Integer) index);
		}

		// The superclass drops the column from the visible list and fires columnRemoved. Unlike
		// setVisible(false), this forgets the column entirely.
		super.removeColumn(aColumn);
	}

	/**
	 * Moves the column from <code>oldIndex</code> to <code>newIndex</code>.
	 * The old column that was at <code>newIndex</code> is shuffled left or
	 * right to wherever <code>oldIndex</code> used to be.
	 * <p/>
	 * Will fire a REAL MOVE event {@code columnMoved},
	 * if <code>(oldIndex != newIndex</code>).
	 *
	 * @param columnIndex The column index to move.
	 * @param newIndex    New index to place column.
	 */
	@Override
	public void moveColumn(int columnIndex, int newIndex)
	{
		// The superclass moves the visible column and fires columnMoved first, so the moved column
		// is then found at newIndex.
		super.moveColumn(columnIndex, newIndex);

		if (columnIndex != newIndex)
		{
			TableColumn tableColumn = getColumn(newIndex);
			moveColumn(tableColumn, newIndex);
		}
	}   // End of method moveColumn(int,int)

	/**
	 * Re-places a column's model index in the full order just before the visible column that now
	 * follows it, so hidden columns keep their place. E.g. full order [0,1,2,3] with 2 hidden and
	 * view [0,1,3]: moving 3 to the front gives view [3,0,1] and full order [3,0,1,2].
	 */
	protected final void moveColumn(TableColumn tableColumn, int newIndex)
	{
		Integer modelIndex = tableColumn.getModelIndex();
		// modelIndex is an Integer, so this removes the value, not the element at that position.
		columnIndices.remove(modelIndex);
		// A column moved to the last view position goes to the end of the full order, after any
		// hidden columns.
		if (newIndex < (getColumnCount() - 1))
		{
			TableColumn nextColumn = getColumn(newIndex + 1);
			Integer nextModelIndex = nextColumn.getModelIndex();
			int index = columnIndices.indexOf(nextModelIndex);
			if (index >= 0)
				columnIndices.add(index, modelIndex);
		}
		else
			columnIndices.add(modelIndex);
	}

	/**
	 * Adds or removes the specified TableColumn from the list of visible columns (thereby making
	 * it appear and disappear on the table).  The position the column appears in the table is:
	 * <p/>
	 * <code>convertRealIndexToView(column.getModelIndex());</code>
	 *
	 * @param column  Column to show or hide.
	 * @param visible True to show, false to hide.
	 */
	public void setVisible(TableColumn column, boolean visible)
	{
		if (column == null)
			throw new NullPointerException("Object is null.");

		int numColumns = getColumnCount();
		int modelIndex = column.getModelIndex();

		if (visible)
		{
			boolean found = false;
			Enumeration<TableColumn> columns = getColumns();
			while (columns.hasMoreElements())
			{
				TableColumn tableColumn = columns.nextElement();
				if (modelIndex == tableColumn.getModelIndex())
				{
					found = true;
					break;
				}
			}
			// The column is shown only if no visible column already has its model index, so a
			// second show does nothing.
			if (!found)
			{
				// The view position counts the visible columns that precede this one in the full
				// order, which puts it back where it was hidden from.
				int index = convertRealIndexToView(modelIndex);
				addColumn(column, index);
			}
		}
		else
		{
			// Hiding uses the superclass removal, so allColumns and columnIndices keep the column
			// and it can be shown again in place. The last visible column is never hidden.
			if (numColumns > 1)     // Disable removing all columns, its a PITA cuz of events
				super.removeColumn(column);
		}
	}

	/**
	 * Returns TRUE if this column is visible.
	 *
	 * @param col Column in question.
	 */
	public boolean isVisible(TableColumn col)
	{
		// Only the superclass's visible list is searched.
		return (tableColumns.contains(col));
	}

	/**
	 * Retrieves the number-position of a table column within the entire list of columns.  If
	 * the column is not known to this model, then -1 is returned.
	 *
	 * @param col Column in question.
	 * @return Index.
	 */
	public float indexOf(TableColumn col)
	{
		// The int model index is boxed, so this searches by value. The result is a position in the
		// full order, hidden columns included.
		return (columnIndices.indexOf(col.getModelIndex()));
	}

	/**
	 * Returns an iterator to step through the list of all columns in this model, including
	 * hidden ones.  Entries may be null.
	 *
	 * @return Table Column Iterator.
	 */
	public final Iterator<TableColumn> getAllColumns()
	{
		// Walks the live list in model index order. Null entries are padding gaps or columns
		// dropped by removeColumn.
		return allColumns.iterator();
	}

	/**
	 * Retrieves the appropriate column from the list of all columns, instead of just the
	 * visible columns.
	 *
	 * @param modelIndex Table model index of column to retrieve.
	 * @return Field that is being accessed.
	 */
	public TableColumn getHiddenColumn(int modelIndex)
	{
		// The argument is a model index. A removed column yields null, and an index past the list
		// end throws IndexOutOfBoundsException.
		return (allColumns.get(modelIndex));
	}

	protected int getTotalColumnCount()
	{
		// Counts slots, null ones included.
		return allColumns.size();
	}

	/**
	 * Converts the index into the list of all columns to the view position where that
	 * column belongs, counting the visible columns that precede it.
	 *
	 * @param modelIndex Table model index to convert.
	 * @return Converted view index of column; 0 if not found.
	 */
	protected int convertRealIndexToView(int modelIndex)
	{
		int visiblePos = 0;
		// An unknown model index gives -1, which ends the loop at once and returns 0.
		int realPosLimit = columnIndices.indexOf(modelIndex);
		int realPos = 0;

		Enumeration<TableColumn> columns = getColumns();
		// Walks the visible columns in view order while advancing realPos through the full order,
		// counting those found before the target. E.g. full order [0,1,2,3] with view [0,1,3]: for
		// 2 the limit is 2, columns 0 and 1 are counted, 3 is not, and the result is 2.
		while ((realPos < realPosLimit) && columns.hasMoreElements())
		{
			TableColumn tableColumn = columns.nextElement();
			int index = tableColumn.getModelIndex();
			// index is an int, so the list's Integer is unboxed and compared by value.
			while ((realPos < realPosLimit) && (columnIndices.get(realPos) != index))
			{
				realPos++;
			}

			if (realPos < realPosLimit)
				visiblePos++;
		}
		return (visiblePos);
	}

	private void check()
	{
		// Reports every column stored at a slot other than its model index, the rule addColumn and
		// removeColumn rely on.
		for (int i = 0; i < allColumns.size(); i++)
		{
			TableColumn column = allColumns.get(i);

			if ((column != null) && (column.getModelIndex() != i))
				System.out.println(column.getIdentifier());
		}
	}    // End of method check

	/* (non-Javadoc)
	 * @see com.dalteren.util.prefs.PrefsSavable#getKey()
	 */
	@Override
	public String getKey()
	{
		// Name of the preference node that holds each column's visibility.
		return "columns";
	}   // End of method getKey

	/* (non-Javadoc)
	 * @see com.dalteren.util.prefs.PrefsSavable#init(java.util.prefs.Preferences)
	 */
	@Override
	public boolean init(Preferences prefs)
	{
		boolean inited = true;

		String key = CUtils.escapePreferenceNode(getKey());
		// Either the parent node or the columns node itself may be passed in.
		if (!key.equals(prefs.name()))
		{
			try
			{
				// A missing node or a backing store failure leaves every column as it is and
				// returns false.
				if (prefs.nodeExists(key))
					prefs = prefs.node(key);
				else
					inited = false;
			}
			catch (BackingStoreException err)
			{
				inited = false;
			}
		}

		if (inited && key.equals(prefs.name()))
		{
			Preferences listPrefs = prefs;
			Iterator<TableColumn> columnItr = getColumns().asIterator();
			List<TableColumn> hiddenColumns = new LinkedList<TableColumn>();
			// Visible columns are paired with identifiers by position, so the identifier list must
			// cover the visible columns in the same order.
			Iterator<String> namesItr = GenericTableList.getColumnIdentifiers(this).iterator();
			while (columnItr.hasNext())
			{
				TableColumn column = columnItr.next();
				String columnIDStr = namesItr.next();

				prefs = listPrefs.node(CUtils.escapePreferenceNode(columnIDStr));
				// An absent "visible" entry reads as true, so columns never saved stay shown.
				if (!prefs.getBoolean("visible", true))
					hiddenColumns.add(column);
			}

			List<TableColumn> visibleColumns = new LinkedList<TableColumn>();
			Iterator<TableColumn> allColItr = getAllColumns();
			while (allColItr.hasNext())
			{
				TableColumn column = allColItr.next();
				// Null slots and already visible columns are skipped; only hidden ones can be
				// shown here.
				if ((column == null) || isVisible(column))
					continue;
				String columnIDStr = GenericTableList.getColumnIdentifier(column);
				if (columnIDStr != null)
				{
					prefs = listPrefs.node(CUtils.escapePreferenceNode(columnIDStr));
					if (prefs.getBoolean("visible", true))
						visibleColumns.add(column);
				}
			}

			// Changes are collected first and applied afterward so the lists being walked are not
			// altered mid-walk. Hides run before shows, and setVisible keeps the last visible
			// column, so if every visible column was saved hidden one of them stays.
			hiddenColumns.forEach((tableColumn) -> setVisible(tableColumn, false));
			visibleColumns.forEach((tableColumn) -> setVisible(tableColumn, true));
		}

		return (inited);
	}   // End of method init

	/* (non-Javadoc)
	 * @see com.dalteren.util.prefs.PrefsSavable#save(java.util.prefs.Preferences)
	 */
	@Override
	public void save(Preferences prefs)
	{
		String key = CUtils.escapePreferenceNode(getKey());
		// Either the parent node or the columns node itself may be passed in.
		if (!key.equals(prefs.name()))
			prefs = prefs.node(key);

		Preferences listPrefs = prefs;
		// Hidden columns are written too, as false. Null slots are skipped, so any earlier entry
		// for a removed column is left unchanged.
		for (TableColumn column : allColumns)
		{
			if (column != null)
			{
				String columnIDStr = CUtils.escapePreferenceNode(GenericTableList.getColumnIdentifier(column));
				prefs = listPrefs.node(columnIDStr);
				prefs.putBoolean("visible", isVisible(column));
			}
		}
	}   // End of method save

	// end of PrefsSavable Interface

	/**
	 * Another version of {@code addColumn} which accepts a column index to add the new
	 * column into the visible list.  If that index is negative, the column is added to
	 * the end of the list.
	 *
	 * @param aColumn TableColumn to be added to visible list.
	 * @param col     View position where that column should be inserted.
	 */
	protected void addColumn(TableColumn aColumn, int col)
	{
		if (aColumn == null)
			throw new IllegalArgumentException("Object is null");

		// A negative position appends after the last visible column.
		if (col < 0)
			col = getColumnCount();

		// E.g. a first column with model index 3 pads allColumns to four nulls before its slot is
		// set.
		int index = aColumn.getModelIndex();

		// Pad the list so that the model index is addressable
		while (index >= allColumns.size())
			allColumns.add(null);

		TableColumn otherColumn = allColumns.get(index);
		// An empty slot means a new model index, which is inserted into the full order at col.
		// During construction every column is visible, so view and full-order positions coincide.
		if (otherColumn != null)
		{
			int otherIndex = otherColumn.getModelIndex();
			if (otherIndex == index)
			{
				// Same model index: the full-order position is saved, removeColumn drops the
				// index, and it is put back at that position so the order survives the swap.
				// Showing a hidden column via setVisible takes this path.
				int pos = columnIndices.indexOf(index);
				removeColumn(otherColumn);
				columnIndices.add(pos, index);
				if (col > getColumnCount())
					col = getColumnCount();
			}
			else
			{
				// ERROR: This should never happen... but attempt to fix it
				CDebug.warn("HidableTableColumnModel", "Column list is corrupt.  Attempting repair...", new Exception("Stack Trace"));

				// Rebuilds both lists from the held columns' model indices, so the full order
				// becomes ascending model index order.
				TableColumn[] columnArray = new TableColumn[allColumns.size()];
				for (int i = 0; i < columnArray.length; i++)
				{
					TableColumn column = allColumns.get(i);
					if (column != null)
						columnArray[column.getModelIndex()] = column;
				}
				columnArray[aColumn.getModelIndex()] = aColumn;

				allColumns.clear();
				columnIndices.clear();
				for (TableColumn tColumn : columnArray)
				{
					allColumns.add(tColumn);
					columnIndices.add(tColumn.getModelIndex());
				}
			}
		}
		else if (!columnIndices.contains(index))
			columnIndices.add(col, index);

		if (index == allColumns.size())
			allColumns.add(aColumn);
		else
			allColumns.set(index, aColumn);

		// Does what the superclass addColumn does, but inserts at col instead of appending.
		tableColumns.add(col, aColumn);
		aColumn.addPropertyChangeListener(this);
		// -1 makes the superclass recompute the width sum on its next getTotalColumnWidth call.
		totalColumnWidth = -1;       // force the total width to be recalculated
		// toIndex carries the new view position.
		fireColumnAdded(new TableColumnModelEvent(this, 0, col));
	}
}   // End of class HidableTableColumnModel
