package com.dalteren.gui.swing.treetable;

import com.dalteren.util.logging.jul.JavaUtilLoggingDebug;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTree;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * This is a wrapper class that takes a TreeTableModel and implements the table
 * model interface for the rows currently visible in the associated JTree. The
 * event dispatching itself is provided by the superclass: the
 * AbstractTableModel.
 * 
 */
public class TreeTableModelAdapter extends AbstractTableModel implements
		TreeExpansionListener, TreeModelListener, TreeTableModelListener,
		PropertyChangeListener {
	/** Event type that forces a full rebuild of the visible node list. */
	private static final int DATA_CHANGED = 101;

	/**
	 * Table row i shows visibleNodes.get(i). The list is kept in step with the tree's rows and is
	 * changed only just before the matching table event is fired.
	 */
	private final List<TreePath> visibleNodes;
	private JTree tree;
	private TreeTableModel treeTableModel;
	private TreeListenerProxy listenerProxy;

	private Logger debugLog;
	/**
	 * This mirrors debugLog != null, so each logging check is a single flag test.
	 */
	private boolean debug;
  
  /**
	 * This will install a new <tt>Logger</tt> object for debugging 
   * or logging purposes. If <tt>newLog</tt> is <tt>null</tt>, then 
   * debugging is turned off. If <tt>newLog</tt> equals the current 
   * logger, then no state changes will occur.
	 * 
	 * @param newLog
   *    the new <tt>Logger</tt> object to be used for debugging.
	 */
	public void setDebugLog(Logger newLog) {
		// The state is changed only when the logger actually differs. A null logger turns
		// debugging off.
		if (newLog != null ? (debugLog == null || !newLog.equals(debugLog))
				: debugLog != null) {

			debugLog = newLog;
			debug = (debugLog != null);
		} // end if (newLog != null ? (debugLog == null || !newLog
      // .equals(debugLog)) : debugLog != null)
	} // end setDebugLog(Logger)

	/**
	 * Construct a TreeTableModelAdapter.
	 */
	public TreeTableModelAdapter() {
		visibleNodes = new ArrayList<TreePath>(20);
	} // end TreeTableModelAdapter()

	/**
	 * Establishes the initial models for this table model.
	 * 
	 * @param t
   *    the <tt>JTree</tt> object for this table model.
	 * 
	 * @param proxy
   *    the <tt>TreeListenerProxy</tt> object.
	 * 
	 * @param ttm
   *    the <tt>TreeTableModel</tt> object.
	 */
	public void setModels(JTree t, TreeListenerProxy proxy, TreeTableModel ttm) {
		// Listeners are detached from the old models before new ones are attached, so this adapter
		// is never registered twice. Any argument may be null.
		if (tree != null) {
			tree.removePropertyChangeListener("rootVisible", this);
		} // end if (tree != null)
		if (listenerProxy != null) {
			listenerProxy.removeTreeModelListener(this);
			listenerProxy.removeTreeExpansionListener(this);
		} // end if (listenerProxy != null)
		if (treeTableModel != null) {
			treeTableModel.removeTreeTableModelListener(this);
		} // end if (treeTableModel != null)

		tree = t;
		treeTableModel = ttm;
		listenerProxy = proxy;
		// The list must be cleared first because updateVisibleNodes appends rather than replaces.
		visibleNodes.clear();

		if (listenerProxy != null) {
			listenerProxy.addTreeModelListener(this);
			listenerProxy.addTreeExpansionListener(this);
		} // end if (listenerProxy != null)
		if (treeTableModel != null) {
			treeTableModel.addTreeTableModelListener(this);
		} // end if (treeTableModel != null)
		if (tree != null) {
			tree.addPropertyChangeListener("rootVisible", this);
			updateVisibleNodes();
		} // end if (tree != null)
	} // end setModels(JTree, TreeListenerProxy, TreeTableModel)

	/**
	 * Returns the <tt>TreeTableModel</tt> object installed in 
   * this table model.
	 * 
	 * @return
   *    the <tt>TreeTableModel</tt> object installed in this 
   *    table model.
	 */
	public TreeTableModel getTreeTableModel() {
		return treeTableModel;
	} // end getTreeTableModel()

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	public String getColumnName(int column) {
		return treeTableModel != null ? treeTableModel.getColumnName(column)
				: "";
	} // end getColumnName(int)

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	public Class<?> getColumnClass(int column) {
		return treeTableModel != null ? treeTableModel.getColumnClass(column)
				: Object.class;
	} // end getColumnClass(int)

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(int row, int column) {
		return treeTableModel.isCellEditable(nodeForRow(row), column);
	} // end isCellEditable(int, int)

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object,
	 * int, int)
	 */
	public void setValueAt(Object value, int row, int column) {
		treeTableModel.setValueAt(value, nodeForRow(row), column);
	} // end setValueAt(Object, int, int)

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return treeTableModel != null ? treeTableModel.getColumnCount() : 0;
	} // end getColumnCount()

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		// This is the size of visibleNodes, not tree.getRowCount(), so it only reports rows that
		// have already been announced.
		return visibleNodes.size();
	} // end getRowCount()

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int row, int column) {
		return treeTableModel.getValueAt(nodeForRow(row), column);
	} // end getValueAt(int, int)

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent
	 * )
	 */
	public void propertyChange(PropertyChangeEvent e) {
		if ("rootVisible".equalsIgnoreCase(e.getPropertyName()) && tree != null) {
			// When the root is shown it is inserted at row 0, keyed by 0 for the INSERT lookup.
			// When it is hidden, its current row is deleted. A state that already matches fires
			// nothing.
			TreePath rootPath = new TreePath(tree.getModel().getRoot());
			int row = visibleNodes.indexOf(rootPath);
			boolean fireEvent = false;
			int type = TableModelEvent.UPDATE;

			if (tree.isRootVisible()) {
				if (row < 0) {
					row = 0;
					fireEvent = true;
					type = TableModelEvent.INSERT;
				} // end if (row < 0)
			} else { // !tree.isRootVisible()
				if (row >= 0) {
					fireEvent = true;
					type = TableModelEvent.DELETE;
				} // end if (row >= 0)
			} // end if (tree.isRootVisible()) ; else !tree.isRootVisible()

			if (fireEvent) {
				int[] rows = { row };

				fireTableEvents(rows, Collections.singletonMap(row, rootPath),
						type);
			} // end if (fireEvent)
		} // end if ("rootVisible".equalsIgnoreCase(e.getPropertyName()) && tree
      // != null)
	} // end propertyChange(PropertyChangeEvent)

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.event.TreeExpansionListener#treeExpanded(javax.swing.event
	 * .TreeExpansionEvent)
	 */
	public void treeExpanded(TreeExpansionEvent e) {
		if (e != null && tree != null) {
			if (debug) {
				debugLog.log(Level.INFO, visibleNodes.size() + " o " + e);
			} // end if (debug)

			TreePath path = e.getPath();

			if (path != null) {
				// This is only a capacity hint for the map of new rows, which is the growth in the
				// tree's row count. It falls back to 10 when the tree has not grown.
				int delta = tree.getRowCount() - visibleNodes.size();

				if (delta <= 0) {
					delta = 10;
				} // end if (delta <= 0)

				Map<Integer, TreePath> addedNodes = new HashMap<Integer, TreePath>(
						delta);
				int[] rows = insertDescendantRows(path, addedNodes,
						visibleNodes, tree);

				// When no rows were added, the expanded row is refreshed only under
				// JTree.alwaysShowHandles, where its handle may need repainting.
				if (rows != null && rows.length > 0) {
					fireTableEvents(rows, addedNodes, TableModelEvent.INSERT);
				} // end if (rows != null && rows.length > 0)
				else if (Boolean.TRUE.equals(tree
						.getClientProperty("JTree.alwaysShowHandles"))) {
					int row = visibleNodes.indexOf(path);

					if (row >= 0) {
						fireTableEvents(new int[] { row }, Collections
								.singletonMap(row, path),
								TableModelEvent.UPDATE);
					} // end if (row >= 0)
				} // end else
			} // end if (path != null)
		} // end if (e != null && tree != null)
	} // end treeExpanded(TreeExpansionEvent)

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.event.TreeExpansionListener#treeCollapsed(javax.swing.event
	 * .TreeExpansionEvent)
	 */
	public void treeCollapsed(TreeExpansionEvent e) {
		if (e != null && tree != null) {
			if (debug) {
				debugLog.log(Level.INFO, visibleNodes.size() + " x " + e);
			} // end if (debug)

			TreePath path = e.getPath();

			if (path != null) {
				// Only the rows below the collapsed path are deleted. Its own row stays.
				int[] rows = getVisibleDescendantTableRows(path);

				if (rows != null && rows.length > 0) {
					fireTableEvents(rows, null, TableModelEvent.DELETE);
				} // end if (rows != null && rows.length > 0)
				else if (Boolean.TRUE.equals(tree
						.getClientProperty("JTree.alwaysShowHandles"))) {
					int row = visibleNodes.indexOf(path);

					if (row >= 0) {
						fireTableEvents(new int[] { row }, Collections
								.singletonMap(row, path),
								TableModelEvent.UPDATE);
					} // end if (row >= 0)
				} // end else
			} // end if (path != null)
		} // end if (e != null && tree != null)
	} // end treeCollapsed(TreeExpansionEvent)

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dalteren.gui.swing.treetable.TreeTableModelListener#treeTableChanged
	 * (com.dalteren.gui.swing.treetable.TreeTableModelEvent)
	 */
	public void treeTableChanged(TreeTableModelEvent e) {
		if (e != null && tree != null) {
			if (debug) {
				debugLog.log(Level.INFO, visibleNodes.size() + " # " + e);
			} // end if (debug)

			TreePath path = e.getTreePath();

			if (path != null) {
				Object[] children = e.getChildren();
				int[] rows;

				if (children != null) {
					rows = getVisibleAncestorRows(path, children);
				} // end if (children != null)
				else {
					// Without a child list, the path's own tree row is updated. This relies on
					// tree rows and table rows being equal.
					int rootRow = tree.getRowForPath(path);

					if (rootRow >= 0) {
						rows = new int[] { rootRow };
					} // end if (rootRow >= 0)
					else {
						rows = null;
					} // end else
				} // end else

				if (rows != null && rows.length > 0) {
					// Only the columns the event names are refreshed.
					fireTableEvents(rows, e.getColumns(), null,
							TableModelEvent.UPDATE);
				} // end if (rows != null && rows.length > 0)
			} // end if (path != null)
		} // end if (e != null && tree != null)
	} // end treeTableChanged(TreeTableModelEvent)

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.event.TreeModelListener#treeNodesChanged(javax.swing.event
	 * .TreeModelEvent)
	 */
	public void treeNodesChanged(TreeModelEvent e) {
		if (e != null && tree != null) {
			if (debug) {
				debugLog.log(Level.INFO, visibleNodes.size() + " = " + e);
			} // end if (debug)

			TreePath path = e.getTreePath();

			if (path != null) {
				Object[] children = e.getChildren();
				int[] rows;

				if (children != null) {
					rows = getVisibleAncestorRows(path, children);
				} // end if (children != null)
				else {
					int rootRow = tree.getRowForPath(path);

					if (rootRow >= 0) {
						rows = new int[] { rootRow };
					} // end if (rootRow >= 0)
					else {
						rows = null;
					} // end else
				} // end else

				if (rows != null && rows.length > 0) {
					fireTableEvents(rows, null, TableModelEvent.UPDATE);
				} // end if (rows != null && rows.length > 0)
			} // end if (path != null)
		} // end if (e != null && tree != null)
	} // end treeNodesChanged(TreeModelEvent)

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.event.TreeModelListener#treeNodesInserted(javax.swing.event
	 * .TreeModelEvent)
	 */
	public void treeNodesInserted(TreeModelEvent e) {
		if (debug) {
			debugLog.log(Level.INFO, visibleNodes.size() + " + " + e);
		} // end if (debug)
		if (e != null && tree != null) {
			TreePath path = e.getTreePath();

			if (path != null) {
				boolean parentIsInvisibleRoot = (path.getParentPath() == null)
						&& !tree.isRootVisible();

				if (tree.isExpanded(path)) {
					int parentRow = visibleNodes.indexOf(path);

					// The parent is expanded but has no row, so visibleNodes no longer matches the
					// tree. DATA_CHANGED rebuilds the list at once. A second rebuild is queued to
					// run after the current event has been handled.
					if (parentRow < 0 && !parentIsInvisibleRoot) {
						Logger logger = debugLog;

						if (logger == null) {
							logger = Logger.getLogger("TreeTableModelAdapter");
						} // end if (logger == null)

						logger.log(Level.WARNING,
								"Discrepency found in treeNodesInserted.");
						logger.log(Level.WARNING, visibleNodes.toString());
						logger.log(Level.WARNING, e.toString());
						logger.log(Level.WARNING,
								"Attempting to reset TreeTableModelAdapter.");
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								visibleNodes.clear();
								updateVisibleNodes();
							} // end run()
						}); // end EventQueue.invokeLater(Runnable)
						fireTableEvents(null, null, DATA_CHANGED);
					} // end if (parentRow < 0 && !parentIsInvisibleRoot)
					else {
						Object[] children = e.getChildren();
						int numInsertions = children.length;

						if (numInsertions > 0) {
							int numRows = visibleNodes.size();
							int[] childIndices = e.getChildIndices();
							List<Integer> descendantRows = new LinkedList<Integer>();
							Map<TreePath, Integer> visibleRowMap = new HashMap<TreePath, Integer>(
									numRows);

							getVisibleDescendantTableRows(path, descendantRows,
									visibleRowMap, true);

							// The parent's own row is dropped so that the row list and the map
							// hold only rows below it.
							if (parentRow >= 0) {
								descendantRows.remove(Integer.valueOf(parentRow));
								visibleRowMap.remove(path);
							} // end if (parentRow >= 0)

							int[] rows = new int[numInsertions];
							Map<Integer, TreePath> addedNodes = new HashMap<Integer, TreePath>(
									numInsertions);
							int lastChild = childIndices[numInsertions - 1];
							int j = 0;
							int nextInsertionPoint = childIndices[0];
							// For a hidden root, parentRow is -1, so the first inserted child
							// lands on table row 0.
							int row = parentRow + 1;
							TreePath childPath = null;
							int numDescendants = -1;
							int oldIndices = row;

							// This merges the new children with the existing ones in child-index
							// order, and it needs childIndices to be ascending. row tracks the new
							// table position and oldIndices tracks the old position in
							// visibleNodes. Example: the parent is at row 2 and existing child A
							// fills rows 3-5 with its descendants. Existing child B is at row 6,
							// and new children go at indices 1 and 3. A advances both counters by
							// 3, the first new child takes row 6, and B advances to row 8. The
							// second new child takes row 8, so rows = {6, 8}.
							for (int i = 0; i <= lastChild; ++i) {
								if (i == nextInsertionPoint) {
									childPath = path
											.pathByAddingChild(children[j]);
									addedNodes.put(row, childPath);
									rows[j++] = row;
									++row;

									if (j < numInsertions) {
										nextInsertionPoint = childIndices[j];
									} // end if (j < numInsertions)
								} // end if (i == nextInsertionPoint)
								else {
									// At an index that is not an insertion point, the existing
									// child must sit at oldIndices. If oldIndices has run past the
									// old row count, the state is dumped before get() throws.
									if (debug
											&& (oldIndices >= numRows || oldIndices >= visibleNodes
													.size())) {
										StringBuilder str = new StringBuilder(128);
										str
												.append("large oldIndices index in treeNodesInserted.");
										str.append("\n\tnumRows = " + numRows);
										str
												.append("\n\tvisibleNodes.size() = "
														+ visibleNodes.size());
										str.append("\n\toldIndices = "
												+ oldIndices);
										str.append("\n\tparentRow = "
												+ parentRow);
										str.append("\n\trow = " + row);
										str.append("\n\ti = " + i);
										str.append("\n\tlastChild = "
												+ lastChild);
										str.append("\n\tj = " + j);
										str.append("\n\tnextInsertionPoint = "
												+ nextInsertionPoint);
										str.append("\n\tdescendantRows = "
												+ descendantRows);
										str.append("\n\tvisibleRowMap = "
												+ visibleRowMap);
										str.append("\n\taddedNodes = "
												+ addedNodes);
										str.append("\n\trows = "
												+ Arrays.toString(rows));
										str.append("\n\tchildren = "
												+ Arrays.toString(children));
										str.append("\n\tchildIndices = "
												+ Arrays.toString(childIndices));
										str.append("\n\tpath = " + path);
										str
												.append("\n\tparentIsInvisibleRoot = "
														+ parentIsInvisibleRoot);
										str
												.append("\n\tprevious childPath = "
														+ childPath);
										str
												.append("\n\tprevious numDescendants = "
														+ numDescendants);
										str.append("\n\tvisibleNodes = "
												+ visibleNodes);
										debugLog.log(
												JavaUtilLoggingDebug.ERROR_LEVEL,
												str.toString());
									} // end if (debug && (oldIndices >=
                           // numRows ||
                           // oldIndices >=
                           // visibleNodes.size()))

									childPath = visibleNodes.get(oldIndices);
									// This counts the existing child's own row plus every visible
									// row under it. New nodes are not in visibleRowMap, so they
									// add nothing.
									numDescendants = removeDescendantsFrom(
											childPath, descendantRows,
											visibleRowMap);
									row += numDescendants;
									oldIndices += numDescendants;
								} // end else
							} // end for (int i = 0; i <= lastChild; ++i)

							if (j > 0) {
								if (j < rows.length) {
									int[] tmp = new int[j];

									System.arraycopy(rows, 0, tmp, 0, j);
									rows = tmp;
								} // end if (j < rows.length)
								fireTableEvents(rows, addedNodes,
										TableModelEvent.INSERT);
							} // end if (j > 0)
						} // end if (numInsertions > 0)
					} // end else
				} // end if (tree.isExpanded(path))
				else {
					// A hidden root that is collapsed is expanded later on the event queue. The
					// resulting expansion event then inserts the rows through treeExpanded.
					if (parentIsInvisibleRoot) {
						EventQueue.invokeLater(new PathExpander(tree, path));
					} // end if (parentIsInvisibleRoot)
					else if (tree.isVisible(path)) {
						if (debug) {
							debugLog.log(Level.INFO,
									"\tParent node is visible, but not expanded, so just update the parent.");
						} // end if (debug)

						int[] rows = { tree.getRowForPath(path) };

						fireTableEvents(rows, null, TableModelEvent.UPDATE);
					} // end else if (tree.isVisible(path))
				} // end else
			} // end if (path != null)
		} // end if (e != null && tree != null)
	} // end treeNodesInserted(TreeModelEvent)

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.event.TreeModelListener#treeNodesRemoved(javax.swing.event
	 * .TreeModelEvent)
	 */
	public void treeNodesRemoved(TreeModelEvent e) {
		if (debug) {
			debugLog.log(Level.INFO, visibleNodes.size() + " - " + e);
		} // end if (debug)
		if (e != null && tree != null) {
			TreePath path = e.getTreePath();

			if (path != null && tree.isVisible(path)) {
				Object[] children = e.getChildren();
				List<Integer> indexList = new LinkedList<Integer>();

				// The model has already dropped these children, so their subtrees are found from
				// visibleNodes by path depth rather than from the model. Each removed child
				// contributes its own row plus its visible descendants.
				for (Object element : children) {
					TreePath childPath = path.pathByAddingChild(element);
					int row = visibleNodes.indexOf(childPath);

					if (row >= 0) {
						getVisibleDescendantTableRows(childPath, indexList,
								true);
					} // end if (row >= 0)
				} // end for (Object element : children)

				if (indexList.size() > 0) {
					int[] rows = new int[indexList.size()];

					for (int i = 0; i < rows.length && indexList.size() > 0; ++i) {
						rows[i] = indexList.remove(0).intValue();
					} // end for (int i = 0; i < rows.length && indexList.size()
             // > 0; ++i)

					fireTableEvents(rows, null, TableModelEvent.DELETE);
				} // end if (indexList.size() > 0)

				// A parent that is now collapsed, for example one with no children left, only
				// needs its own row refreshed.
				if (!tree.isExpanded(path)) {
					int row = visibleNodes.indexOf(path);

					if (row >= 0) {
						if (debug) {
							debugLog.log(Level.INFO,
									"\tUpdate parent node after removal:");
						} // end if (debug)

						int[] rows = { tree.getRowForPath(path) };

						fireTableEvents(rows, null, TableModelEvent.UPDATE);
					} // end if (row >= 0)
				} // end if (!tree.isExpanded(path))
			} // end if (path != null && tree.isVisible(path))
		} // end if (e != null && tree != null)
	} // end treeNodesRemoved(TreeModelEvent)

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.event.TreeModelListener#treeStructureChanged(javax.swing.
	 * event.TreeModelEvent)
	 */
	public void treeStructureChanged(TreeModelEvent e) {
		if (debug) {
			debugLog.log(Level.INFO, visibleNodes.size() + " > " + e);
		} // end if (debug)

		fireTableEvents(null, null, DATA_CHANGED);
	} // end treeStructureChanged(TreeModelEvent)

	/**
	 * This will fire an event to all registered listeners.
	 * 
	 * @param rows
   *    array of rows to be listed as being modified by the event.
	 * 
	 * @param changedNodes
   *    the new list of visible <tt>TreePath</tt> element(s) to be used 
   *    for any possible post-updates to the table having new nodes added
   *    to the structure of the table model.
	 * 
	 * @param eventType
   *    the type of event that occurred. Must be one of the types defined 
   *    by the <tt>TableModelEvent</tt> constructors.
	 */
	protected void fireTableEvents(int[] rows,
			Map<Integer, TreePath> changedNodes, int eventType) {
		fireTableEvents(rows, new int[] { TableModelEvent.ALL_COLUMNS }, changedNodes, eventType);
	} // end fireTableEvents(int[], Map<Integer, TreePath>, int)

	/**
	 * This will fire an event to all registered listeners.
	 * 
	 * @param rows
   *    array of rows to be listed as being modified by the event.
	 * 
	 * @param columns
   *    array of column numbers to be used in each event created.
	 * 
	 * @param changedNodes
   *    the new list of visible <tt>TreePath</tt> element(s) to be used 
   *    for any possible post-updates to the table having new nodes added
   *    to the structure of the table model.
	 * 
	 * @param eventType
   *    the type of event that occurred. Must be one of the types defined 
   *    by the <tt>TableModelEvent</tt> constructors.
	 */
	protected void fireTableEvents(int[] rows, int[] columns,
			Map<Integer, TreePath> changedNodes, int eventType) {
		// Rows are sorted and merged into contiguous ranges, one event per range and column. For
		// example, rows {7, 3, 4, 5} become ranges 3-5 and 7. A duplicate row (nextRow == end) is
		// dropped. The caller's array is sorted in place. Anything other than a row-level event,
		// including null rows, falls through to a full rebuild.
		if (rows != null && eventType != DATA_CHANGED) {
			LinkedList<TableModelEvent> events = new LinkedList<TableModelEvent>();
			int end;
			int start;

			if (rows.length > 1) {
				Arrays.sort(rows);
				end = -1;
				start = -1;

				for (int row : rows) {
					int nextRow = row;

					if (start < 0) {
						start = end = nextRow;
					} // end if (start < 0)
					else if (nextRow == (end + 1)) {
						++end;
					} // end else if (nextRow == (end + 1))
					else if (nextRow != end) {
						for (int col : columns) {
							events.add(new TableModelEvent(this, start, end,
									col, eventType));
						} // end for (int col : columns)
						start = end = nextRow;
					} // end else if (nextRow != end)
				} // end for (int row : rows)
			} // end if (rows.length > 1)
			else if (rows.length > 0) {
				start = end = rows[0];
			} // end else if (rows.length > 0)
			else {
				start = end = -1;
			} // end else

			if (start >= 0) {
				for (int col : columns) {
					events.add(new TableModelEvent(this, start, end, col,
							eventType));
				} // end for (int col : columns)
			} // end if (start >= 0)

			// Deletions run from the last range back to the first, and from the end of each range
			// to its start. This way, indices not yet removed still point at the same entries.
			// visibleNodes is changed before each event is fired, so listeners see a row count
			// that agrees with the event.
			if (eventType == TableModelEvent.DELETE) {
				while (events.size() > 0) {
					TableModelEvent e = events.removeLast();

					start = e.getFirstRow();
					end = e.getLastRow();

					if (end < start) {
						int nextRow = end;

						end = start;
						start = nextRow;
					} // end if (end < start)

					for (int i = end; i >= start; --i) {
						visibleNodes.remove(i);
					} // end for (int i = end; i >= start; --i)

					if (debug) {
						debugLog.log(Level.INFO, "TableChanged: " + e.getType()
								+ ", " + e.getFirstRow() + "-" + e.getLastRow()
								+ ", " + e.getColumn() + ", "
								+ visibleNodes.size());
					} // end if (debug)
					fireTableChanged(e);
				} // end while (events.size() > 0)
			} // end if (eventType == TableModelEvent.DELETE)
			else {
				Iterator<TableModelEvent> itr = events.iterator();

				// Insertions run in ascending order, and changedNodes must be keyed by each node's
				// final row. Inserting row 3 before row 7 leaves 7 as the right index for the
				// later entry. A missing key puts null into visibleNodes.
				if (eventType == TableModelEvent.INSERT) {
					while (itr.hasNext()) {
						TableModelEvent e = itr.next();

						start = e.getFirstRow();
						end = e.getLastRow();

						if (end < start) {
							int nextRow = end;

							end = start;
							start = nextRow;
						} // end if (end < start)

						for (int i = start; i <= end; ++i) {
							visibleNodes.add(i, changedNodes.get(Integer.valueOf(i)));
						} // end for (int i = start; i <= end; ++i)

						if (debug) {
							debugLog.log(Level.INFO, "TableChanged: "
									+ e.getType() + ", " + e.getFirstRow()
									+ "-" + e.getLastRow() + ", " + e.getColumn()
									+ ", " + visibleNodes.size());
						} // end if (debug)
						fireTableChanged(e);
					} // end while (itr.hasNext())
				} // end if (eventType == TableModelEvent.INSERT)
				else {
					while (itr.hasNext()) {
						TableModelEvent e = itr.next();

						if (debug) {
							debugLog.log(Level.INFO, "TableChanged: "
									+ e.getType() + ", " + e.getFirstRow()
									+ "-" + e.getLastRow() + ", " + e.getColumn()
									+ ", " + visibleNodes.size());
						} // end if (debug)
						fireTableChanged(e);
					} // end while (itr.hasNext())
				} // end else
			} // end else
		} // end if (rows != null && eventType != DATA_CHANGED)
		else {
			if (debug) {
				debugLog.log(Level.INFO, "fireTableDataChanged()");
			} // end if (debug)
			visibleNodes.clear();
			updateVisibleNodes();
			fireTableDataChanged();
		} // end else
	} // end fireTableEvents(int[], int[], Map<Integer, TreePath>, int)

	/**
	 * Returns the last-path-element path object for the given <tt>row</tt> in 
   * this table model.
	 * 
	 * @param row
   *    the index of the visible table model row.
	 * 
	 * @return
   *    the last-path-element object for the given <tt>row</tt> in this table 
   *    model. This is the object identifier at the given visible row.
	 */
	protected Object nodeForRow(int row) {
		TreePath treePath;

		// Rows outside the list, and null entries, yield a null node.
		if (row >= 0 && row < visibleNodes.size()) {
			treePath = visibleNodes.get(row);
		} // end if (row >= 0 && row < visibleNodes.size())
		else {
			treePath = null;
		} // end else

		return treePath != null ? treePath.getLastPathComponent() : null;
	} // end nodeForRow(int)

	/**
	 * Updates the internally managed list of visible nodes in this table 
   * model.
	 */
	protected void updateVisibleNodes() {
		if (tree != null) {
			updateVisibleNodes(visibleNodes, tree);
		} // end if (tree != null)
	} // end updateVisibleNodes()

	/**
	 * Returns an array of row numbers for the given array of object children at 
   * the <tt>path</tt>.
	 * 
	 * @param path
   *    the parent <tt>TreePath</tt> path object identifying the parent 
   *    object in this tree model.
	 * 
	 * @param children
   *    the children <tt>Object</tt> array including immediate child nodes 
   *    and possibly visible descendant nodes.
	 * 
	 * @return
   *    an <tt>int</tt> array of the tree rows of those <tt>children</tt> 
   *    that are currently visible.
	 */
	protected int[] getVisibleRows(TreePath path, Object[] children) {
		// Tree row numbers are collected for the children that are visible. Hidden children are
		// dropped and the array is trimmed to match.
		int[] rows = new int[children.length];
		int j = 0;

		for (int i = 0; i < rows.length; ++i) {
			TreePath childPath = path.pathByAddingChild(children[i]);

			if (tree.isVisible(childPath)) {
				int row = tree.getRowForPath(childPath);

				if (row >= 0) {
					rows[j++] = row;
				} // end if (row >= 0)
			} // end if (tree.isVisible(childPath))
		} // end for (int i = 0; i < rows.length; ++i)

		if (j < rows.length) {
			int[] tmp = new int[j];

			System.arraycopy(rows, 0, tmp, 0, j);
			rows = tmp;
		} // end if (j < rows.length)

		return rows;
	} // end getVisibleRows(TreePath, Object[])

	/**
	 * Returns the row(s) to use as "ancestor" rows for the given <tt>path</tt> 
   * and <tt>children</tt> array compiled from the last-path-element parameters 
   * at <tt>path</tt> in the tree.
	 * 
	 * @param path
   *    the parent <tt>TreePath</tt> path object identifying the parent 
   *    object in this tree model.
	 * 
	 * @param children
   *    the children <tt>Object</tt> array including immediate child nodes 
   *    and possibly visible descendant nodes.
	 * 
	 * @return
   *    an <tt>int</tt> array of rows in the tree table associated 
   *    with the node identified by the <tt>TreePath</tt> object that 
   *    can contain the children of <tt>parent</tt>.
	 */
	protected int[] getVisibleAncestorRows(TreePath path, Object[] children) {
		int[] rows;

		// For a collapsed parent, the changed children have no rows. The nearest visible
		// ancestor's row is updated instead. The result is an empty array when no ancestor is
		// visible.
		if (tree.isExpanded(path)) {
			rows = getVisibleRows(path, children);
		} // end if (tree.isExpanded(path))
		else {
			while (path != null && !tree.isVisible(path)) {
				path = path.getParentPath();
			} // end while (path != null && !tree.isVisible(path))

			if (path == null) {
				rows = new int[0];
			} // end if (path == null)
			else {
				rows = new int[] { tree.getRowForPath(path) };
			} // end else
		} // end else

		return rows;
	} // end getVisibleAncestorRows(TreePath, Object[])

	/**
	 * Returns an array of visible row(s) associated with the given <tt>path</tt> 
   * object.
	 * 
	 * @param path
   *    the parent <tt>TreePath</tt> object.
	 * 
	 * @return
   *    an array of visible row(s) associated with the given <tt>path</tt> 
   *    object.
	 */
	protected int[] getVisibleDescendantTableRows(TreePath path) {
		List<Integer> rowList = new LinkedList<Integer>();

		getVisibleDescendantTableRows(path, rowList, false);

		int[] rows = new int[rowList.size()];

		for (int i = 0; i < rows.length && rowList.size() > 0; ++i) {
			rows[i] = rowList.remove(0).intValue();
		} // end for (int i = 0; i < rows.length && rowList.size() > 0; ++i)

		return rows;
	} // end getVisibleDescendantTableRows(TreePath)

	/**
	 * Populates the given <tt>rows</tt> with the descendant nodes 
   * associated with the <tt>parentPath</tt> as the parent of the 
   * possible descendant nodes in the internally managed 
   * <tt>visibleNodes</tt> array.  This utility method uses 
   * <tt>null</tt> as the row map for mapping visible tree paths.
	 * 
	 * @param parentPath
   *    the parent <tt>TreePath</tt> object.
   * 
	 * @param rows
   *    the list of Integer row objects to populate with 
   *    the descendants of this parent path.
   * 
	 * @param includeParentPath
   *    a flag informing the utility whether the parent 
   *    path should be added to the list of rows.
	 */
	protected void getVisibleDescendantTableRows(TreePath parentPath,
			List<Integer> rows, boolean includeParentPath) {
		getVisibleDescendantTableRows(parentPath, rows, null,
				includeParentPath);
	} // end getVisibleDescendantTableRows(TreePath, List<Integer>, boolean)

	/**
	 * Populates the given <tt>rows</tt> with the descendant nodes 
   * associated with the <tt>parentPath</tt> as the parent of the 
   * possible descendant nodes in the internally managed 
   * <tt>visibleNodes</tt> array.
	 * 
	 * @param parentPath
   *    the parent <tt>TreePath</tt> object.
   * 
	 * @param rows
   *    the list of Integer row objects to populate with 
   *    the descendants of this parent path.
   * 
   * @param rowMap
   *    the map of rows using the associated <tt>TreePath</tt> 
   *    objects as keys.
   * 
	 * @param includeParentPath
   *    a flag informing the utility whether the parent 
   *    path should be added to the list of rows.
	 */
	protected void getVisibleDescendantTableRows(TreePath parentPath,
			List<Integer> rows, Map<TreePath, Integer> rowMap,
			boolean includeParentPath) {
		if (tree != null) {
			int numRows = visibleNodes.size();
			int parentPathLength = parentPath.getPathCount();

			// A path of length 1 is the root, and every row counts as its descendant. The root's
			// own row is added only when includeParentPath is set. With a map, null entries are
			// skipped. Without one, every other index is added.
			if (parentPathLength > 1) {
				int parentIndex = visibleNodes.indexOf(parentPath);

				if (parentIndex >= 0) {
					if (includeParentPath) {
						rows.add(Integer.valueOf(parentIndex));

						if (rowMap != null) {
							rowMap.put(parentPath, Integer.valueOf(parentIndex));
						} // end if (rowMap != null)
					} // end if (includeParentPath)

					// The backward scan stops at the first row no deeper than the parent. Deeper
					// rows before the parent belong to earlier siblings, and isDescendant keeps
					// them out.
					for (int i = (parentIndex - 1); i >= 0; --i) {
						TreePath path = visibleNodes.get(i);

						if (path != null) {
							if (path.getPathCount() <= parentPathLength) {
								break;
							} // end if (path.getPathCount() <= parentPathLength)

							if (parentPath.isDescendant(path)) {
								rows.add(Integer.valueOf(i));

								if (rowMap != null) {
									rowMap.put(path, Integer.valueOf(i));
								} // end if (rowMap != null)
							} // end if (parentPath.isDescendant(path))
						} // end if (path != null)
					} // end for (int i = (parentIndex - 1); i >= 0; --i)

					// The forward scan stops at the first row no deeper than the parent, which
					// ends the parent's subtree in row order.
					for (int i = (parentIndex + 1); i < numRows; ++i) {
						TreePath path = visibleNodes.get(i);

						if (path != null) {
							if (path.getPathCount() <= parentPathLength) {
								break;
							} // end if (path.getPathCount() <= parentPathLength)

							if (parentPath.isDescendant(path)) {
								rows.add(Integer.valueOf(i));

								if (rowMap != null) {
									rowMap.put(path, Integer.valueOf(i));
								} // end if (rowMap != null)
							} // end if (parentPath.isDescendant(path))
						} // end if (path != null)
					} // end for (int i = (parentIndex + 1); i < numRows; ++i)
				} // end if (parentIndex >= 0)
			} // end if (parentPathLength > 1)
			else {
				if (rowMap != null) {
					Iterator<TreePath> itr = visibleNodes.iterator();

					for (int i = 0; i < numRows && itr.hasNext(); ++i) {
						TreePath path = itr.next();

						if (path != null
								&& (includeParentPath || !parentPath.equals(path))) {
							rows.add(Integer.valueOf(i));
							rowMap.put(path, Integer.valueOf(i));
						} // end if (path != null)
					} // end for (int i = 0; i < numRows && itr.hasNext(); ++i)
				} // end if (rowMap != null)
				else {
					for (int i = 0; i < numRows; ++i) {
						if (includeParentPath
								|| !parentPath.equals(visibleNodes.get(i))) {
							rows.add(Integer.valueOf(i));
						} // end if (includeParentPath || !parentPath.equals(...))
					} // end for (int i = 0; i < numRows; ++i)
				} // end else
			} // end else
		} // end if (tree != null)
	} // end getVisibleDescendantTableRows(TreePath, List<Integer>,
    // Map<TreePath, Integer>, boolean)

	/**
	 * Removes the descendant nodes associated with the <tt>parentPath</tt> 
   * as the parent of the given <tt>Integer</tt> <tt>rows</tt> in the list.  
   * This utility method uses the built-in tree model installed in the 
   * associated <tt>JTree</tt> object.
	 * 
	 * @param parentPath
   *    the parent <tt>TreePath</tt> object.
   * 
   * @param rows
   *    the list of rows objects.
	 * 
	 * @param rowMap
   *    the map of rows using the associated <tt>TreePath</tt> 
   *    objects as keys.
	 * 
	 * @return
   *    the number of visible nodes in the tree under the given 
   *    <tt>parentPath</tt>.
	 */
	protected int removeDescendantsFrom(TreePath parentPath,
			List<Integer> rows, Map<TreePath, Integer> rowMap) {
		int numRows;

		if (tree != null) {
			numRows = removeDescendantsFrom(parentPath, rows, rowMap, tree
					.getModel());
		} // end if (tree != null)
		else {
			numRows = 0;
		} // end else

		return numRows;
	} // end removeDescendantsFrom(TreePath, List<Integer>, Map<TreePath,
    // Integer>)

	/**
	 * Removes the descendant nodes associated with the <tt>parentPath</tt> 
   * as the parent of the given <tt>Integer</tt> <tt>rows</tt> in the list 
   * using the supplied <tt>model</tt> to compile the necessary information.
	 * 
	 * @param parentPath
   *    the parent <tt>TreePath</tt> object.
   * 
   * @param rows
   *    the list of rows objects.
	 * 
	 * @param rowMap
   *    the map of rows using the associated <tt>TreePath</tt> 
   *    objects as keys.
   * 
   * @param model
   *    the tree model.
	 * 
	 * @return
   *    the number of visible nodes in the tree under the given 
   *    <tt>parentPath</tt>.
	 */
	protected static int removeDescendantsFrom(TreePath parentPath,
			List<Integer> rows, Map<TreePath, Integer> rowMap, TreeModel model) {
		int numRows = 0;
		// Recursion only continues below paths present in rowMap, so subtrees with no visible rows
		// stop at once. The count includes parentPath itself when its row is found in rows. rowMap
		// must not be null.
		Integer row = rowMap.remove(parentPath);

		if (row != null) {
			if (rows.remove(row)) {
				++numRows;
			} // end if (rows.remove(row))

			Object parent = parentPath.getLastPathComponent();
			int childCount = model.getChildCount(parent);

			for (int i = 0; i < childCount; ++i) {
				numRows += removeDescendantsFrom(parentPath.pathByAddingChild(
						model.getChild(parent, i)), rows, rowMap, model);
			} // end for (int i = 0; i < childCount; ++i)
		} // end if (row != null)

		return numRows;
	} // end removeDescendantsFrom(TreePath, List<Integer>, Map<TreePath,
    // Integer>, TreeModel)

	/**
	 * Removes the descendant nodes associated with the <tt>parentPath</tt> as 
   * the parent of the given <tt>Integer</tt> <tt>rows</tt> in the list.
	 * 
	 * @param parentPath
   *    the parent <tt>TreePath</tt> object.
   * 
   * @param rows
   *    the list of rows objects.
	 * 
	 * @return
   *    the number of visible nodes in the tree under the given 
   *    <tt>parentPath</tt>.
	 */
	protected int oldRemoveDescendantsFrom(TreePath parentPath, List<Integer> rows) {
		int numRows = 0;

		if (tree != null) {
			Iterator<Integer> itr = rows.iterator();

			while (itr.hasNext()) {
				int row = itr.next().intValue();

				// TreePath.isDescendant is true for the path itself, so parentPath's own row is
				// also removed and counted.
				if (parentPath.isDescendant(visibleNodes.get(row))) {
					itr.remove();
					++numRows;
				} // end if (parentPath.isDescendant(visibleNodes.get(row)))
			} // end while (itr.hasNext())
		} // end if (tree != null)

		return numRows;
	} // end oldRemoveDescendantsFrom(TreePath, List<Integer>)

	/**
	 * Updates the internally managed list of visible nodes in this table 
   * model for the given <tt>JTree</tt> object.
   * 
   * @param nodes
   *    the list of nodes to update.
   * 
   * @param tree
   *    the tree to query for visible node state.
	 */
	protected static void updateVisibleNodes(List<TreePath> nodes, JTree tree) {
		// This appends one path per tree row, so callers clear the list first.
		int numNodes = tree.getRowCount();

		for (int i = 0; i < numNodes; ++i) {
			nodes.add(tree.getPathForRow(i));
		} // end for (int i = 0; i < numNodes; ++i)
	} // end updateVisibleNodes(List<TreePath>, JTree)

	/**
	 * Captures the descendant rows of the given <tt>parentPath</tt> in the 
   * given visible <tt>JTree</tt> object.
	 * 
	 * @param parentPath
   *    the <tt>TreePath</tt> object being inserted into the tree.
   * 
   * @param added
   *    the new list of visible <tt>TreePath</tt> element(s).
   * 
   * @param nodes
   *    the currently maintained list of visible nodes in this table model.
	 * 
	 * @param tree
   *    the tree to query for visible node state.
	 * 
	 * @return
   *    the compiled list of visible descendant rows from the new 
   *    <tt>parentPath</tt> being inserted into the tree.
	 */
	protected static int[] insertDescendantRows(TreePath parentPath,
			Map<Integer, TreePath> added, List<TreePath> nodes, JTree tree) {
		int numNodes = tree.getRowCount();
		int[] rows = new int[numNodes];
		int j = 0;
		// Rows already in the table are found through the set. Once as many non-new rows have been
		// passed as the set holds, the second loop stops checking membership.
		Set<TreePath> nodeSet = new HashSet<TreePath>(nodes);
		int nodeSetSize = nodeSet.size();
		int visiblePathsSeen = 0;
		int i;

		for (i = 0; visiblePathsSeen < nodeSetSize && i < numNodes; ++i) {
			TreePath path = tree.getPathForRow(i);

			// The returned numbers are tree rows. After the ascending INSERT in fireTableEvents
			// they are also the final table rows, and each is keyed in added by that same row.
			if (parentPath.isDescendant(path) && !parentPath.equals(path)
					&& !nodeSet.contains(path)) {
				rows[j++] = i;
				added.put(Integer.valueOf(i), path);
			} // end if (parentPath.isDescendant(path) &&
        // !parentPath.equals(path) && !nodeSet.contains(path))
			else {
				++visiblePathsSeen;
			} // end else
		} // end for (i = 0; visiblePathsSeen < nodeSetSize && i < numNodes;
      // ++i)

		if (i < numNodes && visiblePathsSeen >= nodeSetSize) {
			for (; i < numNodes; ++i) {
				TreePath path = tree.getPathForRow(i);

				if (parentPath.isDescendant(path) && !parentPath.equals(path)) {
					rows[j++] = i;
					added.put(Integer.valueOf(i), path);
				} // end if (parentPath.isDescendant(path) &&
          // !parentPath.equals(path))
			} // end for ( ; i < numNodes; ++i)
		} // end if (i < numNodes && visiblePathsSeen >= nodeSetSize)

		// The array was sized for every tree row, so it is trimmed to the j rows actually found.
		if (j < rows.length) {
			int[] tmp = new int[j];

			System.arraycopy(rows, 0, tmp, 0, j);
			rows = tmp;
		} // end if (j < rows.length)

		return rows;
	} // end insertDescendantRows(TreePath, Map<Integer, TreePath>,
    // List<TreePath>, JTree)

	/**
	 * A simple utility class that expands a <tt>TreePath</tt> object in 
   * some <tt>JTree</tt> view.
	 * 
	 */
	private static class PathExpander implements Runnable {
		private final JTree tree;
		private final TreePath path;
		
    /**
     * Construct a <tt>PathExpander</tt> object for the given 
     * <tt>TreePath</tt> object.
     * 
     * @param t
     *    the tree to call.
     * 
     * @param p
     *    the tree path to expand.
     */
		PathExpander(JTree t, TreePath p) {
			tree = t;
			path = p;
		} // end PathExpander(JTree, TreePath)

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// This runs later on the event queue, after the current model event has been handled.
			tree.expandPath(path);
		} // end run()
	} // end class PathExpander
} // end class TreeTableModelAdapter
