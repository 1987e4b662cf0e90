package com.dalteren.gui.swing;

/**
 * Interface that will batch update rows in a table model.
 */
public interface BatchEditableTableModel {

	/**
	 * Sets all (displayed) rows in a selected column to the supplied
	 * objects. WARNING! The cell contents are directly copied to all
	 * other cells in the column.
	 *
	 * @param value The value that is to be set for all rows in the
	 * selected column.
	 * @param columnIndex The (zero-based) index of the column
	 * containing cells to update.
	 */
	void setValueForAllRows( Object value, int columnIndex );
}
