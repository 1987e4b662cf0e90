package com.dalteren.gui.swing.treetable;

import javax.swing.tree.TreeModel;

/**
 * An extension to the TreeModel interface for using with a JTable.
 *
 */
public interface TreeTableModel
        extends TreeModel {
	/**
	 * Returns the number of available columns.
	 */
	public int getColumnCount();

	/**
	 * Returns the name for a column.
	 */
	public String getColumnName(int column);

	/**
	 * Returns the type for a column.
	 */
	public Class<?> getColumnClass(int column);

	/**
	 * Returns the value to be displayed for node at column.
	 */
	public Object getValueAt(Object node, int column);

	/**
	 * Indicates whether the the value for node in column is editable.
	 */
	public boolean isCellEditable(Object node, int column);

	/**
	 * Sets the value for node in column.
	 */
	public void setValueAt(Object value, Object node, int column);

	/**
	 * Adds a listener for the TreeTableModelEvent posted after the tree changes.
	 */
	public void
	        addTreeTableModelListener(TreeTableModelListener listener);

	/**
	 * Removes a listener previously added with addTreeTableModelListener().
	 */
	public void removeTreeTableModelListener(
	        TreeTableModelListener listener);
}
