/*
 * Arranges device list entries from a DeviceList into a Swing tree-table, placing each entry under
 * folder nodes named by the levels of its separator-split path. The inner root node class does the
 * work. It turns list additions, removals and content changes into node inserts, removals and
 * merges, creates missing folders, and fires the matching tree-model events.
 * TreeModelEventPrototype groups affected nodes by their parent so that one event can be fired per
 * parent. DeviceTreeNode is the node type that holds one entry, and a member probe's node refuses
 * children.
 */
package com.dalteren.intermapper.vertexlist;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.swing.DetailedListEvent;
import com.dalteren.gui.swing.TreeSorter;
import com.dalteren.gui.swing.treetable.DefaultListTreeTableModel;
import com.dalteren.gui.swing.treetable.ListTreeTableModel;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.TreeListEntry;
import com.dalteren.util.EmptyIterator;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A tree hierarchy of DeviceListEntrys built on top of a DeviceList.
 */
public class DeviceTreeTableModel extends DefaultListTreeTableModel
{
	public DeviceTreeTableModel() {
		this(new DeviceList());
	}


	public DeviceTreeTableModel(DeviceList dlm) {
		// "/" is the node separator. Entry paths are split on it into folder levels, so "A/B"
		// means folder A, then folder B.
		super(dlm, "/");
	}


	/**
	 * Delegates to the node itself, so any node without children is
	 * regarded as a leaf.
	 * 
	 * @param node
	 *            the node to check
	 * @return true if <tt>node</tt> is a leaf, false otherwise
	 */
	public boolean isLeaf(Object node) {
		return ((TreeNode) node).isLeaf();
	}


	/**
	 * Returns the ListEntry for the TreeNode, even if the node's user object is
	 * <i>not</i> a ListEntry.
	 * 
	 * @param node
	 *            the tree node
	 * @return the entry that corresponds to the given tree node
	 */
	public final ListEntry getListEntry(TreeNode node) {
		// A DeviceTreeNode holds its entry directly. Any other node falls back to the superclass
		// lookup.
		if (node instanceof DeviceTreeNode) {
			return ((DeviceTreeNode) node).getListEntry();
		}
		return super.getListEntry(node);
	}


	protected TreeNode createRootNode(ListModel list, String sep) {
		return new AbstractDeviceTreeRootNode((DeviceList) list, sep);
	}


	protected MutableTreeNode createNode(Object value) {
		// The value must be a TreeListEntry; any other type fails here with a ClassCastException.
		return new DeviceTreeNode((TreeListEntry) value);
	}


	/**
	 * Only a DeviceListEntry can be a member probe. A probe's node accepts no children, and its
	 * visibility follows its parent's entry instead of its own.
	 */
	protected static boolean isMemberProbe(ListEntry entry) {
		return entry instanceof DeviceListEntry
				&& ((DeviceListEntry) entry).isMemberProbe();
	}


	/**
	 * Root of the tree. It receives list events, places entries by path, and fires all tree-model
	 * events for this model.
	 */
	protected class AbstractDeviceTreeRootNode extends
			ListTreeRootNode
	{
		public AbstractDeviceTreeRootNode(final DeviceList list, final String sep) {
			super(list, sep);
			// The root gets its own entry so that getListEntry(root) works and its ID can be
			// compared against the leading level of a path.
			setUserObject(new DeviceListEntry(null, null, "", null));
		}


		/**
		 * A DetailedListEvent already carries the changed entries. Otherwise the entries are read
		 * from the source list over the index range, swapping the bounds if they are reversed, so
		 * indices 5 and 2 read entries 2 to 5, four in all.
		 */
		public void contentsChanged(ListDataEvent e) {
			Object[] entries;
			if (e instanceof DetailedListEvent) {
				entries = ((DetailedListEvent) e).getEntries();
			}
			else {
				int first = e.getIndex0();
				int last = e.getIndex1();
				if (first > last) {
					int tmp = last;
					last = first;
					first = tmp;
				}
				entries = new Object[last - first + 1];
				final ListModel list = (ListModel) e.getSource();
				for (int i = first; i <= last; i++) {
					entries[i - first] = list.getElementAt(i);
				}
			}

			// getChildEvent finds or creates nested prototypes along each node's ancestry. Nodes
			// not in the tree are skipped, and the whole batch goes out as one event per parent.
			TreeModelEventPrototype changedNodes = new TreeModelEventPrototype(
					getRoot());
			for (int i = 0; i < entries.length; i++) {
				ListEntry entry = (ListEntry) entries[i];
				TreeNode node = getNode(entry);
				if (node != null) {
					TreeNode parentNode = node.getParent();
					changedNodes.getChildEvent(parentNode).addChild(node);
				}
			}
			fireNodesChanged(changedNodes);
		}


		/**
		 * Tree entries are wrapped in a new node and placed by their own path. Any other object is
		 * handed to the superclass.
		 */
		public MutableTreeNode addNode(Object obj) {
			MutableTreeNode node;
			if (obj instanceof TreeListEntry) {
				node = addNode(DeviceTreeTableModel.this.createNode(obj), ((TreeListEntry) obj).getPath());
			}
			else {
				node = super.addNode(obj);
			}
			return node;
		}


		/**
		 * Returns the node now holding the entry: the new node, an existing node it was merged
		 * into or matched as a duplicate, or null if the target parent refuses children. When the
		 * path equals the entry's own ID, the entry goes straight under the root.
		 */
		public MutableTreeNode addNode(MutableTreeNode newNode, String path) {
			/*
			 * Step 1: insert into the tree based on path, creating any missing
			 * folders along the way.
			 */
			TreeListEntry entry = (TreeListEntry) DeviceTreeTableModel.this.getListEntry(newNode);
			MutableTreeNode parentNode = this;
			if (entry != null && path != null && !path.equals(entry.getID())) {
				String[] levels = path.split(nodeSeparator);
				if (levels.length > 0) {
					int i = 0;
					String folder = levels[i];
					// A leading level that names the root is skipped, so the walk starts at the
					// root's children.
					if (folder.equals(DeviceTreeTableModel.this.getListEntry(this).getID())) {
						i++;
					}
					for (; i < levels.length; i++) {
						folder = levels[i];
						MutableTreeNode child = getChildNode(parentNode, folder);
						// Handle older DeviceList vertexListEntries whose IDs
						// were not based on paths...
						if (child == null && parentNode == this) {
							// findChild returns null in this class, so this fallback only has
							// effect in a subclass that overrides it.
							child = (MutableTreeNode) findChild(folder);
						}
						// The missing folder goes through addNode(Object), so it is placed by the
						// same rules before the walk descends into it.
						if (child == null) {
							// Create the missing folder as an entry without a
							// vertexID.
							child = addNode(new DeviceListEntry(folder, null,
									folder, null));
						}
						parentNode = child;
					}
				}
			}

			/*
			 * Step 2 Insert the entry, retrieving any new entry info...
			 */
			ListEntry parentEntry = DeviceTreeTableModel.this.getListEntry(parentNode);
			MutableTreeNode child;
			// The path led to the entry's own node, so nothing is inserted and the new node is
			// returned as is.
			if (entry != null && entry.equals(parentEntry)) {
				child = newNode;
			}
			else if (parentNode.getAllowsChildren()) {
				child = getChildNode(parentNode, entry);
				boolean isVisible;
				// isValidEntry is always true here, so every placement fires an event unless a
				// subclass narrows it.
				if (isMemberProbe(entry)) {
					isVisible = isValidEntry(parentEntry);
				}
				else {
					isVisible = entry != null && isValidEntry(entry);
				}
				if (child == null) {
					child = newNode;
					// The new node is appended as the parent's last child unless it is already
					// under that parent.
					if (child.getParent() != parentNode) {
						parentNode.insert(child, parentNode.getChildCount());
					}
					if (isVisible) {
						fireTreeNodeInserted(child);
					}
				}
				else {
					//Check if this is a duplicate Device for any reason
					TreeListEntry oldEntry = (TreeListEntry) DeviceTreeTableModel.this.getListEntry(child);
					// Dumps both entries for diagnosis when the existing match has no entry, ID or
					// name. It throws only when there is no entry at all; otherwise it falls
					// through to the merge test.
					if (oldEntry == null || oldEntry.getID()==null||oldEntry.getName()==null) {
						CDebug.info("DeviceTreeTableModel", "parentNode: " + parentNode);
						if (parentEntry!=null) {
							CDebug.info("DeviceTreeTableModel", "\t" + parentEntry.getID() + " : " + parentEntry.getName() + "  ::  " + path );
							if (parentEntry instanceof DeviceListEntry) {
								CDebug.info("DeviceTreeTableModel", "\taddress: " + ((DeviceListEntry)parentEntry).getAddress());
								CDebug.info("DeviceTreeTableModel", "\tvertexID: " + ((DeviceListEntry)parentEntry).getVertexID());
							}
						}
						CDebug.info("DeviceTreeTableModel", "newNode: " + newNode);
						CDebug.info("DeviceTreeTableModel", "newEntry: " + entry);
						if (entry!=null)
						{
							CDebug.info("DeviceTreeTableModel", "\t" + entry.getID() + " : " + entry.getName() + "  ::  " + entry.getPath());
							if (entry instanceof DeviceListEntry)
							{
								CDebug.info("DeviceTreeTableModel", "\taddress: " + ((DeviceListEntry)entry).getAddress());
								CDebug.info("DeviceTreeTableModel", "\tvertexID: " + ((DeviceListEntry)entry).getVertexID());
							}
						}
						CDebug.info("DeviceTreeTableModel", "oldNode: " + child);
						CDebug.info("DeviceTreeTableModel", "oldEntry: " + oldEntry);
						if (oldEntry!=null)
						{
							CDebug.info("DeviceTreeTableModel", "\t" + oldEntry.getID() + " : " + oldEntry.getName() + "  ::  " + oldEntry.getPath());

							if (oldEntry instanceof DeviceListEntry)
							{
								CDebug.info("DeviceTreeTableModel", "\taddress: " + ((DeviceListEntry)oldEntry).getAddress());
								CDebug.info("DeviceTreeTableModel", "\tvertexID: " + ((DeviceListEntry)oldEntry).getVertexID());
							}
						}
						if (oldEntry==null) {
							throw new NullPointerException("oldEntry is null in addNode");
						}

					}
					// An existing entry whose ID equals its name and which has no address counts
					// as a placeholder, and it is filled in from the new entry. Any other match is
					// logged as a duplicate and the existing node is returned unchanged.
					if (oldEntry.getID() != null && oldEntry.getID().equals(oldEntry.getName())
							&& (oldEntry instanceof DeviceListEntry)
							&& entry instanceof DeviceListEntry
							&& ((DeviceListEntry)oldEntry).getAddress() == null
							) {
						((DeviceListEntry) oldEntry).initFrom((DeviceListEntry) entry);
						if (isVisible) {
							fireTreeNodeChanged(child);
						}
					} else {
						CDebug.error("DeviceTreeTableModel", "(addNode) Attempted to add a Device node that already exists: " + entry);
					}
				}
			}
			else {
				// The parent is a member probe, which allows no children, so the entry is dropped
				// and null is returned.
				CDebug.error("DeviceTreeTableModel", "(addNode) Attempted to add a device to a leaf device: " + entry + "\n\t-> " + parentEntry);
				child = null;
			}

			return child;
		}


		/**
		 * Detaches the node and fires one event. With a known former parent, that event is a
		 * removal at the node's old index. Without one, it is a structure change at the node's own
		 * path. A null node does nothing and is returned as null.
		 */
		public MutableTreeNode removeNode(MutableTreeNode node) {
			if (node != null) {
				MutableTreeNode parentNode = (MutableTreeNode) node.getParent();
				ListEntry entry = DeviceTreeTableModel.this.getListEntry(node);
				int index;
				if (parentNode != null) {
					// The index must be read before removeFromParent, because afterwards the
					// parent no longer lists the node.
					index = parentNode.getIndex(node);
				}
				else {
					index = -1;
				}
				node.removeFromParent();
				if (entry != null) {
					ListEntry parentEntry;
					// For a member probe, the event condition is tested on its parent's entry,
					// matching how probe visibility is decided on insertion.
					if (isMemberProbe(entry)) {
						parentEntry = DeviceTreeTableModel.this.getListEntry(parentNode);
					}
					else {
						parentEntry = entry;
					}
					if (parentEntry != null && isValidEntry(parentEntry)) {
						if (index >= 0) {
							fireTreeNodesRemoved(DeviceTreeTableModel.this,
									ListTreeTableModel.getPath(parentNode), new int[] { index },
									new TreeNode[] { node });
						}
						else {
							fireTreeStructureChanged(DeviceTreeTableModel.this,
									ListTreeTableModel.getPath(node), null,
									new TreeNode[] { node });
						}
					}
				}
			}
			return node;
		}


		public MutableTreeNode getNode(Object value) {
			MutableTreeNode node;
			// Only tree entries can be located. Anything else yields null.
			if (value instanceof TreeListEntry) {
				node = getNode((TreeListEntry) value);
			}
			else {
				node = null;
			}
			return node;
		}


		/**
		 * Hook deciding whether changes to an entry fire events. Every entry is accepted here.
		 */
		public boolean isValidEntry(ListEntry entry) {
			return true;
		}


		/**
		 * Always removes child 0, since each removal shifts the rest left. The recorded indices
		 * 0..n-1 are therefore the original positions: three children give {0, 1, 2} in one
		 * removal event.
		 */
		protected void removeAll() {
			int[] indices = new int[getChildCount()];
			TreeNode[] nodes = new TreeNode[indices.length];
			for (int i = 0; i < indices.length; i++) {
				MutableTreeNode node = (MutableTreeNode) getChildAt(0);
				indices[i] = i;
				nodes[i] = node;
				node.removeFromParent();
			}
			if (nodes.length > 0) {
				fireTreeNodesRemoved(DeviceTreeTableModel.this,
						ListTreeTableModel.getPath(getRoot()), indices, nodes);
			}
		}


		/**
		 * Bulk add with events suppressed. Top-level entries, whose path is null, empty, the root
		 * ID, the separator alone or their own ID, go directly under the root. Entries with deeper
		 * paths are deferred, and non-tree objects are collected for the superclass. The inserted
		 * and merged top-level nodes are then reported in at most one inserted event and one
		 * changed event.
		 */
		protected void addEntries(Object... entries) {
			final boolean wasSuppressingEvents = isSuppressingEvents();

			setSuppressEvents(true);
			Map<Object, MutableTreeNode> addedEntries = new HashMap<Object, MutableTreeNode>(
					entries.length * 4 / 3);
			List<MutableTreeNode> addedNodes = new LinkedList<MutableTreeNode>();
			List<MutableTreeNode> changedNodes = new LinkedList<MutableTreeNode>();
			List<TreeListEntry> descendants = new LinkedList<TreeListEntry>();
			List<Object> other = new LinkedList<Object>();
			// New top-level nodes are appended from this index, so their event indices are
			// insertionIndex + i.
			int insertionIndex = getChildCount();
			MutableTreeNode parentNode = this;
			ListEntry parentEntry = DeviceTreeTableModel.this.getListEntry(this);
			Object rootID = parentEntry.getID();

			for (Object entry : entries) {
				if (entry instanceof TreeListEntry) {
					TreeListEntry treeEntry = (TreeListEntry) entry;
					String path = treeEntry.getPath();
					if (path == null
							|| path.length() == 0
							|| (path.equals(rootID))
							|| path.equals(getNodeSeparator())
							|| path.equals(treeEntry.getID())) {
						MutableTreeNode node = DeviceTreeTableModel.this.createNode(treeEntry);
						MutableTreeNode child;
						if (treeEntry.equals(parentEntry)) {
							child = node;
						}
						else if (parentNode.getAllowsChildren()) {
							child = getChildNode(parentNode, treeEntry);
							boolean isVisible;
							if (isMemberProbe(treeEntry)) {
								isVisible = isValidEntry(parentEntry);
							}
							else {
								isVisible = isValidEntry(treeEntry);
							}
							if (child == null) {
								child = node;
								// Keyed by entry ID so that deferred descendants can find a parent
								// added in this same batch by the first level of their path.
								addedEntries.put(treeEntry.getID(), child);
								if (child.getParent() != parentNode) {
									parentNode.insert(child,
											parentNode.getChildCount());
								}
								if (isVisible) {
									addedNodes.add(child);
								}
							}
							else {
								TreeListEntry oldEntry = (TreeListEntry) DeviceTreeTableModel.this.getListEntry(child);
								if (oldEntry == null || oldEntry.getID()==null||oldEntry.getName()==null) {
									CDebug.info("DeviceTreeTableModel", "parentNode: " + parentNode);
									CDebug.info("DeviceTreeTableModel", "\t" + parentEntry.getID() + " : " + parentEntry.getName() + "  ::  " + path );
									if (parentEntry instanceof DeviceListEntry) {
										CDebug.info("DeviceTreeTableModel", "\taddress: " + ((DeviceListEntry)parentEntry).getAddress());
										CDebug.info("DeviceTreeTableModel", "\tvertexID: " + ((DeviceListEntry)parentEntry).getVertexID());
									}
									CDebug.info("DeviceTreeTableModel", "newNode: " + node);
									CDebug.info("DeviceTreeTableModel", "newEntry: " + entry);

										CDebug.info("DeviceTreeTableModel", "\t" + treeEntry.getID() + " : " + treeEntry.getName() + "  ::  " + treeEntry.getPath());
										if (entry instanceof DeviceListEntry)
										{
											CDebug.info("DeviceTreeTableModel", "\taddress: " + ((DeviceListEntry)entry).getAddress());
											CDebug.info("DeviceTreeTableModel", "\tvertexID: " + ((DeviceListEntry)entry).getVertexID());
										}

									CDebug.info("DeviceTreeTableModel", "oldNode: " + child);
									CDebug.info("DeviceTreeTableModel", "oldEntry: " + oldEntry);
									if (oldEntry!=null)
									{
										CDebug.info("DeviceTreeTableModel", "\t" + oldEntry.getID() + " : " + oldEntry.getName() + "  ::  " + oldEntry.getPath());

										if (oldEntry instanceof DeviceListEntry)
										{
											CDebug.info("DeviceTreeTableModel", "\taddress: " + ((DeviceListEntry)oldEntry).getAddress());
											CDebug.info("DeviceTreeTableModel", "\tvertexID: " + ((DeviceListEntry)oldEntry).getVertexID());
										}

									}
									if (oldEntry==null) {
										throw new NullPointerException("oldEntry is null in addEntries");
									}
								}
								//Check if is duplicate..
								//Only merge if the old entry's ID equals its name, both are
								//DeviceListEntrys and the old entry has no address
								if (oldEntry.getID() != null && oldEntry.getID().equals(oldEntry.getName())
										&& (oldEntry instanceof DeviceListEntry)
										&& entry instanceof DeviceListEntry
										&& ((DeviceListEntry)oldEntry).getAddress() == null

										) {
									((DeviceListEntry) oldEntry).initFrom((DeviceListEntry) entry);
									if (isVisible) {
										changedNodes.add(child);
									}
								} else {
									CDebug.error("DeviceTreeTableModel", "(addEntries) Attempted to add a Device node that already exists: " + entry);
								}
							}
						}
						else {
							CDebug.error("DeviceTreeTableModel", "(addEntries) Attempted to add a device to a leaf device: " + entry + "\n\t-> " + parentEntry);
						}
					}
					else {
						descendants.add(treeEntry);
					}
				}
				else {
					other.add(entry);
				}
			}

			// The second pass only runs if this batch placed at least one top-level node.
			if (descendants.size() > 0 && addedEntries.size() > 0) {
				Iterator<TreeListEntry> descItr = descendants.iterator();
				while (descItr.hasNext()) {
					TreeListEntry treeEntry = descItr.next();
					String path = treeEntry.getPath();
					if (path != null) {
						String[] pathParts = path.split(nodeSeparator);
						if (pathParts.length > 0) {
							int i = 0;
							if (pathParts[i].equals(rootID)) {
								i++;
							}
							// Only the first path level after any root ID is consulted, so "A/B/C"
							// is attached directly under the node whose ID is "A" if one was added
							// in this batch. No separate event is fired for these nodes.
							parentNode = addedEntries.get(pathParts[i]);
							if (parentNode != null) {
								MutableTreeNode node = DeviceTreeTableModel.this.createNode(treeEntry);
								parentNode.insert(node,
										parentNode.getChildCount());
								// Placed descendants are removed so that only unplaced ones are
								// passed on to the superclass below.
								descItr.remove();
							}
						}
					}
				}
			}

			// The earlier suppression state is restored, not cleared, so an outer caller that was
			// suppressing events keeps doing so while the batch events below are fired.
			setSuppressEvents(wasSuppressingEvents);

			if (addedNodes.size() > 0) {
				int[] indices = new int[addedNodes.size()];
				for (int i = 0; i < indices.length; i++) {
					indices[i] = insertionIndex + i;
				}
				fireTreeNodesInserted(DeviceTreeTableModel.this,
						new TreeNode[] { this }, indices, addedNodes
								.toArray(new MutableTreeNode[addedNodes.size()]));
			}

			if (changedNodes.size() > 0) {
				int[] indices = new int[changedNodes.size()];
				for (int i = 0; i < indices.length; i++) {
					// Indices are looked up now, after all inserts, so they reflect final
					// positions among the root's children.
					indices[i] = getIndex(changedNodes.get(i));
				}
				fireTreeNodesChanged(DeviceTreeTableModel.this,
						new TreeNode[] { this }, indices, changedNodes
								.toArray(new MutableTreeNode[changedNodes
										.size()]));
			}

			// Entries this method could not place, non-tree objects followed by unplaced
			// descendants, go to the superclass in one call.
			if ((other.size() + descendants.size()) > 0) {
				other.addAll(descendants);
				super.addEntries(other.toArray(new Object[other.size()]));
			}
		}


		/**
		 * Walks the prototype tree depth first, firing each nested parent's change event before
		 * this level's own.
		 */
		protected void fireNodesChanged(TreeModelEventPrototype evt) {
			TreeNode parentNode = evt.parentNode;
			if (parentNode != null) {
				Iterator<TreeModelEventPrototype> itr = evt.getChildEvents();
				// Every nested event is fired, and they are fired before this level's own
				// event.
				while (itr.hasNext()) {
					this.fireNodesChanged(itr.next());
				}

				TreeNode[] childNodes = evt.getChildNodes();
				if (childNodes != null && childNodes.length > 0) {
					fireTreeNodesChanged(DeviceTreeTableModel.this, ListTreeTableModel.getPath(parentNode),
							evt.getChildIndices(), childNodes);
				}
			}
		}


		/**
		 * Nested prototypes are passed to fireNodesChanged. For removals directly under this root,
		 * the nodes are also taken out of the root's own children vector and the removedNode hook
		 * runs, before a single removal event is fired.
		 */
		protected void fireNodesRemoved(TreeModelEventPrototype evt) {
			TreeNode parentNode = evt.parentNode;
			if (parentNode != null) {
				Iterator<TreeModelEventPrototype> itr = evt.getChildEvents();
				while (itr.hasNext()) {
					this.fireNodesChanged(itr.next());
				}

				TreeNode[] removedChildren = evt.getChildNodes();
				if (removedChildren != null && removedChildren.length > 0) {
					if (parentNode == this) {
						for (TreeNode node : removedChildren) {
							if (children != null) {
								children.remove(node);
							}
							removedNode(node);
						}
					}
					fireTreeNodesRemoved(DeviceTreeTableModel.this, ListTreeTableModel.getPath(parentNode),
							evt.getChildIndices(), removedChildren);
				}
			}
		}


		/**
		 * For nodes inserted directly under this root, they are appended to the lazily created
		 * children vector and the insertedNode hook runs. Then one inserted event is fired, and
		 * only the first nested prototype is passed to fireNodesChanged.
		 */
		protected void fireNodesInserted(TreeModelEventPrototype evt) {
			TreeNode parentNode = evt.parentNode;
			if (parentNode != null) {
				Iterator<TreeNode> nodes = evt.nodes();
				if (nodes.hasNext()) {
					if (parentNode == this) {
						if (children == null) {
							children = new Vector<TreeNode>();
						}
						Vector<TreeNode> tmpVector = children;
						while (nodes.hasNext()) {
							TreeNode node = nodes.next();
							insertedNode(node);
							tmpVector.add(node);
						}
					}
					fireTreeNodesInserted(DeviceTreeTableModel.this, ListTreeTableModel.getPath(parentNode),
							evt.getChildIndices(), evt.getChildNodes());
				}

				Iterator<TreeModelEventPrototype> itr = evt.getChildEvents();
				if (itr.hasNext()) {
					this.fireNodesChanged(itr.next());
				}
			}
		}


		/**
		 * Finds the node for an entry by walking its path, or returns null. A null path becomes
		 * the separator alone, and "/".split("/") yields an empty array, so the walk is skipped
		 * and only the root's direct children are searched.
		 */
		protected MutableTreeNode getNode(TreeListEntry entry) {
			String path = entry.getPath();
			if (path == null) {
				path = nodeSeparator;
			}
			String[] levels = path.split(nodeSeparator);
			MutableTreeNode parentNode = this;
			if (levels.length > 0) {
				int i = 0;
				String folder = levels[i];
				// For nodes originating from the root node.
				if (folder.equals(DeviceTreeTableModel.this.getListEntry(parentNode).getID())) {
					i++;
				}
				for (; parentNode != null && i < levels.length; i++) {
					folder = levels[i];
					MutableTreeNode child = getChildNode(parentNode, folder);
					// A missing level equal to the current parent's own ID is tolerated and leaves
					// the parent unchanged. Any other missing level ends the lookup with null.
					if (child == null) {
						// Reusing older entries (from older
						// VertexLists/VertexTrees) keeps the current parent
						if (!folder.equals(DeviceTreeTableModel.this.getListEntry(parentNode).getID())) {
							parentNode = null;
						}
					}
					else {
						parentNode = child;
					}
				}
			}

			// Unless the walk ended on the entry's own node, the entry is looked up among the
			// children of the last folder reached.
			if (parentNode != null
					&& !entry.equals(DeviceTreeTableModel.this.getListEntry(parentNode))) {
				parentNode = getChildNode(parentNode, entry);
			}

			return parentNode;
		}


		/**
		 * A DeviceListEntry without an ID is matched by vertex ID and map. Every other entry is
		 * matched by ID, and a null entry gives null.
		 */
		protected MutableTreeNode getChildNode(TreeNode parentNode,
				TreeListEntry entry) {
			MutableTreeNode childNode;
			if (entry != null) {
				if ((entry instanceof DeviceListEntry)
						&& entry.getID() == null) {
					childNode = getChildVertexNode(parentNode,
							((DeviceListEntry) entry).getVertexID(),
							((DeviceListEntry) entry).getMap());
				}
				else {
					childNode = getChildNode(parentNode, entry.getID());
				}
			}
			else {
				childNode = null;
			}
			return childNode;
		}


		/**
		 * Linear scan returning the first child whose entry ID equals entryID. A null ID never
		 * matches.
		 */
		protected MutableTreeNode getChildNode(TreeNode parentNode,
				Object entryID) {
			if (entryID != null) {
				Enumeration<? extends TreeNode> childNodes = parentNode
						.children();
				while (childNodes.hasMoreElements()) {
					MutableTreeNode child = (MutableTreeNode) childNodes
							.nextElement();
					if (child != null) {
						ListEntry childEntry = DeviceTreeTableModel.this.getListEntry(child);
						if (childEntry != null
								&& entryID.equals(childEntry.getID())) {
							return child;
						}
					}
				}
			}
			return null;
		}


		/**
		 * Returns the first child whose DeviceListEntry has both an equal vertex ID and an equal
		 * map, or null when vertexID is null or nothing matches.
		 */
		protected MutableTreeNode getChildVertexNode(TreeNode parentNode,
				Object vertexID, Object graphID) {
			if (vertexID != null) {
				Enumeration<? extends TreeNode> childNodes = parentNode
						.children();
				while (childNodes.hasMoreElements()) {
					MutableTreeNode child = (MutableTreeNode) childNodes
							.nextElement();
					if (child != null) {
						ListEntry childEntry = DeviceTreeTableModel.this.getListEntry(child);
						if ((childEntry instanceof DeviceListEntry)
								&& vertexID.equals(((DeviceListEntry) childEntry)
										.getVertexID())
								&& graphID
										.equals(((DeviceListEntry) childEntry)
												.getMap())) {
							return child;
						}
					}
				}
			}
			return null;
		}


		/**
		 * Always null in this class. addNode consults it as a fallback for top-level folders.
		 */
		protected TreeNode findChild(Object id) {
			TreeNode childNode = null;
			return childNode;
		}


		/**
		 * Hook run by fireNodesInserted for each node added directly under this root. It does
		 * nothing here.
		 */
		protected void insertedNode(TreeNode node) {
		}


		/**
		 * Hook run by fireNodesRemoved for each node removed directly under this root. It does
		 * nothing here.
		 */
		protected void removedNode(TreeNode node) {
		}


		/**
		 * Depth-first search that tests the node itself before its children, in child order, and
		 * stops at the first node whose entry ID equals id.
		 */
		protected TreeNode findID(TreeNode parentNode, Object id) {
			TreeNode matchingNode = null;

			if (id != null) {
				ListEntry entry = DeviceTreeTableModel.this.getListEntry(parentNode);
				if (entry != null && id.equals(entry.getID())) {
					matchingNode = parentNode;
				}
				else {
					Enumeration<? extends TreeNode> childNodes = parentNode
							.children();
					for (; childNodes.hasMoreElements()
							&& matchingNode == null;) {
						TreeNode child = childNodes.nextElement();
						matchingNode = findID(child, id);
					}
				}
			}

			return matchingNode;
		}
	}

	/**
	 * Collects the children affected under one parent, plus nested prototypes for affected
	 * descendants deeper down. The cached arrays are rebuilt on demand after each addChild.
	 */
	protected static class TreeModelEventPrototype
	{
		public final TreeNode parentNode;
		private List<TreeNode> childList;
		private List<TreeModelEventPrototype> childEvents;
		private TreeNode[] childArray;
		private int[] childIndices;


		TreeModelEventPrototype(TreeNode parent) {
			this.parentNode = parent;
		}


		/**
		 * Clearing the cached arrays forces getChildNodes and getChildIndices to rebuild them and
		 * include this child.
		 */
		public void addChild(TreeNode child) {
			if (childList == null) {
				childList = new LinkedList<TreeNode>();
			}
			childList.add(child);

			childArray = null;
			childIndices = null;
		}


		public Iterator<TreeNode> nodes() {
			Iterator<TreeNode> itr;
			if (childList != null) {
				itr = childList.iterator();
			}
			else {
				itr = new EmptyIterator<TreeNode>();
			}
			return itr;
		}


		public TreeNode[] getChildNodes() {
			if (childArray == null) {
				calculateArrays();
			}
			return childArray;
		}


		public int[] getChildIndices() {
			if (childIndices == null) {
				calculateArrays();
			}
			return childIndices;
		}


		public Iterator<TreeModelEventPrototype> getChildEvents() {
			Iterator<TreeModelEventPrototype> itr;
			if (childEvents != null) {
				itr = childEvents.iterator();
			}
			else {
				itr = new EmptyIterator<TreeModelEventPrototype>();
			}
			return itr;
		}


		/**
		 * Returns the prototype whose parent is the given node. It is this prototype itself, one
		 * for a direct child (created if absent), or one found recursively through the node's
		 * ancestors. For root→A→B, asking the root for B first creates A's prototype under the
		 * root, then B's under A. A node outside this subtree gives null.
		 */
		public TreeModelEventPrototype getChildEvent(TreeNode child) {
			TreeModelEventPrototype childEvt = null;
			if (child != null) {
				if (parentNode.equals(child)) {
					childEvt = this;
				}
				else if (parentNode.equals(child.getParent())) {
					Iterator<TreeModelEventPrototype> itr = getChildEvents();
					while (itr.hasNext() && childEvt == null) {
						TreeModelEventPrototype evt = itr.next();
						if (evt.parentNode.equals(child)) {
							childEvt = evt;
						}
					}
					if (childEvt == null) {
						childEvt = new TreeModelEventPrototype(child);
						if (childEvents == null) {
							childEvents = new LinkedList<TreeModelEventPrototype>();
						}
						childEvents.add(childEvt);
					}
				}
				else {
					TreeModelEventPrototype parentEvt = getChildEvent(child
							.getParent());
					if (parentEvt != null) {
						childEvt = parentEvt.getChildEvent(child);
					}
				}
			}
			return childEvt;
		}


		/**
		 * Two prototypes are equal when they share the same parent node; hashCode follows the same
		 * node.
		 */
		public boolean equals(Object o) {
			return o instanceof TreeModelEventPrototype
					&& parentNode.equals(((TreeModelEventPrototype) o).parentNode);
		}


		public int hashCode() {
			return parentNode.hashCode();
		}


		/**
		 * Pairs each child with its current index in the parent and passes both arrays to
		 * TreeSorter.sort with the parent's child count. With no children the arrays stay null,
		 * which is why callers test for null.
		 */
		private void calculateArrays() {
			if (childList != null && childList.size() > 0) {
				TreeNode[] array = childList.toArray(new TreeNode[childList
						.size()]);
				int[] indices = new int[array.length];
				for (int i = 0; i < array.length; i++) {
					indices[i] = parentNode.getIndex(array[i]);
				}
				TreeSorter.sort(indices, array, parentNode.getChildCount());
				childIndices = indices;
				childArray = array;
			}
		}
	}

	/**
	 * Tree node holding one TreeListEntry, with children in a lazily created list.
	 */
	protected final static class DeviceTreeNode implements MutableTreeNode
	{
		private MutableTreeNode parent;
		private TreeListEntry entry;
		private boolean allowsChildren;
		private List<MutableTreeNode> children;


		public DeviceTreeNode(TreeListEntry e) {
			entry = e;
			// Member probes cannot hold children; insert throws for them.
			setAllowsChildren(!isMemberProbe(entry));
		}


		/**
		 * Objects that are not TreeListEntrys are ignored, keeping the current entry.
		 */
		public void setUserObject(Object object) {
			if (object instanceof TreeListEntry) {
				entry = (TreeListEntry) object;
			}
		}


		public void removeFromParent() {
			MutableTreeNode parentNode = getParent();
			if (parentNode != null) {
				parentNode.remove(this);
			}
		}


		/**
		 * When the parent's entry has an address or name that is equal to this entry's but a
		 * different string instance, the parent's instance is adopted. Two separate equal strings
		 * become one shared object.
		 */
		public void setParent(MutableTreeNode newParent) {
			parent = newParent;
			if (newParent instanceof DeviceTreeNode && entry != null) {
				TreeListEntry otherEntry = ((DeviceTreeNode) newParent).getListEntry();
				if (entry instanceof DeviceListEntry
						&& otherEntry instanceof DeviceListEntry) {
					String otherValue = ((DeviceListEntry) otherEntry).getAddress();
					String value = ((DeviceListEntry) entry).getAddress();
					if (otherValue != value && otherValue != null
							&& otherValue.equals(value)) {
						((DeviceListEntry) entry).setAddress(otherValue);
					}

					otherValue = otherEntry.getName();
					value = entry.getName();
					if (otherValue != value && otherValue != null
							&& otherValue.equals(value)) {
						entry.setName(otherValue);
					}
				}
			}
		}


		public MutableTreeNode getParent() {
			return parent;
		}


		public final void add(MutableTreeNode child) {
			insert(child, getChildCount());
		}


		/**
		 * Re-inserting an existing child first removes it and clamps the index to the shorter
		 * list. With three children, moving one to index 3 inserts it at index 2. setParent runs
		 * last, after the child is in the list.
		 */
		public void insert(MutableTreeNode child, int index) {
			if (!getAllowsChildren()) {
				throw new IllegalStateException(
						"Member probe does not allow children.");
			}
			if (child == null) {
				throw new IllegalArgumentException("New DeviceTreeNode is null.");
			}
			if (children == null) {
				children = new LinkedList<MutableTreeNode>();
			}
			else if (children.remove(child)) {
				// Now repair the old index if necessary.
				if (index > children.size()) {
					index = children.size();
				}
			}
			child.removeFromParent();
			children.add(index, child);
			child.setParent(this);
		}


		public void remove(int index) {
			if (children != null) {
				children.remove(index);
			}
		}


		public void remove(MutableTreeNode node) {
			if (children != null) {
				children.remove(node);
			}
		}


		public MutableTreeNode getChildAt(int childIndex) {
			return children != null ? children.get(childIndex) : null;
		}


		public int getChildCount() {
			return children != null ? children.size() : 0;
		}


		public int getIndex(TreeNode node) {
			return children != null ? children.indexOf(node) : -1;
		}


		@SuppressWarnings( { "unchecked", "rawtypes" })
		public Enumeration<MutableTreeNode> children() {
			return CUtils.enumerationOfIterable(children);
		}


		public void setAllowsChildren(boolean allowChildren) {
			allowsChildren = allowChildren;
		}


		public boolean getAllowsChildren() {
			return allowsChildren;
		}


		/**
		 * A node with no entry, or with no children, counts as a leaf, so an empty folder shows as
		 * a leaf.
		 */
		public boolean isLeaf() {
			return entry == null || getChildCount() == 0;
		}


		public TreeListEntry getListEntry() {
			return entry;
		}


		public Object getID() {
			return entry != null ? entry.getID() : null;
		}


		public String toString() {
			// The entry's name is the display text, and a node without an entry shows an empty
			// string.
			return entry != null ? entry.getName() : "";
		}
	}
}
