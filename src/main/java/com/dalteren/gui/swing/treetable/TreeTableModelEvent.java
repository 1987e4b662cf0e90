/*
 * A TreeModelEvent that also names the changed table columns, so listeners can repaint just those
 * cells. The column array is kept and returned as given.
 */
package com.dalteren.gui.swing.treetable;

import java.util.Arrays;

import javax.swing.event.TreeModelEvent;

/**
 * An extension to the TreeModelEvent class for using with TreeTableModels.
 *
 */
public class TreeTableModelEvent
        extends TreeModelEvent {
	private final int[] columnIndices;

	public TreeTableModelEvent(final TreeTableModel source,
	        final int[] columns, final Object[] path,
	        final int[] childIndices, final Object[] children) {
		super(source, path, childIndices, children);
		columnIndices= columns;
	}

	public int[] getColumns() {
		return columnIndices;
	}

	@Override
	public String toString() {
		// Appends the column list to the base description.
		return super.toString() + " columns=" + Arrays.toString(columnIndices);
	}
}
