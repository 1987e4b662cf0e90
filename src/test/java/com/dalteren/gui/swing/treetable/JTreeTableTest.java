/*
 * Builds a ListTreeTable over a flat list model and checks that sorting by a column orders its
 * rows ascending and descending. The checks include a row added after the sort, and a typed letter
 * in an empty table that leaves no row selected. A GenericTableList read through getValueOfCell is
 * checked by shown row and column name after a sort and a column move. Every check runs on the
 * Swing event thread.
 */
package com.dalteren.gui.swing.treetable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalteren.gui.swing.GenericTableList;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

/**
 * Sorting a list tree table by a column orders its rows through the tree, new rows included; a
 * sorted table list reads a cell by what it shows.
 */
class JTreeTableTest {
	@Test
	void sortedColumnOrdersTheRows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			DefaultListModel<String> list = new DefaultListModel<>();
			list.addElement("b");
			list.addElement("c");
			list.addElement("a");
			// The three rows start in the unsorted order b, c, a.
			ListTreeTable table = new ListTreeTable(new ListTreeTableModelTest.FlatModel(list));
			// One comparator per column; natural order compares the rows' strings.
			table.setColumnComparators(new Comparator<?>[] {Comparator.naturalOrder()});

			// true asks for ascending order, false for descending.
			table.setSortedColumn(0, true);
			assertEquals(List.of("a", "b", "c"), rows(table));
			table.setSortedColumn(0, false);
			assertEquals(List.of("c", "b", "a"), rows(table));
			// Added after the sort: "bb" is greater than "b" and less than "c", so descending
			// order puts it second.
			list.addElement("bb");
			assertEquals(List.of("c", "bb", "b", "a"), rows(table));
		});
	}

	@Test
	void typingALetterInAnEmptyListSelectsNothing() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The model wraps an empty list, so the table has no rows to match.
			ListTreeTable table = new ListTreeTable(new ListTreeTableModelTest.FlatModel(new DefaultListModel<String>()));
			table.setTypeAheadEnabled(true);
			// A key-typed event for 'a' is handed straight to the table's listeners, with no
			// display needed.
			KeyEvent typed = new KeyEvent(table, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'a');
			for (KeyListener listener : table.getKeyListeners())
				listener.keyTyped(typed);
			// -1 means no row is selected.
			assertEquals(-1, table.getSelectedRow());
		});
	}

	@Test
	void aCellIsReadByItsShownRowAndColumn() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			DefaultTableModel model = new DefaultTableModel(new Object[][] {{"b", "1"}, {"a", "2"}}, new Object[] {"Name", "Speed"});
			GenericTableList table = new GenericTableList(model);
			// Sorting Name ascending shows the row ("a", "2") first.
			table.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
			// The Name column moves from view index 0 to 1, so reading by column name must map the
			// view column back to the model.
			table.moveColumn(0, 1);
			assertEquals("a", table.getValueOfCell(0, "Name"));
			assertEquals("2", table.getValueOfCell(0, "Speed"));
		});
	}

	/**
	 * Reads column 0 of each row in the table's shown (sorted) order.
	 */
	private static List<Object> rows(JTable table) {
		List<Object> rows = new ArrayList<>();
		for (int row = 0; row < table.getRowCount(); row++) {
			rows.add(table.getValueAt(row, 0));
		}
		return rows;
	}
}
