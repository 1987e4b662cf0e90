package com.dalteren.gui.swing.treetable;

import com.dalteren.gui.swing.DWTableRowSorter;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.DefaultRowSorter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeNode;

/**
 * Sorter that knows how to deal with TreeTableModels.
 *
 * <p>This sorter can sort the rows in a TreeTableModel. It maintains comparators
 * for each column. If no comparator is supplied for a column, values are compared
 * as Comparables when the column class allows it, otherwise using a Collator.</p>
 *
 * @see javax.swing.table.TableRowSorter
 */
public class DWTreeSorter extends DWTableRowSorter<TableModel>
{
  /**
   * This holds no state, so one instance is shared by every sorter.
   */
  private static final ComparableComparator COMPARABLE_COMPARATOR = new ComparableComparator();

  //
  // Instance data.
  //

  protected Comparator<?>[] internalComparators;
  /**
   * One instance serves every column; the column to compare travels inside each TableCellValue.
   */
  private final Comparator<TableCellValue> nodeComparator = new NodeComparator();

  //
  // TableRowSorter Overrides.
  //

  /**
   * Constructs a DWTreeSorter using the specified TreeTableModel.
   *
   * @param tm  Model to use.
   */
  public DWTreeSorter(TableModel tm)
  {
    super(tm);
  }

  /**
   * Sets the <code>TableModel</code> that will provide the data.
   *
   * @param model The <code>TableModel</code> to be used.
   */
  @Override
  public void setModel(TableModel model)
  {
    super.setModel(model);
    int colCount = model.getColumnCount();
    // A null entry means the default comparison. Each new model discards comparators set for the
    // previous one.
    internalComparators = new Comparator[colCount];
    // This wraps the wrapper that is current after super.setModel. It must follow that call so
    // getValueAt returns the TableCellValue objects NodeComparator expects.
    setModelWrapper(new DefaultModelWrapper<>(getModelWrapper()));
  }

  @Override
  /**
   * Loads or reloads properties from the passed prefs node.
   *
   * @See com.dalteren.gui.swing.DWTableRowSorter.
   */
  public boolean init(Preferences prefs)
  {
    // Load the sort keys if possible.

    boolean result = super.init(prefs);

    // Apply the initial sort once the first column has a comparator.

    if (internalComparators != null) {
      // This requires at least one column; only column 0 decides whether the initial sort is
      // applied.
      if (internalComparators[0] != null) {
        setSortKeys(getInitialSort());
      }
    }

    return result;
  }

  /**
   * Returns <code>Comparator</code> for the specified column.
   *
   * @param column Index of the column.
   * @return <code>Comparator</code> to use in sorting values in <code>column</code>.
   */
  @Override
  public Comparator<?> getComparator(int column)
  {
    // Every column shares nodeComparator, which looks up internalComparators by the column carried
    // in each value.
    return nodeComparator;
  }

  //
  // DWTreeSorter Method implementations.
  //

  /**
   * Sets the Comparators for each column. If a comparator is not provided for a
   * column, a Comparable is used, if the column class implements the Comparable
   * interface. If not, a Collator is used.
   * @param comps    Comparator array.
   */
  public void setColumnComparators(Comparator<?>[] comps)
  {
    // The caller's array is kept by reference and may differ in length from the column count.
    internalComparators = comps;

    // Apply the initial sort when its first key is unsorted.

    List<RowSorter.SortKey> initialSortKeys = getInitialSort();
    if (initialSortKeys != null) {
      // A non-null initial sort must contain at least one key, since only the first is checked.
      if (initialSortKeys.get(0).getSortOrder() == SortOrder.UNSORTED) {
        setSortKeys(getInitialSort());
      }
    }
  }

  /**
   * Sets the Comparator for the specified column. This overrides
   * the default Comparator for a column.
   *
   * @param comp   Comparator to use to compare <code>col</code>.
   * @param col    Column to sort.
   * @see #setColumnComparators(Comparator[])
   */
  public void setColumnComparator(Comparator<?> comp, int col)
  {
    // Columns beyond the array are ignored; a negative column throws.
    if (col < internalComparators.length) internalComparators[col] = comp;
  }

  /**
   * Returns the node for a row. This method acts as a proxy for
   * the nodeForRow method in TreeTableModelAdapter.
   *
   * @param row Row.
   * @return Node, or null if the model is not a TreeTableModelAdapter.
   */
  public Object nodeForRow(int row)
  {
    Object node;
    if (getModel() instanceof com.dalteren.gui.swing.treetable.TreeTableModelAdapter) {
      TreeTableModelAdapter ttma = (TreeTableModelAdapter)getModel();
      node = ttma.nodeForRow(row);
    }
    else {
      node = null;
    }

    return node;
  }

  /**
   * Returns the level of this node with respect to its root. Zero indicates
   * that it is the root.
   * @param node Node in a tree.
   * @return Level from root. Root nodes always have level 0.
   */
  public int getLevel(TreeNode node)
  {
    int levels = 0;

    TreeNode ancestor = node;
    // For example, a child of the root's child climbs twice and gets level 2.
    while ((ancestor = ancestor.getParent()) != null) {
      ++levels;
    }

    return levels;
  }

  /**
   * Returns whether the specified node is an ancestor of this node. A node
   * is considered to be an ancestor of itself.
   * @param thisNode    Node being checked.
   * @param anotherNode Proposed ancestor.
   * @return Whether anotherNode is an ancestor of thisNode.
   */
  public boolean isNodeAncestor(TreeNode thisNode, TreeNode anotherNode)
  {
    if (anotherNode == null) return false;

    TreeNode ancestor = thisNode;
    do {
      if (ancestor == anotherNode) return true;
    }
    while ((ancestor = ancestor.getParent()) != null);

    return false;
  }

  /**
   * Returns whether the specified node is a sibling of this node. A node
   * is considered to be a sibling of itself.
   * @param thisNode    Node being checked.
   * @param anotherNode Proposed sibling.
   * @return Whether anotherNode is a sibling of thisNode.
   */
  public boolean isNodeSibling(TreeNode thisNode, TreeNode anotherNode)
  {
    boolean retval;

    if (anotherNode == null) {
      retval = false;
    }
    else if (anotherNode == thisNode) {
      retval = true;
    }
    else {
      TreeNode myParent = thisNode.getParent();
      // Two distinct parentless nodes are never siblings.
      retval = (myParent != null && myParent == anotherNode.getParent());
    }

    return retval;
  }

  @Override
  protected boolean useToString(int column)
  {
    // With false, the sorter passes each cell's TableCellValue to the comparator instead of its
    // string value.
    return false;
  }

  // ///////////////////////////////////////////////////////////////////
  // Small nested classes.
  // ///////////////////////////////////////////////////////////////////

  // Wraps the model so that each cell value carries its tree node and column.

  class DefaultModelWrapper<M extends TableModel> extends DefaultRowSorter.ModelWrapper<M, Integer>
  {
    private final DefaultRowSorter.ModelWrapper<M, Integer> modelWrapper;

    public DefaultModelWrapper(final DefaultRowSorter.ModelWrapper<M, Integer> mw)
    {
      modelWrapper = mw;
    }

    @Override
    public M getModel()
    {
      return modelWrapper.getModel();
    }

    @Override
    public int getColumnCount()
    {
      return modelWrapper.getColumnCount();
    }

    @Override
    public int getRowCount()
    {
      return modelWrapper.getRowCount();
    }

    @Override
    public String getStringValueAt(int row, int column)
    {
      return modelWrapper.getStringValueAt(row, column);
    }

    @Override
    public Object getValueAt(int row, int column)
    {
      Object ret = null;
      Object node = nodeForRow(row);
      // Rows without a TreeNode yield null. DefaultRowSorter orders null values itself, so they
      // never reach NodeComparator.
      if (node instanceof TreeNode) {
        ret = new TableCellValue((TreeNode)node, column);
      }
      return ret;
    }

    @Override
    public Integer getIdentifier(int row)
    {
      return modelWrapper.getIdentifier(row);
    }
  }

  /**
   * A wrapper for a TreeNode and column. This allows both pieces of information
   * to be passed around in the same object.
   */
  public static class TableCellValue
  {
    public TreeNode tnode;
    public int column;

    public TableCellValue(TreeNode node, int col)
    {
      tnode = node;
      column = col;
    }
  }

  // Default Comparable comparator.
  private static class ComparableComparator implements Comparator<Comparable> {
    @Override
    public int compare(Comparable o1, Comparable o2) {
      // Natural ordering; a null o1 throws NullPointerException.
      return o1.compareTo(o2);
    }
  }

  @SuppressWarnings("unchecked")
  /**
   * A Comparator for comparing TreeNodes and, by proxy, the contents of a column
   * specified in a TableCellValue object.
   */
  protected class NodeComparator implements Comparator<TableCellValue>
  {
    @SuppressWarnings("unchecked")
    /**
     * Compares the data in a column. If there is a Comparator for the column this
     * method uses the column comparator. Otherwise, it gets the data value from
     * the TreeTableModel and compares either using the class Comparable interface
     * or using the String values of the objects.
     * @param val1 First node.
     * @param val2 Second node.
     * @param col Table column.
     * @return -1 if val1 is less than val2, 0 if val1 is equal to val2, 1 if val1
     *         is greater than val2.
     */
    public int compareColumnNodes(TreeNode val1, TreeNode val2, int col)
    {
      int result = 0;

      // Check if a Comparator was passed into the sorter, otherwise use
      // a default comparator.

      TreeTableModel tModel = ((TreeTableModelAdapter)getModel()).getTreeTableModel();
      // This requires the model to be a TreeTableModelAdapter. Values come from the tree model by
      // node, not from the sorted row.
      Object cellValue1 = tModel.getValueAt(val1, col);
      Object cellValue2 = tModel.getValueAt(val2, col);

      // Both defaults call methods on the cell values, so a column that can hold null needs its
      // own comparator.
      if (internalComparators[col] == null) {
        Class<?> columnClass = getModel().getColumnClass(col);
        // The declared column class decides the default, not the runtime class of the values.
        if (Comparable.class.isAssignableFrom(columnClass)) {
          result = COMPARABLE_COMPARATOR.compare((Comparable)cellValue1, (Comparable)cellValue2);
        }
        else {
          // Collator.getInstance uses the default locale.
          result = Collator.getInstance().compare(cellValue1.toString(), cellValue2.toString());
        }
      }
      else {
        Comparator comparator = internalComparators[col];
        result = comparator.compare(cellValue1, cellValue2);
      }

      return result;
    }

    /**
     * Passed two nodes which may be on different levels. The first node is first
     * moved up by the level difference, then both nodes move up until they share a
     * parent, and the ancestors directly below that parent are compared. The order
     * in which they are compared depends on the sign of the level difference.
     *
     * @param node1 Lower node.
     * @param node2 Upper node.
     * @param diff Level difference.
     * @param col Column.
     * @return Result of comparing the ancestors that share a parent, or 0 if none do.
     */
    public int getSiblingNode(TreeNode node1, TreeNode node2, int diff, int col)
    {
      int result = 0;

      //
      // Go up the tree until the nodes are on the same level.
      //

      int leveldiff = diff;
      // Only node1 climbs, so the caller must pass the deeper node first. leveldiff keeps the sign
      // for later.
      if (diff < 0) diff = Math.abs(diff);
      while (diff > 0) {
        node1 = node1.getParent();
        --diff;
      }

      //
      // Go up the tree from each node until they find a common parent.
      //
      TreeNode sav1;
      TreeNode sav2;

      // Both nodes climb in step. sav1 and sav2 end up as the ancestors just below the shared
      // parent, which is null when both nodes have no common ancestor.
      do {
        sav1 = node1;
        sav2 = node2;
        node1 = node1.getParent();
        node2 = node2.getParent();
        if (node1 == node2) {
          // Given how compare passes its arguments, both branches put tc1's ancestor first, so the
          // sign matches compare(tc1, tc2).
          if (leveldiff >= 0) {
            result = compareColumnNodes(sav2, sav1, col);
          }
          else {
            result = compareColumnNodes(sav1, sav2, col);
          }
          break;
        }
      }
      while (node1 != null);

      return result;
    }

    @Override
    public int compare(TableCellValue tc1, TableCellValue tc2)
    {
      // For example, when tc1's column has no sort key, the order stays ASCENDING.
      SortOrder order = SortOrder.ASCENDING;  // Only necessary when one is an ancestor of the other.
      int result = 0;                         // Default return value.

      //
      // Find the current sort order. This might not be used.
      //

      for (SortKey k : getSortKeys()) {
        // Only the first key for this column counts.
        if (k.getColumn() == tc1.column) {
          order = k.getSortOrder();
          break;
        }
      }

      TreeNode node1 = tc1.tnode;
      TreeNode node2 = tc2.tnode;


      //
      // If the nodes are siblings at the same level compare them.
      //

      if (isNodeSibling(node1, node2)) {
        // This also covers comparing a node with itself.
        result = compareColumnNodes(node1, node2, tc1.column);
      }

      //
      // Compare non-sibling nodes.
      //
      else {
        int level1 = getLevel(node1);
        int level2 = getLevel(node2);
        int diff = level2 - level1;
        // A node is always ranked next to its ancestor rather than by column value.
        // DefaultRowSorter negates the result for DESCENDING, so flipping it here keeps the
        // descendant after its ancestor in both directions.
        if (diff < 0 && isNodeAncestor(node1, node2)) {
          result = (order == SortOrder.ASCENDING) ? 1 : -1;
        }
        else if (diff > 0 && isNodeAncestor(node2, node1)) {
          result = (order == SortOrder.ASCENDING) ? -1 : 1;
        }
        else if (diff >= 0) {
          result = getSiblingNode(node2, node1, diff, tc1.column);
        }
        else if (diff < 0) {
          result = getSiblingNode(node1, node2, diff, tc1.column);
        }
      }

      return result;
    }
  }
}
