/*
 * Puts a check-box column in front of a wrapped TreeTableModel's columns and keeps the checked
 * nodes as a set of keys from a pluggable KeyFactory. Other columns, tree queries and edits go to
 * the wrapped model, with the column index shifted down by one. It listens to the wrapped model,
 * re-fires that model's tree events with itself as source, and drops keys when nodes are removed
 * or the tree is emptied or re-rooted. Each selection change repaints the toggle column for the
 * node and its ancestors. ChangeListeners are then notified, once per adjusting batch. Without
 * folder selection only leaves hold keys, and a folder's state is derived from its children.
 */
package com.dalteren.gui.swing.treetable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The model is also iterable over the selected keys, and iteration walks the live selection set.
 */
public class TreeTableCheckListModel<T>
        extends AbstractTreeTableModel
        implements TreeModelListener, Iterable<T> {
	/**
	 * This is the index of the check column in this model, so wrapped column n appears here as n +
	 * 1.
	 */
	public static final int TOGGLE_COLUMN= 0;

	protected final TreeTableModel model;
	protected final KeyFactory<T> keyFactory;
	/**
	 * Holds the keys of checked nodes. Only leaves have keys unless folder selection is on, in
	 * which case folders also hold keys of their own.
	 */
	protected final Set<T> selectionModel= new HashSet<T>(128);
	/**
	 * When true, folders carry their own keys, and setDescendantsSelected marks a folder's whole
	 * subtree. When false, a folder stands for the leaves beneath it.
	 */
	protected boolean foldersHaveSelection= false;
	/**
	 * While true, change notices are held back, and fireStateChangeWhenDoneAdjusting records that
	 * one is owed.
	 */
	protected boolean selectionAdjusting;
	protected boolean fireStateChangeWhenDoneAdjusting;

	/**
	 * Keys are compared with equals and hashCode inside a HashSet, so repeated calls for the same
	 * node must yield equal keys for a check to stick.
	 */
	public static interface KeyFactory<T> {
		public T createKey(final Object element);

		public T createKey(final Object[] elementPath,
		        final Object element);

		/**
		 * Builds a child key from its parent's key; it is used when walking a subtree downward or
		 * deselecting a removed branch.
		 */
		public T createKey(T parentKey, final Object element);

		public T createKey(T parentKey,
		        final Object[] elementPath, final Object element);
	}

	/**
	 * The default key is the array of user objects from the root to the node, compared element by
	 * element, so two nodes with equal user-object paths share a key.
	 */
	public static class SelectionKey {
		/**
		 * Every overload funnels into the four-argument form. Because the element is cast to
		 * DefaultMutableTreeNode, this factory needs trees built from that node type.
		 */
		private static final KeyFactory<SelectionKey> FACTORY= new KeyFactory<SelectionKey>() {
			@Override
			public SelectionKey createKey(final Object element) {
				return createKey(null, null, element);
			}

			@Override
			public SelectionKey createKey(final Object[] elementPath,
			        final Object element) {
				return createKey(null, elementPath, element);
			}

			@Override
			public SelectionKey createKey(SelectionKey parentKey,
			        final Object element) {
				return createKey(parentKey, null, element);
			}

			@Override
			public SelectionKey createKey(SelectionKey parentKey,
			        final Object[] elementPath, final Object element) {
				SelectionKey key= null;
				// With a parent key, the child key is the parent's path plus the element's user
				// object, e.g. [A, B] and C give [A, B, C]. Without a parent key, the node's full
				// user-object path is used. With a null element and no parent, the key is null.
				if (parentKey != null) {
					key=
					        new SelectionKey(parentKey, ((DefaultMutableTreeNode) element).getUserObject());
				} else if (element != null) {
					key=
					        new SelectionKey(((DefaultMutableTreeNode) element).getUserObjectPath());
				}
				return key;
			}
		};

		private final Object[] path;
		private final Object userObject;

		public static KeyFactory<SelectionKey> getFactory() {
			return FACTORY;
		}

		/**
		 * The array is taken as is, and its last element becomes the user object. An empty or null
		 * path leaves the user object null.
		 */
		SelectionKey(Object[] keyPath) {
			path= keyPath;
			if (path != null && path.length > 0) {
				userObject= path[path.length - 1];
			} else {
				userObject= null;
			}
		}

		/**
		 * Appends the node to a copy of the parent's path, so the parent key is not changed; e.g.
		 * parent path [A, B] and node C give [A, B, C]. Without a parent, the path is just [C].
		 */
		SelectionKey(SelectionKey parentKey, final Object node) {
			int oldPathLen= 0;
			Object[] newPath= null;
			if (parentKey != null) {
				oldPathLen= parentKey.path.length;
				newPath= new Object[oldPathLen + 1];
				System.arraycopy(parentKey.path, 0, newPath, 0, oldPathLen);
			} else {
				newPath= new Object[1];
			}
			path= newPath;
			newPath[newPath.length - 1]= node;
			userObject= node;
		}

		@Override
		public int hashCode() {
			// Hash and equality both use only the path, so they agree with each other.
			return Arrays.hashCode(path);
		}

		@Override
		public boolean equals(final Object o) {
			return (o instanceof SelectionKey)
			        && Arrays.equals(path, ((SelectionKey) o).path);
		}

		@Override
		public String toString() {
			return String.valueOf(getUserObject());
		}

		public Object getUserObject() {
			return userObject;
		}

		public Object[] getPath() {
			// Returns a copy, so callers cannot alter the array that a stored key's hash code
			// depends on.
			return path.clone();
		}
	}

	/**
	 * Registers with the wrapped model at once, so removals and structure changes there prune the
	 * selection from construction on.
	 */
	public TreeTableCheckListModel(TreeTableModel ttm, KeyFactory<T> factory) {
		super(ttm.getRoot());
		model= ttm;
		model.addTreeModelListener(this);
		keyFactory= factory;
	}

	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l) {
		listenerList.remove(ChangeListener.class, l);
	}

	/**
	 * Gets the root attribute of the TreeModel object
	 * 
	 * @return The root value
	 */
	@Override
	public Object getRoot() {
		return model.getRoot();
	}

	/**
	 * Gets the child attribute of the TreeModel object
	 * 
	 * @return The child value
	 */
	@Override
	public Object getChild(Object parent, int index) {
		return model.getChild(parent, index);
	}

	/**
	 * Gets the childCount attribute of the TreeModel object
	 * 
	 * @return The childCount value
	 */
	@Override
	public int getChildCount(Object parent) {
		return model.getChildCount(parent);
	}

	/**
	 * Gets the leaf attribute of the TreeModel object
	 * 
	 * @return The leaf value
	 */
	@Override
	public boolean isLeaf(Object node) {
		return model.isLeaf(node);
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		model.valueForPathChanged(path, newValue);
	}

	/**
	 * Gets the indexOfChild attribute of the TreeModel object
	 * 
	 * @return The indexOfChild value
	 */
	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return model.getIndexOfChild(parent, child);
	}

	/**
	 * Gets the columnCount attribute of the AbstractTreeTableModel object
	 * 
	 * @return The columnCount value
	 */
	@Override
	public int getColumnCount() {
		// Adds one column for the check boxes; e.g. a wrapped model with 3 columns gives 4 here.
		return model.getColumnCount() + 1;
	}

	/**
	 * Gets the columnName attribute of the AbstractTreeTableModel object
	 * 
	 * @return The columnName value
	 */
	@Override
	public String getColumnName(int column) {
		String name;
		if (column == TOGGLE_COLUMN) {
			name= "";
		} else {
			// Shifts back to the wrapped model's numbering, so column 2 here is column 1 there.
			name= model.getColumnName(column - 1);
		}
		return name;
	}

	/**
	 * Gets the columnClass attribute of the AbstractTreeTableModel object
	 * 
	 * @return The columnClass value
	 */
	@Override
	public Class<?> getColumnClass(int column) {
		Class<?> clazz;
		if (column == TOGGLE_COLUMN) {
			clazz= Boolean.class;
		} else {
			clazz= model.getColumnClass(column - 1);
		}
		return clazz;
	}

	/**
	 * Gets the valueAt attribute of the AbstractTreeTableModel object
	 * 
	 * @return The valueAt value
	 */
	@Override
	public Object getValueAt(Object node, final int column) {
		Object value;
		if (column == TOGGLE_COLUMN) {
			// isSelected may return null for a partly checked folder, which gives the toggle
			// column three states. Nodes that are not TreeNodes always read as unchecked.
			value=
			        (node instanceof TreeNode) ? isSelected((TreeNode) node)
			                : Boolean.FALSE;
		} else {
			value= model.getValueAt(node, column - 1);
		}
		return value;
	}

	/**
	 * Gets the cellEditable attribute of the AbstractTreeTableModel object
	 * 
	 * @return The cellEditable value
	 */
	@Override
	public boolean isCellEditable(Object node, final int column) {
		// The check column is always editable, whatever the wrapped model says.
		return column == TOGGLE_COLUMN
		        || model.isCellEditable(node, column - 1);
	}

	/**
	 * Sets the valueAt attribute of the AbstractTreeTableModel object
	 */
	@Override
	public void setValueAt(Object aValue, Object node, final int column) {
		if (column == TOGGLE_COLUMN) {
			// Only Boolean.TRUE checks the node; null or any other value unchecks it. The node
			// must be a TreeNode or the cast fails.
			setSelected((TreeNode) node, Boolean.TRUE.equals(aValue));
		} else {
			model.setValueAt(aValue, node, column - 1);
		}
	}

	@Override
	public Iterator<T> iterator() {
		// Iterates the live selection set rather than a snapshot.
		return selectionModel.iterator();
	}

	@Override
	public void treeNodesChanged(TreeModelEvent e) {
		// Re-fires with this model as source, so views bound to it see the change.
		fireTreeNodesChanged(this, e.getPath(), e.getChildIndices(),
		        e.getChildren());
	}

	@Override
	public void treeNodesInserted(TreeModelEvent e) {
		fireTreeNodesInserted(this, e.getPath(), e.getChildIndices(),
		        e.getChildren());
	}

	@Override
	public void treeNodesRemoved(TreeModelEvent e) {
		// path leads to the parent of the removed nodes, and children holds the removed nodes
		// themselves.
		final Object[] path= e.getPath();
		final Object[] children= e.getChildren();
		fireTreeNodesRemoved(this, path, e.getChildIndices(), children);
		// Removing the root's last child empties the tree, so all keys are dropped at once.
		if (path.length == 1
		        && model.getChildCount(model.getRoot()) == 0) {
			clearSelection();
		} else {
			// In folder mode, each removed child's subtree is unchecked through
			// setDescendantsSelected, which takes the parent key from path's last element and
			// fires its own notices. Otherwise, deselectRemoved drops the keys, and one notice
			// goes out per child that held any.
			for (final Object child : children) {
				if (foldersHaveSelections()) {
					setDescendantsSelected(path, (TreeNode) child, false);
				} else if (deselectRemoved(
				        getSelectionKey((TreeNode) path[path.length - 1]), (TreeNode) child)) {
					fireStateChangedIfNotAdjusting();
				}
			}
		}
	}

	/**
	 * Removes the key of the node and of every descendant, building each child's key from its
	 * parent's key. It reports whether any key was in the set.
	 */
	private boolean deselectRemoved(final T parentKey, final TreeNode node) {
		final T key= getSelectionKey(parentKey, node);
		boolean changed= selectionModel.remove(key);
		for (int i= 0; i < node.getChildCount(); ++i) {
			changed|= deselectRemoved(key, node.getChildAt(i));
		}
		return changed;
	}

	@Override
	public void treeStructureChanged(TreeModelEvent e) {
		final Object[] path= e.getPath();
		// A one-element path means the change is at the top. If it names an object other than the
		// current root, or the root has no children, every key is dropped before the event is
		// passed on.
		if (path != null
		        && path.length == 1
		        && (path[0] != getRoot() || model.getChildCount(model.getRoot()) == 0)) {
			clearSelection();
		}
		fireTreeStructureChanged(this, e.getPath(), e.getChildIndices(),
		        e.getChildren());
	}

	/**
	 * A call with the current value does nothing. Leaving adjusting mode fires a single notice if
	 * any change was recorded during it, then clears the record.
	 */
	public void setSelectionIsAdjusting(final boolean b) {
		if (b == selectionAdjusting) {
			return;
		}
		selectionAdjusting= b;
		if (!selectionAdjusting && fireStateChangeWhenDoneAdjusting) {
			fireStateChangedIfNotAdjusting();
		}
		fireStateChangeWhenDoneAdjusting= false;
	}

	public boolean isSelectionAdjusting() {
		return selectionAdjusting;
	}

	/**
	 * Sets the foldersHaveSelections attribute
	 * 
	 * @param b
	 *            The new foldersHaveSelections value
	 */
	public void setFoldersHaveSelections(boolean b) {
		// Changing this mode leaves stored keys as they are and fires nothing.
		foldersHaveSelection= b;
	}

	/**
	 * Gets the foldersHaveSelections attribute
	 * 
	 * @return The foldersHaveSelections value
	 */
	public boolean foldersHaveSelections() {
		return foldersHaveSelection;
	}

	public void clearSelection() {
		// Fires only if the set held anything before clearing.
		int oldCount= getSelectedNodeCount();
		selectionModel.clear();
		if (oldCount > getSelectedNodeCount()) {
			fireStateChangedIfNotAdjusting();
		}
	}

	public void selectAll() {
		final Object rootNode= getRoot();
		if (rootNode instanceof TreeNode) {
			// Checks the whole tree from the root, and does nothing if the root is not a TreeNode.
			setDescendantsSelected((TreeNode) rootNode, true);
		}
	}

	/**
	 * Returns TRUE, FALSE, or null for a folder with mixed children. A leaf reads its own key. In
	 * folder mode, a folder holding its own key reads TRUE; otherwise its children are scanned,
	 * recursively, to derive the state.
	 */
	public Boolean isSelected(final TreeNode node) {
		Boolean b= null;
		if (isLeaf(node)) {
			b= isSelectedLeaf(node);
		} else {
			Boolean sel= null;
			if (foldersHaveSelections()) {
				sel= selectionModel.contains(getSelectionKey(node));
			}
			if (sel == null || !sel.booleanValue()) {
				final Enumeration<?> children= node.children();
				int numSelected= 0;
				int numPartial= 0;
				int numChildren= 0;
				// The scan stops at the first partial child, or as soon as both checked and
				// unchecked children have been seen. E.g. after a checked child and then an
				// unchecked one, numSelected is 1 of 2 and the loop ends.
				while ((numSelected == 0 || numSelected == numChildren)
					&& numPartial == 0 && children.hasMoreElements()) {
					final TreeNode child=
					        (TreeNode) children.nextElement();
					++numChildren;
					sel= isSelected(child);
					if (sel == null) {
						++numPartial;
					} else if (sel.booleanValue()) {
						++numSelected;
					}
				}
				// No checked and no partial child reads FALSE, which includes a folder with no
				// children. All children checked reads TRUE only without folder mode. Every other
				// case leaves b null, meaning partly checked; in folder mode this includes an
				// unchecked folder whose children are all checked.
				if (numSelected == 0 && numPartial == 0) {
					b= Boolean.FALSE;
				} else if (numChildren == numSelected
				        && !foldersHaveSelections()) {
					b= Boolean.TRUE;
				}
			} else {
				b= sel;
			}
		}
		return b;
	}

	public Boolean isSelectedLeaf(final TreeNode node) {
		Boolean selected= selectionModel.contains(getSelectionKey(node));
		if (selected == null) {
			selected= Boolean.FALSE;
		}
		return selected;
	}

	public void setSelected(TreeNode node, boolean b) {
		// Notifies ChangeListeners only when some key was actually added or removed.
		if (selectNode(node, b)) {
			fireStateChangedIfNotAdjusting();
		}
	}

	public void setDescendantsSelected(TreeNode node, boolean b) {
		// With no path, the parent key is whatever the factory makes from a null path and a null
		// node.
		setDescendantsSelected(null, node, b);
	}

	/**
	 * Gets the selectedNodeCount attribute
	 * 
	 * @return The selectedNodeCount value
	 */
	public int getSelectedNodeCount() {
		return selectionModel.size();
	}

	/**
	 * Gets the selectedNodes attribute
	 * 
	 * @return The selectedNodes value
	 */
	public Iterator<T> getSelectedNodes() {
		return iterator();
	}

	protected T getSelectionKey(final TreeNode node) {
		return keyFactory.createKey(node);
	}

	protected T getSelectionKey(final Object[] path, final TreeNode node) {
		return keyFactory.createKey(path, node);
	}

	protected T getSelectionKey(final T parentKey, final TreeNode node) {
		return keyFactory.createKey(parentKey, node);
	}

	/**
	 * Notify listeners that we have changed.
	 * 
	 * @see #addChangeListener
	 */
	protected void fireStateChangedIfNotAdjusting() {
		// While adjusting, the notice is only recorded, and setSelectionIsAdjusting(false) sends
		// it later.
		if (isSelectionAdjusting()) {
			fireStateChangeWhenDoneAdjusting= true;
		} else {
			fireStateChangedImpl();
		}
	}

	protected void fireStateChangedImpl() {
		// Guaranteed to return a non-null array
		final Object[] listeners=
		        listenerList.getListeners(ChangeListener.class);
		// Process the listeners last to first, notifying
		// those that are interested in this event
		ChangeEvent e= null;
		for (int i= listeners.length - 1; i >= 0; --i) {
			if (e == null) {
				e= new ChangeEvent(this);
			}
			((ChangeListener) listeners[i]).stateChanged(e);
		}
	}

	/**
	 * Without folder mode a folder has no key, so the call recurses to every leaf beneath it and
	 * reports whether any leaf changed. Leaves, and folders in folder mode, add or remove their
	 * own key.
	 */
	protected boolean selectNode(final TreeNode node, final boolean b) {
		boolean selectionChanged= false;
		if (!isLeaf(node) && !foldersHaveSelections()) {
			final Enumeration<?> children= node.children();
			while (children.hasMoreElements()) {
				final TreeNode child= (TreeNode) children.nextElement();
				selectionChanged|= selectNode(child, b);
			}
		} else {
			final T key= getSelectionKey(node);
			boolean wasSelected;
			if (b) {
				// add returns false if the key was already present, so wasSelected is its inverse;
				// remove returns true if the key was present.
				wasSelected= !selectionModel.add(key);
			} else {
				wasSelected= selectionModel.remove(key);
			}
			// True only when membership actually changed. Events go out for the node and for each
			// ancestor, so the check column repaints the derived folder states. A node without a
			// parent gets no such events.
			if (wasSelected != b) {
				TreeNode parent= node.getParent();
				if (parent != null) {
				int[] childIndices=
				        new int[] { getIndexOfChild(parent, node) };
				TreeNode[] children= new TreeNode[] { node };
				fireTreeTableChanged(this, new int[] { TOGGLE_COLUMN },
				        AbstractTreeTableModel.getPathToRoot(parent),
				        childIndices, children);
				TreeNode grandparent= parent.getParent();
				// Each step fires for an ancestor's row under its own parent. The walk ends with
				// the root's child, and the root row itself gets no event.
				while (grandparent != null) {
					childIndices =
					        new int[] { getIndexOfChild(grandparent, parent) };
					children = new TreeNode[] { parent };
					fireTreeTableChanged(this, new int[] { TOGGLE_COLUMN },
					        AbstractTreeTableModel.getPathToRoot(grandparent),
					        childIndices, children);
					parent = grandparent;
					grandparent = grandparent.getParent();
				}
				}
				selectionChanged= true;
			}
		}
		return selectionChanged;
	}

	/**
	 * When given, path ends with the node's parent. Its last element becomes the parent node, and
	 * the rest is the path passed to the factory; e.g. [R, F] gives parent node F and path [R]. In
	 * folder mode the subtree is walked by selectDescendantsImpl; otherwise selectNode does the
	 * work.
	 */
	protected void setDescendantsSelected(final Object[] path,
	        final TreeNode node, final boolean b) {
		boolean selectionChanged= false;
		if (foldersHaveSelections()) {
			Object[] pPath= null;
			TreeNode pNode= null;
			if (path != null && path.length > 0) {
				pPath= new Object[path.length - 1];
				System.arraycopy(path, 0, pPath, 0, pPath.length);
				final Object parentObject= path[path.length - 1];
				if (parentObject instanceof TreeNode) {
					pNode= (TreeNode) parentObject;
				}
			} else {
				pPath= null;
			}
			selectionChanged=
			        selectDescendantsImpl(getSelectionKey(pPath, pNode),
			                node, b);
			// Ancestors are repainted as in selectNode, but once for the whole subtree rather than
			// once per key.
			if (selectionChanged) {
				TreeNode parent= node.getParent();
				if (parent != null) {
					int[] childIndices= null;
					TreeNode[] children= null;
					childIndices =
					        new int[] { getIndexOfChild(parent, node) };
					children = new TreeNode[] { node };
					fireTreeTableChanged(this, new int[] { TOGGLE_COLUMN },
					        AbstractTreeTableModel.getPathToRoot(parent),
					        childIndices, children);
					TreeNode grandparent= parent.getParent();
					while (grandparent != null) {
						childIndices =
						        new int[] { getIndexOfChild(grandparent, parent) };
						children = new TreeNode[] { parent };
						fireTreeTableChanged(
						        this,
						        new int[] { TOGGLE_COLUMN },
						        AbstractTreeTableModel.getPathToRoot(grandparent),
						        childIndices, children);
						parent = grandparent;
						grandparent = grandparent.getParent();
					}
				}
			}
		} else {
			selectionChanged= selectNode(node, b);
		}
		// Sends one change notice for the whole call.
		if (selectionChanged) {
			fireStateChangedIfNotAdjusting();
		}
	}

	/**
	 * In folder mode, sets the node's key and then recurses into every child with the node's key
	 * as parent key, so each descendant's key is built from its parent's key. It returns whether
	 * anything in the subtree changed.
	 */
	protected boolean selectDescendantsImpl(final T parentKey,
	        final TreeNode node, final boolean b) {
		boolean selectionChanged= false;
		if (foldersHaveSelections()) {
			final T key= getSelectionKey(parentKey, node);
			boolean wasSelected;
			if (b) {
				wasSelected= !selectionModel.add(key);
			} else {
				wasSelected= selectionModel.remove(key);
			}
			selectionChanged= (wasSelected != b);
			// Visit the children (to flush them out)
			final int numChildren= node.getChildCount();
			int[] indices= new int[numChildren];
			final List<TreeNode> children=
			        new ArrayList<TreeNode>(numChildren);
			int j= 0;
			for (int i= 0; i < numChildren; ++i) {
				final TreeNode child= node.getChildAt(i);
				// Children are always visited, even if the node itself was already in the wanted
				// state.
				if (selectDescendantsImpl(key, child, b)) {
					indices[j++]= i;
					children.add(child);
					selectionChanged= true;
				}
			}
			final int numChangedChildren= children.size();
			if (numChangedChildren > 0) {
				// Trims the index array to the changed children; e.g. 4 children with changes at 1
				// and 3 give [1, 3].
				if (numChangedChildren < indices.length) {
					int[] tmp= new int[numChangedChildren];
					System.arraycopy(indices, 0, tmp, 0,
					        numChangedChildren);
					indices= tmp;
				}
				// Fires one event for all of the node's changed children, so the rows below the
				// node repaint together.
				fireTreeTableChanged(this, new int[] { TOGGLE_COLUMN },
				        AbstractTreeTableModel.getPathToRoot(node),
				        indices, children.toArray(new TreeNode[children.size()]));
			}
		} else {
			// Without folder mode this is the same as selectNode, which fires its own per-leaf
			// events.
			selectionChanged= selectNode(node, b);
		}
		return selectionChanged;
	}

	/**
	 * Creates a new TreeTableCheckListModel object, using SelectionKey
	 * as the identifier for each tree node.
	 * 
	 * @param model
	 *            The tree model.
	 */
	public static TreeTableCheckListModel<SelectionKey> getDefaultTreeTableCheckListModel(
	        TreeTableModel model) {
		// Uses SelectionKey, whose factory expects DefaultMutableTreeNode nodes.
		return new TreeTableCheckListModel<SelectionKey>(model,
		        SelectionKey.getFactory());
	}
}
