/*
 * Tests TreeSorter as a sorted view over a DefaultTreeModel. sorter() fills the root with named
 * children, wraps the model with a comparator on toString, and logs each event the sorter fires as
 * its type followed by index=child pairs. children() reads the view back through getChild and
 * checks that getIndexOfChild gives the same index. The tests change the sort direction or the
 * model, then compare the child order and the event log.
 */
package com.dalteren.gui.swing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.junit.jupiter.api.Test;

/** The sorted view the tree tables and SortedJTree show: its order and the events it passes on. */
class TreeSorterTest {
	/**
	 * JUnit makes a new instance for each test method, so every test starts with a fresh root,
	 * model and log.
	 */
	private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
	private final DefaultTreeModel model = new DefaultTreeModel(root);
	private final List<String> events = new ArrayList<>();

	private TreeSorter sorter(String... names) {
		for (String name : names) {
			// The children are inserted before the sorter exists, so these insertions never reach
			// the log.
			model.insertNodeInto(new DefaultMutableTreeNode(name), root, root.getChildCount());
		}
		TreeSorter sorter = new TreeSorter(model, Comparator.comparing(Object::toString));
		sorter.addTreeModelListener(new TreeModelListener() {
			public void treeNodesChanged(TreeModelEvent e) { record("changed", e); }
			public void treeNodesInserted(TreeModelEvent e) { record("inserted", e); }
			public void treeNodesRemoved(TreeModelEvent e) { record("removed", e); }
			public void treeStructureChanged(TreeModelEvent e) { record("structure", e); }
		});
		return sorter;
	}

	private void record(String type, TreeModelEvent e) {
		StringBuilder s = new StringBuilder(type);
		int[] indices = e.getChildIndices();
		// Structure events carry no child indices, so for them only the type is logged.
		for (int i = 0; indices != null && i < indices.length; i++) {
			s.append(' ').append(indices[i]).append('=').append(e.getChildren()[i]);
		}
		events.add(s.toString());
	}

	private static String[] children(TreeSorter sorter) {
		Object root = sorter.getRoot();
		String[] names = new String[sorter.getChildCount(root)];
		for (int i = 0; i < names.length; i++) {
			names[i] = sorter.getChild(root, i).toString();
			assertEquals(i, sorter.getIndexOfChild(root, sorter.getChild(root, i)));
		}
		return names;
	}

	@Test
	void sortsChildrenAndReversesOnRequest() {
		TreeSorter sorter = sorter("d", "b", "c", "a");
		assertArrayEquals(new String[] {"a", "b", "c", "d"}, children(sorter));
		sorter.setReverseSort(true);
		assertArrayEquals(new String[] {"d", "c", "b", "a"}, children(sorter));
		// Reversing the order sends one structure event, not one event per moved child.
		assertEquals(List.of("structure"), events);
	}

	@Test
	void passesModelEventsOnAtSortedIndices() {
		TreeSorter sorter = sorter("d", "b");
		children(sorter);
		// The model order becomes c,d,b. The view places c at sorted index 1, between b and d.
		model.insertNodeInto(new DefaultMutableTreeNode("c"), root, 0);
		// a is appended at model index 3 but sorts first, so it is passed on at index 0.
		model.insertNodeInto(new DefaultMutableTreeNode("a"), root, 3);
		assertArrayEquals(new String[] {"a", "b", "c", "d"}, children(sorter));
		// Model child 0 is c, which sits at index 2 in the view a,b,c,d.
		model.removeNodeFromParent((DefaultMutableTreeNode) root.getChildAt(0));
		// After the removal the model order is d,b,a, so child 1 is b.
		DefaultMutableTreeNode b = (DefaultMutableTreeNode) root.getChildAt(1);
		// Renaming b to bb keeps its place (index 1 of a,bb,d) and arrives as a change. Renaming
		// it to e moves it past d, and that arrives as a structure event.
		b.setUserObject("bb");
		model.nodeChanged(b);
		b.setUserObject("e");
		model.nodeChanged(b);
		assertEquals(List.of("inserted 1=c", "inserted 0=a", "removed 2=c", "changed 1=bb", "structure"), events);
		assertArrayEquals(new String[] {"a", "d", "e"}, children(sorter));
	}
}
