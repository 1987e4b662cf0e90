package com.dalteren.gui.swing;

/**
 * The interface <code>TableDataConverter</code> converts a table cell's value to its display string.
 */
public interface TableDataConverter {
	
	/**
	 * Returns the string for the given cell value, or an empty string if the value is <code>null</code>.
	 */
	default public String dataToString(final int row, final int col, final Object value) {
		// Callers always get a non-null string; row and col are ignored here.
		return value != null ? value.toString() : "";
	}
	
}
