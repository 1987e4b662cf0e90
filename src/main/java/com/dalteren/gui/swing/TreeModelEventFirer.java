/*
 * Declares the four tree model notifications. Each takes a source, the path to the affected
 * parent, and the indices and children involved.
 */
package com.dalteren.gui.swing;

public interface TreeModelEventFirer {
	void fireTreeNodesChanged(final Object source, final Object[] path, final int[] childIndices, final Object[] children);
	void fireTreeNodesInserted(final Object source, final Object[] path, final int[] childIndices, final Object[] children);
	void fireTreeNodesRemoved(final Object source, final Object[] path, final int[] childIndices, final Object[] children);
	void fireTreeStructureChanged(final Object source, final Object[] path, final int[] childIndices, final Object[] children);
}
