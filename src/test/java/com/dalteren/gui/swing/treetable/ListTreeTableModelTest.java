/*
 * Tests ListTreeTableModel through FlatModel, a subclass that puts one leaf node per list entry
 * directly under the root and finds nodes by equal user objects. The first test logs the tree
 * events fired as a DefaultListModel gains and loses entries, each formatted by describe() as
 * path, child indices and children. The second uses ReloadedList, which replaces its whole content
 * and then reports the full range as added, and checks that a repeated reload leaves one node per
 * entry.
 */
package com.dalteren.gui.swing.treetable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import com.dalteren.gui.swing.DetailedListModel;

import org.junit.jupiter.api.Test;

/** A list-driven tree-table model tells its listeners which rows the list added and removed. */
class ListTreeTableModelTest {
	/** The rows of a flat list, one node per entry. */
	static class FlatModel extends ListTreeTableModel {
		FlatModel(ListModel<?> list) {
			// The same "/" separator is passed here and returned by getNodeSeparator.
			super(list, "/");
		}

		public String getNodeSeparator() {
			return "/";
		}

		protected MutableTreeNode createNode(Object value) {
			// With allowsChildren set to false, every entry node is a leaf.
			return new DefaultMutableTreeNode(value, false);
		}

		protected TreeNode createRootNode(ListModel list, String sep) {
			return new ListTreeRootNode(list, sep) {
				// A linear search over the root's children that compares user objects with equals.
				// It returns null when nothing matches, and a null value throws
				// NullPointerException.
				public MutableTreeNode getNode(Object value) {
					for (int i = 0; i < getChildCount(); i++) {
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) getChildAt(i);
						if (value.equals(node.getUserObject())) {
							return node;
						}
					}
					return null;
				}
			};
		}

		public Class<?> getColumnClass(int column) {
			return TreeTableModel.class;
		}

		public Object getValueAt(Object node, int column) {
			return ((DefaultMutableTreeNode) node).getUserObject();
		}
	}

	@Test
	void listChangesFireInsertedAndRemovedNodes() {
		DefaultListModel<String> list = new DefaultListModel<>();
		list.addElement("a");
		FlatModel model = new FlatModel(list);
		List<String> events = new ArrayList<>();
		model.addTreeModelListener(new TreeModelListener() {
			public void treeNodesChanged(TreeModelEvent e) { events.add("changed " + describe(e, model)); }
			public void treeNodesInserted(TreeModelEvent e) { events.add("inserted " + describe(e, model)); }
			public void treeNodesRemoved(TreeModelEvent e) { events.add("removed " + describe(e, model)); }
			public void treeStructureChanged(TreeModelEvent e) { events.add("structure " + describe(e, model)); }
		});
		// b is added at list index 1 and reported as inserted at [1]; c follows at [2]. Removing b
		// reports its old index, 1.
		list.addElement("b");
		list.addElement("c");
		list.removeElement("b");
		assertEquals(List.of("inserted [root] [1] [b]", "inserted [root] [2] [c]", "removed [root] [1] [b]"),
				events);
		assertEquals(2, model.getChildCount(model.getRoot()));
		// After b is removed, c has moved up to child index 1.
		assertEquals("c", model.getValueAt(model.getChild(model.getRoot(), 1), 0));
	}

	/** A list whose whole content arrives again, as a server list's does: replaced silently, then reported as added. */
	static class ReloadedList extends DetailedListModel<String> {
		final List<String> items = new ArrayList<>();
		public int indexOf(String item) { return items.indexOf(item); }
		public int getSize() { return items.size(); }
		public String getElementAt(int i) { return items.get(i); }
		public Iterator<String> iterator() { return items.iterator(); }
		void reload(String... entries) {
			// The items are replaced before the event fires, and no removal is reported for the
			// old content.
			items.clear();
			items.addAll(Arrays.asList(entries));
			// The event covers indices 0 to entries.length - 1 and carries the entries themselves.
			fireIntervalAdded(this, 0, entries.length - 1, entries);
		}
	}

	@Test
	void aListThatArrivesAgainKeepsOneNodePerEntry() {
		ReloadedList list = new ReloadedList();
		FlatModel model = new FlatModel(list);
		list.reload("a", "b");
		// The second reload reports a and b as added while their nodes already exist, and the
		// model must still hold two nodes, not four.
		list.reload("a", "b");
		assertEquals(2, model.getChildCount(model.getRoot()));
		assertEquals("b", model.getValueAt(model.getChild(model.getRoot(), 1), 0));
	}

	private static String describe(TreeModelEvent e, FlatModel model) {
		// A path that is just the root prints as [root]; any other path prints as the full array.
		String path = Arrays.asList(e.getPath()).equals(List.of(model.getRoot())) ? "[root]" : Arrays.toString(e.getPath());
		return path + " " + Arrays.toString(e.getChildIndices()) + " " + Arrays.toString(e.getChildren());
	}
}
