/*
 * Base of tree table models. It stores the root and implements the TreeModel parts that need
 * nothing beyond a subclass's getChild and getChildCount. Events go out through one
 * EventListenerList: the four tree event methods all lead into fireTreeModelEvent, which picks the
 * callback from a type code, while fireTreeTableChanged sends the column-aware
 * TreeTableModelEvents. Each builds its event only when a listener of its type is registered, and
 * shares that one event among all such listeners. getPathToRoot builds the root-first TreeNode
 * path that subclasses need when they fire events.
 */
package com.dalteren.gui.swing.treetable;

import java.util.LinkedList;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Base class for TreeTableModels. It keeps the root and the listeners, and sends the tree model
 * events and the TreeTableModelEvents that subclasses ask for. Subclasses supply the children and
 * the columns.
 */
public abstract class AbstractTreeTableModel
        implements TreeTableModel {
	/**
	 * The root node. Subclasses may assign it after the constructor has run.
	 */
	protected Object root;

	/**
	 * Holds the TreeModelListeners and TreeTableModelListeners, and any other listener type a
	 * subclass adds.
	 */
	protected EventListenerList listenerList= new EventListenerList();

	public AbstractTreeTableModel(final Object root) {
		this.root= root;
	}

	@Override
	public Object getRoot() {
		return root;
	}

	/**
	 * A node with no children is a leaf.
	 */
	@Override
	public boolean isLeaf(final Object node) {
		// Leaf status follows the current child count. A node that could hold children but has
		// none shows no expand handle.
		return getChildCount(node) == 0;
	}

	/**
	 * Values are changed through setValueAt, so by default this does nothing.
	 */
	@Override
	public void valueForPathChanged(final TreePath path, final Object newValue) {
	}

	/**
	 * Searches the children of parent for one equal to child. Returns -1 when either is null or
	 * child is not found.
	 */
	@Override
	public int getIndexOfChild(final Object parent, final Object child) {
		// A null parent or child skips the search and returns -1.
		if (parent != null && child != null) {
			final int count= getChildCount(parent);
			for (int i= 0; i < count; i++) {
				// equals is used rather than identity, so an equal but distinct node object
				// matches. The first equal child wins.
				if (child.equals(getChild(parent, i))) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public Class<?> getColumnClass(final int column) {
		// Every column reports Object, so no column counts as the tree column until a subclass
		// returns TreeTableModel.class for it.
		return Object.class;
	}

	/**
	 * Only the tree column is editable by default. The table's editor of that column hands mouse
	 * events to the tree, so this keeps the nodes expandable by clicking.
	 */
	@Override
	public boolean isCellEditable(final Object node, final int column) {
		return getColumnClass(column) == TreeTableModel.class;
	}

	@Override
	public void setValueAt(final Object value, final Object node, final int column) {
	}

	@Override
	public void addTreeModelListener(final TreeModelListener l) {
		listenerList.add(TreeModelListener.class, l);
	}

	@Override
	public void removeTreeModelListener(final TreeModelListener l) {
		listenerList.remove(TreeModelListener.class, l);
	}

	@Override
	public void addTreeTableModelListener(final TreeTableModelListener l) {
		listenerList.add(TreeTableModelListener.class, l);
	}

	@Override
	public void removeTreeTableModelListener(final TreeTableModelListener l) {
		listenerList.remove(TreeTableModelListener.class, l);
	}

	/**
	 * Tells the listeners that the children at childIndices under path have changed. A null
	 * childIndices means the node at path itself changed.
	 */
	protected void fireTreeNodesChanged(final Object source, final Object[] path,
	        final int[] childIndices, final Object[] children) {
		// Type 0 selects treeNodesChanged in fireTreeModelEvent.
		fireTreeModelEvent(0, source, path, childIndices, children);
	}

	/**
	 * Tells the listeners that children were inserted at childIndices, given in ascending order,
	 * under path.
	 */
	protected void fireTreeNodesInserted(final Object source, final Object[] path,
	        final int[] childIndices, final Object[] children) {
		fireTreeModelEvent(1, source, path, childIndices, children);
	}

	/**
	 * Tells the listeners that children were removed from childIndices, their indices before the
	 * removal in ascending order, under path.
	 */
	protected void fireTreeNodesRemoved(final Object source, final Object[] path,
	        final int[] childIndices, final Object[] children) {
		fireTreeModelEvent(2, source, path, childIndices, children);
	}

	/**
	 * Tells the listeners that everything below path has changed.
	 */
	protected void fireTreeStructureChanged(final Object source, final Object[] path,
	        final int[] childIndices, final Object[] children) {
		fireTreeModelEvent(3, source, path, childIndices, children);
	}

	/**
	 * Tells the TreeTableModelListeners that the given columns of the children under path have
	 * changed. A source that is no TreeTableModel is replaced by this model.
	 */
	protected void fireTreeTableChanged(final Object source, final int[] columns,
	        final Object[] path, final int[] childIndices, final Object[] children) {
		final Object[] listeners= listenerList.getListenerList();
		TreeTableModelEvent e= null;
		// Last to first, as the listeners were added; the event is made only if someone listens.
		for (int i= listeners.length - 2; i >= 0; i-= 2) {
			if (listeners[i] == TreeTableModelListener.class) {
				if (e == null) {
					e= new TreeTableModelEvent(
					        source instanceof TreeTableModel ? (TreeTableModel) source : this,
					        columns, path, childIndices, children);
				}
				((TreeTableModelListener) listeners[i + 1]).treeTableChanged(e);
			}
		}
	}

	/**
	 * The type codes are 0 changed, 1 inserted, 2 removed, and anything else a structure change.
	 */
	private void fireTreeModelEvent(final int type, final Object source, final Object[] path,
	        final int[] childIndices, final Object[] children) {
		final Object[] listeners= listenerList.getListenerList();
		TreeModelEvent e= null;
		for (int i= listeners.length - 2; i >= 0; i-= 2) {
			if (listeners[i] == TreeModelListener.class) {
				if (e == null) {
					// The event keeps the arrays exactly as given. With null childIndices and
					// children it describes the node at path, or the whole subtree for a structure
					// change.
					e= new TreeModelEvent(source, path, childIndices, children);
				}
				final TreeModelListener l= (TreeModelListener) listeners[i + 1];
				switch (type) {
				case 0:
					l.treeNodesChanged(e);
					break;
				case 1:
					l.treeNodesInserted(e);
					break;
				case 2:
					l.treeNodesRemoved(e);
					break;
				default:
					l.treeStructureChanged(e);
					break;
				}
			}
		}
	}

	/**
	 * Returns the nodes from the root down to and including node, or null for a null node.
	 */
	public static TreeNode[] getPathToRoot(TreeNode node) {
		if (node == null) {
			return null;
		}
		final LinkedList<TreeNode> path= new LinkedList<TreeNode>();
		// The loop walks up through getParent and adds each node at the front, so the array starts
		// at the root. For example, leaf c under b under root a gives [a, b, c].
		for (; node != null; node= node.getParent()) {
			path.addFirst(node);
		}
		return path.toArray(new TreeNode[path.size()]);
	}
}
