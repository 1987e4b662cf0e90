package com.dalteren.gui.swing.treetable;

import javax.swing.JTree;

/**
 * A DWTreeTable that displays a ListTreeTableModel as a list: the root is
 * hidden, root handles are shown and the tree itself does not take focus.
 *
 * @see DWTreeTable
 * @see ListTreeTableModel
 */
public class DWListTreeTable extends DWTreeTable
{
  //
  // Constructors.
  //

  /**
   * Creates a DWListTreeTable using the specified ListTreeTableModel to provide the model data.
   *
   * @param treeModel The model to display in this DWListTreeTable.
   */
  public DWListTreeTable(ListTreeTableModel treeModel)
  {
    super(treeModel);
    JTree jtree = getTree();
    // With the root hidden, its children form the top rows of the list. Root handles keep those
    // rows expandable.
    jtree.setRootVisible(false);
    jtree.setShowsRootHandles(true);
    // Both settings keep the tree renderer from taking focus away from the table.
    jtree.setFocusable(false);
    jtree.setRequestFocusEnabled(false);
  }
}
