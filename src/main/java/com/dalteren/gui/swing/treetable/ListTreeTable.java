/*
 * Shows a ListTreeTableModel with the root hidden but root handles drawn, and keeps the inner tree
 * from taking focus.
 */
package com.dalteren.gui.swing.treetable;

import javax.swing.JTree;

public class ListTreeTable extends JTreeTable {

  public ListTreeTable(ListTreeTableModel model) {
    super(model);
    JTree jtree = getTree();
    jtree.setRootVisible(false);
    jtree.setShowsRootHandles(true);
    jtree.setFocusable(false);
    jtree.setRequestFocusEnabled(false);
  }
}
