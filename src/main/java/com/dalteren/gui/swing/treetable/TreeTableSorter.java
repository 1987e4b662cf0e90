/*
 * Reuses the TableSorter column-sort machinery for a tree table but leaves table rows in model
 * order: row mapping is the identity, and values pass straight to the model. When a sort runs,
 * shuttlesort installs an AggregateComparator on the SortedJTree, so the tree itself orders
 * sibling nodes by the chosen columns. Table events from the model are re-fired with this sorter
 * as source.
 */
package com.dalteren.gui.swing.treetable;

import com.dalteren.gui.swing.SortedJTree;
import com.dalteren.gui.swing.TableSorter;
import com.dalteren.gui.swing.TreeSorter;

import java.util.Comparator;

import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * @see com.dalteren.gui.swing.TableSorter
 * @see com.dalteren.gui.swing.treetable.TreeTableModel
 */
public class TreeTableSorter
        extends TableSorter {
	protected final SortedJTree tree;

	public TreeTableSorter(final TableModel tm, final SortedJTree sortedTree) {
		super(tm);
		tree= sortedTree;
	}

	@Override
	public void setListSelectionModel(ListSelectionModel model) {
	}

	@Override
	public int sortedRow(final int row) {
		return row;
	}

	@Override
	public int reverseRow(final int row) {
		return row;
	}

	@Override
	public void reallocateIndices() {
		// Both index arrays are one shared identity map, e.g. 3 rows give [0, 1, 2].
		reverseIndices= indices= new int[getRowCount()];
		for (int i= 0; i < indices.length; ++i) {
			indices[i]= i;
		}
	}

	@Override
	public Object getValueAt(final int aRow, final int aColumn) {
		return model.getValueAt(aRow, aColumn);
	}

	@Override
	public void setValueAt(Object aValue, final int aRow, final int aColumn) {
		model.setValueAt(aValue, aRow, aColumn);
	}

	@Override
	public void checkModel() {
		/*
		 * do nothing.
		 */
	}

	/**
	 * Re-fires the model's event with this sorter as its source.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		super.fireTableChanged(new TableModelEvent(this, e.getFirstRow(),
		        e.getLastRow(), e.getColumn(), e.getType()));
	}

	@SuppressWarnings({
	                  "unchecked",
	                  "rawtypes"
	})
	@Override
	protected void shuttlesort(int from[], int to[], final int low,
	        final int high) {
		// Sorting is handed to the tree's comparator. The range is filled with its own indices, so
		// the row order stays unchanged.
		tree.setComparator(new AggregateComparator(comparators,
		        columnDirections, columnOrder, getCurrentSort()));
		for (int i= low; i < high; ++i) {
			to[i]= i;
		}
	}

	protected class AggregateComparator
	        implements Comparator<Object> {
		private final Comparator<?>[] comparatorList;
		private final int[] compareOrder;
		private final int sortedColumn;

		@SuppressWarnings("unused")
		public AggregateComparator(final Comparator<?> comps[],
		        final boolean[] dirs, final int[] order, final int startCol) {
			super();
			comparatorList= comps;
			compareOrder= order;
			sortedColumn= startCol;
		}

		@SuppressWarnings({
		                  "unchecked",
		                  "rawtypes"
		})
		@Override
		public int compare(final Object o1, final Object o2) {
			int result= 0;
			// A TreeSorter is unwrapped, so column values come from the tree-table model beneath
			// it. Without a TreeTableModel, the nodes themselves are compared.
			TreeModel treeModel= tree.getModel();
			if (treeModel instanceof TreeSorter) {
				treeModel= ((TreeSorter) treeModel).getModel();
			}
			final TreeTableModel treeTableModel;
			if (treeModel instanceof TreeTableModel) {
				treeTableModel= (TreeTableModel) treeModel;
			} else {
				treeTableModel= null;
			}
			int col= sortedColumn;
			// Columns are tried in compareOrder until one differs or a negative entry ends the
			// list. col keeps the last column tried, and it picks the direction at the end; e.g.
			// order [2, -1] with equal values in column 2 ends with col -1.
			for (int i= 0; i < compareOrder.length && result == 0
			        && col >= 0; ++i) {
				col= compareOrder[i];
				final Comparator c;
				if (col >= 0 && col < comparatorList.length
				        && (c= comparatorList[col]) != null) {
					if (treeTableModel != null) {
						result =
						        c.compare(
						                treeTableModel.getValueAt(o1, col),
						                treeTableModel.getValueAt(o2, col));
					} else {
						result = c.compare(o1, o2);
					}
				}
			}
			// Ties between distinct objects fall back to natural order. For tree nodes they then
			// fall back to sibling index under a shared parent, or to the order of their parents.
			// A parentless node sorts before one with a parent, tree nodes sort before other
			// objects, and other objects sort by identity hash.
			if (result == 0 && o1 != null && !o1.equals(o2)) {
				if (o1 instanceof Comparable) {
					result= ((Comparable) o1).compareTo(o2);
				} else if (o2 instanceof Comparable) {
					result= ((Comparable) o2).compareTo(o1);
				}
				if (result == 0) {
					if (o1 instanceof TreeNode) {
						if (o2 instanceof TreeNode) {
							final TreeNode p1= ((TreeNode) o1).getParent();
							final TreeNode p2= ((TreeNode) o2).getParent();
							if (p1 != null) {
								if (p1.equals(p2)) {
									/**
									 * Note that numbers for index position
									 * returned by
									 * MutableTreeNode.getIndex(TreeNode) are
									 * tied to the underlying model of the
									 * parent.
									 */
									result =
									        p1.getIndex((TreeNode) o1)
									                - p2.getIndex((TreeNode) o2);
								} else {
									result= compare(p1, p2);
								}
							} else if (p2 != null) {
								result= -1;
							}
						} else {
							result= -1;
						}
					} else if (o2 instanceof TreeNode) {
						result= 1;
					} else {
						result = System.identityHashCode(o1) - System.identityHashCode(o2);
					}
				}
			}
		    final boolean direction;
		    // A negative col means no column applied, so the sorter's overall ascending flag sets
		    // the sign.
		    if (col >= 0) {
		        direction= TreeTableSorter.this.columnDirections[col];
		    } else {
		        direction= TreeTableSorter.this.ascending;
		    }
		    return direction ? result : -result;
		}
	}
}
