/*
 * Builds a tree-table model that shows devices with their interfaces as child rows, using the list
 * model of another DeviceTreeTableModel and switching whenever that model reports a new
 * "listmodel" property. createNode builds each device node and, by recursion, one child node per
 * interface, and records every node in nodeMap under weak references. As each device node is
 * created, a shared inner listener is attached to that device's interface list, and the root node
 * detaches it when the device is removed. The listener turns interface-list add, remove and change
 * events into tree events at the device node's path. findNode answers lookups from nodeMap and
 * drops entries that have gone stale.
 */
package com.dalteren.intermapper.vertexlist;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.DetailedListEvent;
import com.dalteren.gui.swing.DetailedListModel;
import com.dalteren.gui.swing.treetable.ListTreeTableModel;
import com.dalteren.intermapper.KaliList;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.TreeListEntry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class DeviceInterfaceTreeTableModel
extends DeviceTreeTableModel
implements PropertyChangeListener {
	private static final String COLUMN_NAME = GUIResources.getText("column", "Devices/Interfaces");

	/**
	 * Holds weak references, so this map does not keep discarded nodes alive. One node can appear
	 * under two keys: a vertex or edge ID, and the entry's own list ID.
	 */
	private final Map<Object, Reference<MutableTreeNode>> nodeMap = new HashMap<>(100);

	/**
	 * A single listener serves every device's interface list and tells them apart by the event
	 * source.
	 */
	private final InterfaceListEventTreeEventConverter interfaceListListener =
		new InterfaceListEventTreeEventConverter();

	/**
	 * Starts with no list and then adopts the other model's list. The property listener keeps the
	 * two models in step when that list is replaced later.
	 */
	public DeviceInterfaceTreeTableModel(DeviceTreeTableModel tableModel) {
		super(null);
		setListModel(tableModel.getListModel());
		tableModel.addPropertyChangeListener("listmodel", this);
	}

	public String getColumnName(int col) {
		return COLUMN_NAME;
	}

	protected TreeNode createRootNode(ListModel list, String sep) {
		return new DeviceInterfaceTreeRootNode((DeviceList)list, sep);
	}

	/**
	 * Root node that detaches the interface listener from devices before they leave the tree, so
	 * events from their lists no longer reach this model.
	 */
	private class DeviceInterfaceTreeRootNode extends AbstractDeviceTreeRootNode {
		public DeviceInterfaceTreeRootNode(DeviceList list, String sep) {
			super(list, sep);
		}

		/**
		 * The detach happens before the super call, while the node can still be mapped back to its
		 * list entry.
		 */
		public MutableTreeNode removeNode(MutableTreeNode node) {
			if (node instanceof DeviceTreeNode) {
				ListEntry entry = DeviceInterfaceTreeTableModel.this.getListEntry(node);
				if (entry instanceof DeviceListEntry) {
					interfaceListListener.detach((DeviceListEntry)entry);
				}
			}
			return super.removeNode(node);
		}

		/**
		 * Detaches every device child first, because super.removeAll clears the children that the
		 * loop reads.
		 */
		protected void removeAll() {
			if (children != null) {
				for (Object node : children) {
					if (node instanceof DeviceTreeNode) {
						ListEntry entry = DeviceInterfaceTreeTableModel.this.getListEntry((TreeNode)node);
						if (entry instanceof DeviceListEntry) {
							interfaceListListener.detach((DeviceListEntry)entry);
						}
					}
				}
			}
			super.removeAll();
		}
	}

	/**
	 * This object is registered only for "listmodel", so the new value is the replacement list
	 * model.
	 */
	public final void propertyChange(PropertyChangeEvent evt) {
		setListModel((ListModel)evt.getNewValue());
	}

	/**
	 * Returns null when there is no entry, when the node has been garbage-collected, or when the
	 * node has no parent because it was removed from the tree. In the last two cases the map entry
	 * is deleted.
	 */
	public MutableTreeNode findNode(Object id) {
		MutableTreeNode node = null;
		Reference<MutableTreeNode> ref = nodeMap.get(id);
		if (ref != null) {
			node = ref.get();
			if ((node == null) || (node.getParent() == null)) {
				nodeMap.remove(id);
				node = null;
			}
		}

		return node;
	}

	/**
	 * Creates a node and adds the interface entries as children of a DeviceListEntry node.
	 */
	protected MutableTreeNode createNode(Object value) {
		// Attaching before the children are added means later changes to the interface list update
		// this device node.
		MutableTreeNode node = super.createNode(value);
		if (value instanceof DeviceListEntry) {
			if (node instanceof DeviceTreeNode) {
				DeviceListEntry deviceEntry = (DeviceListEntry)value;
				KaliList<DeviceListEntry.InterfaceTreeEntry> interfaces = deviceEntry.getInterfaceList();

				interfaceListListener.attach(deviceEntry);

				// Children are allowed only when interfaces exist. Each interface goes back
				// through createNode and falls into the branches below, which make it a leaf.
				if (interfaces.getSize() > 0) {
					final DeviceTreeNode deviceNode = (DeviceTreeNode)node;
					deviceNode.setAllowsChildren(true);
					Iterator iterator = interfaces.iterator();
					while (iterator.hasNext()) {
						DeviceListEntry.InterfaceTreeEntry iface = (DeviceListEntry.InterfaceTreeEntry)iterator.next();
						deviceNode.add(createNode(iface));
					}
				}
			}
		} else if (node instanceof DefaultMutableTreeNode) {
			((DefaultMutableTreeNode)node).setAllowsChildren(false);
		} else if (node instanceof DeviceTreeNode) {
			((DeviceTreeNode)node).setAllowsChildren(false);
		}

		// For example, a device entry is stored under both its getVertexID and its getID, and both
		// keys share one WeakReference.
		if ((node != null) && (value instanceof ListEntry)) {
			Reference<MutableTreeNode> nodeRef = new WeakReference<>(node);
			Object id = null;
			if (value instanceof DeviceListEntry) {
				id = ((DeviceListEntry)value).getVertexID();
			} else if (value instanceof DeviceListEntry.InterfaceTreeEntry) {
				id = ((DeviceListEntry.InterfaceTreeEntry)value).getEdgeID();
			}
			if (id != null) {
				nodeMap.put(id, nodeRef);
			}
			id = ((ListEntry)value).getID();
			if (id != null) {
				nodeMap.put(id, nodeRef);
			}
		}

		return node;
	}

	private class InterfaceListEventTreeEventConverter
	implements ListDataListener {
		/**
		 * Keyed weakly by interface list model. The values are weak references, so this map keeps
		 * neither the lists nor the devices alive.
		 */
		private final Map<Object, Reference<DeviceListEntry>> models = new WeakHashMap<>(100);

		InterfaceListEventTreeEventConverter() {

		}

		public void attach(DeviceListEntry deviceListEntry) {
			DetailedListModel<?> model = deviceListEntry.getInterfaceList();
			model.addListDataListener(this);
			models.put(model, new WeakReference<>(deviceListEntry));
		}

		public void detach(DeviceListEntry deviceListEntry) {
			DetailedListModel<?> model = deviceListEntry.getInterfaceList();
			model.removeListDataListener(this);
			models.remove(model);
		}

		/**
		 * The event's entries are paired with its indices. For example, index0=2 and index1=3 give
		 * {2,3}, and the two entries are inserted at 2 and then at 3. Ascending order keeps each
		 * position valid after the earlier insert.
		 */
		public void intervalAdded(ListDataEvent e) {
			DeviceListEntry deviceListEntry = getDeviceListEntry(e.getSource());
			if (deviceListEntry != null) {
				MutableTreeNode parentNode = getNode(deviceListEntry);
				if (parentNode != null) {
					int[] indices = createIndices(e);
					Object[] children = ((DetailedListEvent)e).getEntries();
					MutableTreeNode[] childNodes = new MutableTreeNode[children.length];
					if (children.length > 0) {
						DeviceTreeNode deviceNode = (DeviceTreeNode)parentNode;
						deviceNode.setAllowsChildren(true);
						for (int i = 0; i < children.length; i++) {
							childNodes[i] = createNode(children[i]);
							parentNode.insert(childNodes[i], indices[i]);
						}
					}

					fireTreeNodesInserted(DeviceInterfaceTreeTableModel.this, ListTreeTableModel.getPath(parentNode), indices, childNodes);
				} else {
					CDebug.warn(DeviceInterfaceTreeTableModel.class.getSimpleName(),
						"No TreeNode found for added " + deviceListEntry
						+ ":" + deviceListEntry.paramString() + "\n(root = " + getRoot() + ")");
				}
			}
		}

		/**
		 * The indices sent with the removal event are the children's positions before removal. Any
		 * child with no node in nodeMap is logged.
		 */
		public void intervalRemoved(ListDataEvent e) {
			DeviceListEntry deviceListEntry = getDeviceListEntry(e.getSource());
			if (deviceListEntry != null) {
				MutableTreeNode deviceNode = getNode(deviceListEntry);
				if (deviceNode != null) {
					int[] indices = createIndices(e);
					Object[] children = ((DetailedListEvent)e).getEntries();
					MutableTreeNode[] childNodes = new MutableTreeNode[children.length];
					for (int i = 0; i < children.length; i++) {
						childNodes[i] = getNode((TreeListEntry)children[i]);
						if (childNodes[i] == null) {
							CDebug.warn("DeviceInterfaceTableModel", "no node found for " + children[i]);
							CDebug.warn("DeviceInterfaceTableModel", "\t" + ((TreeListEntry)children[i]).paramString());
						}

						deviceNode.remove(childNodes[i]);
					}

					fireTreeNodesRemoved(DeviceInterfaceTreeTableModel.this, ListTreeTableModel.getPath(deviceNode), indices, childNodes);
				} else {
					CDebug.warn(DeviceInterfaceTreeTableModel.class.getSimpleName(),
						"No TreeNode found for removed " + deviceListEntry
						+ ":" + deviceListEntry.paramString() + "\n(root = " + getRoot() + ")");
				}
			}
		}

		/**
		 * Unlike the other handlers, this one does not check that the device node exists. If the
		 * device has no path, the change is reported against the root.
		 */
		public void contentsChanged(ListDataEvent e) {
			DeviceListEntry deviceListEntry = getDeviceListEntry(e.getSource());
			if (deviceListEntry != null) {
				int[] indices = createIndices(e);
				TreeNode deviceNode = getNode(deviceListEntry);
				Object[] children = ((DetailedListEvent)e).getEntries();
				MutableTreeNode[] childNodes = new MutableTreeNode[children.length];
				for (int i = 0; i < children.length; i++) {
					childNodes[i] = getNode((TreeListEntry)children[i]);
				}

				Object[] path = ListTreeTableModel.getPath(deviceNode);
				if ((path == null) || (path.length == 0)) {
					path = new Object[]{getRoot()};
				}
				fireTreeNodesChanged(DeviceInterfaceTreeTableModel.this, path, indices, childNodes);
			}
		}

		/**
		 * Returns null when the source is not an attached list or its device has been collected.
		 * Callers then ignore the event.
		 */
		private DeviceListEntry getDeviceListEntry(Object eventSource) {
			DeviceListEntry entry = null;
			if (eventSource != null) {
				Reference<DeviceListEntry> deviceRef = models.get(eventSource);
				if (deviceRef != null) {
					entry = deviceRef.get();
				}
			}

			return entry;
		}

		/**
		 * Orders the two event indices and expands them into every index in between. For example,
		 * index0=5 and index1=3 give {3,4,5}.
		 */
		private int[] createIndices(ListDataEvent event) {
			int start = event.getIndex0();
			int end = event.getIndex1();
			if (end < start) {
				int tmp = end;
				end = start;
				start = tmp;
			}

			int[] indices = new int[end - start + 1];
			for (int i = start, j = 0; i <= end; i++, j++) {
				indices[j] = i;
			}

			return indices;
		}
	}
}
