/*
 * Callback for tree-table changes that carry the affected column indices.
 */
package com.dalteren.gui.swing.treetable;

import java.util.EventListener;

/**
 * A listener for TreeTableModelEvents.
 *
 */
public interface TreeTableModelListener
        extends EventListener {
	public void treeTableChanged(TreeTableModelEvent e);
}
