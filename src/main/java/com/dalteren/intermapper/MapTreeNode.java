/*
 * Abstract Swing tree node that keeps a parent link and a child list created on first insert, and
 * reports every structural change as tree-model events. Mutators such as insert, remove and clear
 * change the list under a lock on the list itself, then detach or attach the child and call the
 * static nodesWere/nodesChanged helpers outside the lock. The helpers build the path from the root
 * and call the fire methods, which pass each event up through every ancestor that is a
 * TreeModelEventFirer. A separate "opening" flag has its own monitor, and any change to it is
 * reported as a node change on the Swing event thread.
 */
package com.dalteren.intermapper;

import com.dalteren.CUtils;
import com.dalteren.gui.swing.TreeModelEventFirer;
import com.dalteren.util.IteratorEnumeration;

import java.awt.Component;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public abstract class MapTreeNode implements MutableTreeNode, TreeModelEventFirer, Iterable<MapTreeNode> {

	private List<MapTreeNode> children;

	private MutableTreeNode parent;

	protected MapTreeNode(MutableTreeNode parent, List<MapTreeNode> children) {
		this.parent = parent;
		this.children = children;
	}

	protected MapTreeNode(List<MapTreeNode> children) {
		this(null, children);
	}

	protected MapTreeNode(MutableTreeNode parent) {
		this(parent, null);
	}

	protected final boolean hasChild(MapTreeNode child) {
		return child != null && children != null && children.contains(child);
	}

	/**
	 * Expose the collection of child nodes.
	 * If there are no child nodes then the Iterator will have no elements.
	 * If the collection is modified independently then the Iterator behaviour is undefined.
	 */
	@Override
	public final Iterator<MapTreeNode> iterator() {
		return (children != null)
				? children.iterator()
				: new Iterator<MapTreeNode>() { // empty
					@Override
					public boolean hasNext() {
						return false;
					}
					@Override
					public MapTreeNode next() {
						throw new NoSuchElementException("Empty iterator for child nodes has no elements");
					}
				};
	}

	// node may be flagged as opening while it is being opened
	private static class Opening {
		private boolean value = false;
		private synchronized void set(boolean b) { value = b; }
		private synchronized boolean get()       { return value; }
	}
	/**
	 * The monitor of this instance also guards the compare-and-set in setOpening; Opening's
	 * synchronized methods re-enter it there.
	 */
	private final Opening opening = new Opening();

	public boolean isOpening() {
		// use mutually exclusive access to opening value
		return opening.get();
	}

	protected void setOpening(boolean b) {
		boolean changed;
		// Reading and writing under one lock means two threads setting the same value report only
		// one change.
		synchronized(opening) {
			if(opening.get() != b) {
				opening.set(b);
				changed = true;
			} else
				changed = false;
		}
		// The event is sent after the lock is released, so listeners never run while holding the
		// opening monitor.
		if(changed) {
			// if on Swing EDT can update the node now, otherwise queue the update on the EDT
			if(SwingUtilities.isEventDispatchThread())
				nodeChanged();
			else
				SwingUtilities.invokeLater(() -> nodeChanged());
		}
	}

	public abstract boolean isVisible();

	public abstract boolean isOpen();

	protected abstract Object openImpl(boolean doOpen) throws IOException;

	public abstract Object open(boolean doOpen) throws IOException;

	/**
	 * The lock is the child list object itself, which is why callers check children for null
	 * before synchronizing on it.
	 */
	protected final Object getLock() { return children; }

	public void add(MapTreeNode newChild) {
		// NOTE: null and existing children are ignored
		if (newChild != null && newChild.getParent() != this) {
			// Appends at the end; the child count is taken before the insert, so a node with three
			// children gets the new one at index 3.
			insert(newChild, getChildCount());
		}
	}

	public void clear() {
		if (children != null) {
			int[]    indices     = null;
			Object[] oldChildren = null;
			// Only the snapshot and the clear happen under the lock; detaching parents and firing
			// the event happen afterwards on the copied array.
			synchronized (getLock()) {
				int size = children.size();
				if (size > 0) {
					indices     = new int[size];
					oldChildren = children.toArray();
					children.clear();
				}
			}
			if (indices != null) {
				// Indices are simply 0..size-1, matching the positions the children held before
				// the list was cleared.
				for (int i = 0; i < indices.length; i++) {
					indices[i] = i;
					((MapTreeNode) oldChildren[i]).setParent(null);
				}
				nodesWereRemoved(this, indices, oldChildren);
			}
		}
	}

	public void dispose() {
		// NOTE: clear() notifies the view of the removed children, then the node is detached from its parent
		clear();
		removeFromParent();
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
		// NOTE: returns null, no custom renderer component
		return null;
	}

	public abstract Object getTableCellRendererValue(Component comp, JTable table, boolean isSelected, int row);

	public static TreeNode[] getPathToRoot(TreeNode node) {
		return getPathToRoot(node, 0);
	}

	/**
	 * Builds the parents of node up to and including the root node,
	 * where the original node is the last element in the returned array.
	 * The length of the returned array gives the node's depth in the
	 * tree.
	 */
	protected static TreeNode[] getPathToRoot(TreeNode aNode, int depth) {
		// Recursion counts the depth on the way up and allocates the array at the root's null
		// parent; for C under B under root A, the array has length 3 and A, B and C fill slots
		// 3-3=0, 3-2=1 and 3-1=2.
		TreeNode[] retNodes;
		if (aNode == null) {
			if (depth == 0) {
				return null;
			} else {
				retNodes = new TreeNode[depth];
			}
		} else {
			depth++;
			retNodes = getPathToRoot(aNode.getParent(), depth);
			retNodes[retNodes.length - depth] = aNode;
		}
		return retNodes;
	}

	public static final void nodeChanged(TreeNode node) {
		if (node != null) {
			TreeNode parent = node.getParent();
			if (parent != null) {
				int anIndex = parent.getIndex(node);
				// A node whose parent does not list it as a child fires nothing.
				if (anIndex != -1) {
					int[] cIndexs = new int[1];
					cIndexs[0] = anIndex;
					nodesChanged(parent, cIndexs, new TreeNode[] { node });
				}
			} else {
				// root node
				nodesChanged(node, null, null);
			}
		}
	}

	protected final void nodeChanged() {
		nodeChanged(this);
	}

	protected static void nodesWereInserted(MapTreeNode node, int[] childIndices, Object[] newChildren) {
		if (node != null && childIndices != null && childIndices.length > 0) {
			// When callers pass only indices, the children are read back from the node, so this
			// must run after the insertion.
			if (newChildren == null) {
				int cCount = childIndices.length;
				newChildren = new Object[cCount];
				for (int counter = 0; counter < cCount; counter++) {
					newChildren[counter] = node.getChildAt(childIndices[counter]);
				}
			}
			node.fireTreeNodesInserted(node, getPathToRoot(node), childIndices, newChildren);
		}
	}

	protected static void nodesWereRemoved(MapTreeNode node, int[] childIndices, Object[] removedChildren) {
		if (node != null && childIndices != null) {
			node.fireTreeNodesRemoved(node, getPathToRoot(node), childIndices, removedChildren);
		}
	}

	protected static void nodesChanged(TreeNode node, int[] childIndices, Object[] cChildren) {
		if (node != null) {
			// An empty index array fires nothing, while a null one reports a change to the node
			// itself with no child details.
			if (childIndices != null) {
				int cCount = childIndices.length;
				if (cCount > 0) {
					if (cChildren == null) {
						cChildren = new Object[cCount];
						for (int counter = 0; counter < cCount; counter++) {
							cChildren[counter] = node.getChildAt(childIndices[counter]);
						}
					}
					if (node instanceof TreeModelEventFirer) {
						((TreeModelEventFirer) node).fireTreeNodesChanged(node, getPathToRoot(node), childIndices, cChildren);
					}
				}
			} else if (node instanceof TreeModelEventFirer) {
				((TreeModelEventFirer) node).fireTreeNodesChanged(node, getPathToRoot(node), null, null);
			}
		}
	}

	@Override
	public void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] changedChildren) {
		// Events climb parent by parent with the original source and path unchanged; if no
		// ancestor is a TreeModelEventFirer, the event goes no further.
		TreeNode parentNode = getParent();
		if (parentNode instanceof TreeModelEventFirer) {
			((TreeModelEventFirer) parentNode).fireTreeNodesChanged(source, path, childIndices, changedChildren);
		}
	}

	@Override
	public void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices, Object[] changedChildren) {
		TreeNode parentNode = getParent();
		if (parentNode instanceof TreeModelEventFirer) {
			((TreeModelEventFirer) parentNode).fireTreeNodesInserted(source, path, childIndices, changedChildren);
		}
	}

	@Override
	public void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] removedChildren) {
		TreeNode parentNode = getParent();
		if (parentNode instanceof TreeModelEventFirer) {
			((TreeModelEventFirer) parentNode).fireTreeNodesRemoved(source, path, childIndices, removedChildren);
		}
	}

	@Override
	public void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] changedChildren) {
		TreeNode parentNode = getParent();
		if (parentNode instanceof TreeModelEventFirer) {
			((TreeModelEventFirer) parentNode).fireTreeStructureChanged(source, path, childIndices, changedChildren);
		}
	}

	@Override
	public TreeNode getChildAt(int index) {
		// With no list yet this returns null instead of throwing; with a list, an out-of-range
		// index throws from List.get.
		if (children != null) {
			synchronized (getLock()) {
				return children.get(index);
			}
		} else
			return null;
	}

	@Override
	public int getChildCount() {
		if (children != null) {
			synchronized (getLock()) {
				return children.size();
			}
		} else {
			return 0;
		}
	}

	@Override
	public TreeNode getParent() { return parent; }

	@Override
	public int getIndex(TreeNode node) {
		if (children == null) {
			return -1;
		} else {
			synchronized (getLock()) {
				return children.indexOf(node);
			}
		}
	}

	@Override
	public boolean getAllowsChildren() {
		// Every node accepts children, even when isLeaf reports true because the list is absent or
		// empty.
		return true;
	}

	@Override
	public boolean isLeaf() {
		return children == null || children.isEmpty();
	}

	@Override
	public void setUserObject(Object object) { /* NOTE: unsupported method - implementations should override if used */ }

	@Override
	public Enumeration<MapTreeNode> children() {
		if (children == null) {
			return CUtils.emptyEnumeration();
		}
		// The enumeration walks the live list without holding the lock.
		return new IteratorEnumeration<MapTreeNode>(children.iterator());
	}

	@Override
	public void insert(MutableTreeNode child, int index) {
		// A child that already has this node as its parent is left where it is, so re-inserting it
		// at another index does nothing.
		if (child.getParent() != this) {
			child.setParent(this);
			if (children == null)
				children = new LinkedList<>();

			synchronized (getLock()) {
				// The child must be a MapTreeNode because the list is typed to that class.
				children.add(index, (MapTreeNode)child);
			}
			nodesWereInserted(this, new int[] { index }, new Object[] { child });
		}
	}

	@Override
	public void remove(int index) {
		// Negative indices are ignored; when there is no list, getChildAt returns null, which the
		// next overload also ignores.
		if (index >= 0) {
			remove((MutableTreeNode)getChildAt(index));
		}
	}

	@Override
	public void remove(MutableTreeNode node) {
		if (children != null && node != null) {
			int index = -1;
			synchronized (getLock()) {
				// The index is taken under the same lock as the removal, so the event reports the
				// position the node held just before it left.
				index = children.indexOf(node);
				children.remove(node);
			}
			// A node that was not a child gives -1 here, so its parent link is left as it was and
			// no event fires.
			if (index >= 0) {
				node.setParent(null);
				nodesWereRemoved(this, new int[] { index }, new Object[] { node });
			}
		}
	}

	@Override
	public void removeFromParent() {
		MutableTreeNode parentNode = (MutableTreeNode)getParent();
		if (parentNode != null) {
			// For a MapTreeNode parent, this clears this node's parent link and fires the removal
			// from the parent's side.
			parentNode.remove(this);
		}
	}

	@Override
	public void setParent(MutableTreeNode newParent) {
		// Only the field changes; the parent's child list is updated by insert and remove, which
		// call this to keep both sides in step.
		parent = newParent;
	}

}
