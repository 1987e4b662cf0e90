/*
 * Arranges a graph's vertices on a grid of cells, each row as tall as its tallest node and each
 * column as wide as its widest. The graph form of initLayout gathers eligible vertices into
 * GraphNodes kept in comparator order, derives whichever of the row or column count was left at
 * -1, and has the subclass sort fill rowHeights and columnWidths. doLayoutImpl then gives each
 * node the centre of its cell. applyLayout and undoLayout move vertices to the computed or
 * original positions, and getLayoutEdits turns the net moves into one undoable edit and discards
 * the nodes, which are swapped and read under the instance lock.
 */
package com.dalteren.intermapper.graph.graph2d.layout;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.GenericKaliEditContainer;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DOriginEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTranslateEdit;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.undo.UndoableEdit;

public abstract class GridLayout extends GraphLayout {
	/**
	 * True when the constructor limit fixes the row count, leaving the column count to be derived
	 * from the node total.
	 */
	private final boolean		rowLimited;
	/**
	 * Node count from the last initLayout; skipLastElement compares it with the cell count to
	 * detect a partly filled grid.
	 */
	private int					total;

	protected final int			hGap;
	protected final int			vGap;
	protected int				numRows;
	protected int				numColumns;
	/**
	 * Unmodifiable list in comparator order; null before initialization and after getLayoutEdits.
	 */
	protected List<GraphNode>	nodes;
	/**
	 * Centre of the first cell, which becomes the first node's position; the graph form of
	 * initLayout sets it to the smallest origin coordinates among the laid-out vertices.
	 */
	protected int				firstX;
	protected int				firstY;
	/**
	 * Tallest node height per row, filled by sort; both size arrays are reallocated on every
	 * initLayout, so sort starts from zeros.
	 */
	protected int[]				rowHeights;
	protected int[]				columnWidths;
	protected final boolean		sortHorizontally;

	private final Comparator<GraphNode>	comparator;

	/**
	 * The limit fixes rows when limitRows is set and columns otherwise; the other count is -1 so
	 * initLayout computes it from the node total.
	 */
	public GridLayout(final int limit, final boolean limitRows, final int horizSpacing, final int vertSpacing,
			final boolean sortHorizontally, final Comparator<GraphNode> comparator) {
		super();
		rowLimited = limitRows;
		if (limitRows) {
			numRows = limit;
			numColumns = -1;
		}
		else {
			numRows = -1;
			numColumns = limit;
		}
		hGap = horizSpacing;
		vGap = vertSpacing;
		this.sortHorizontally = sortHorizontally;
		this.comparator = comparator;
	}

	public final int getNumColumns() {
		return numColumns;
	}

	public final void setNumColumns(final int columnLimit) {
		numColumns = columnLimit;
	}

	public final int getNumRows() {
		return numRows;
	}

	public final void setNumRows(final int rowLimit) {
		numRows = rowLimit;
	}

	/**
	 * Only a negative count is derived again, so passing -1 for one limit lets it follow the node
	 * total, while two non-negative values are used as given. When no nodes exist yet, this only
	 * stops the run and stores the limits.
	 */
	public void reLayout(final int x, final int y, final int rowLimit, final int columnLimit) {
		if (isRunning()) {
			stop();
		}
		setNumRows(rowLimit);
		setNumColumns(columnLimit);
		final List<GraphNode> nodeList = getNodes();
		if (nodeList != null) {
			firstX = x;
			firstY = y;
			initLayout(nodeList);
		}

	}

	/**
	 * Returns a copy taken under the lock, so callers cannot alter the published list; null before
	 * initialization.
	 */
	public List<GraphNode> getNodes() {
		final List<GraphNode> nodeList;
		synchronized (this) {
			nodeList = nodes != null ? new ArrayList<GraphNode>(nodes) : null;
		}
		return (nodeList);
	}

	public final int getHorizontalSpacing() {
		return hGap;
	}

	public final int getVerticalSpacing() {
		return vGap;
	}

	/**
	 * Adds a gap after every row and then drops the last one: heights 30 and 40 with vGap 10 give
	 * 30+10+40+10-10 = 80, and no rows give 0.
	 */
	public final int getTotalHeight() {
		int height = 0;
		if (rowHeights != null) {
			for (final int h : rowHeights) {
				height += h + vGap;
			}
		}
		return height > 0 ? height - vGap : 0;
	}

	public final int getTotalWidth() {
		int width = 0;
		if (columnWidths != null) {
			for (final int w : columnWidths) {
				width += w + hGap;
			}
		}
		return width > 0 ? width - hGap : 0;
	}

	/**
	 * Translates each vertex by the difference between its node's position and its current origin,
	 * so it ends at (node.x, node.y) truncated to ints; vertices no longer in the graph are
	 * skipped.
	 */
	@Override
	public final void applyLayout(final com.dalteren.intermapper.graph.graph2d.Graph2D graph2D) {
		Iterator<GraphNode> itr;
		synchronized (this) {
			itr = nodes != null ? nodes.iterator() : null;
		}
		if (itr != null) {
			com.dalteren.intermapper.graph.graph2d.Vertex2D vertex;
			GraphNode node;
			Point pt = new Point();
			while (itr.hasNext()) {
				node = itr.next();
				vertex = graph2D.getVertex2D(node.getID());
				if (vertex != null) {
					pt = vertex.getOrigin(pt);
					vertex.translate((int)(node.x - pt.x), (int)(node.y - pt.y));
				}
			}
		}
	}

	/**
	 * Same walk as applyLayout, but back to the origin recorded when each node was created.
	 */
	@Override
	public final void undoLayout(final com.dalteren.intermapper.graph.graph2d.Graph2D graph2D) {
		Iterator<GraphNode> itr;
		synchronized (this) {
			itr = nodes != null ? nodes.iterator() : null;
		}
		if (itr != null) {
			com.dalteren.intermapper.graph.graph2d.Vertex2D vertex;
			GraphNode node;
			Point pt = new Point();
			while (itr.hasNext()) {
				node = itr.next();
				vertex = graph2D.getVertex2D(node.getID());
				if (vertex != null) {
					pt = vertex.getOrigin(pt);
					vertex.translate(node.origX - pt.x, node.origY - pt.y);
				}
			}
		}
	}

	/**
	 * Expects the vertices to be in their laid-out places already: each translate edit holds the
	 * offset from the recorded origin, and unmoved vertices add none. Because nodes is cleared, a
	 * second call returns an empty list.
	 */
	@Override
	public final List<UndoableEdit> getLayoutEdits(final com.dalteren.intermapper.graph.graph2d.Graph2D graph2D) {
		List<UndoableEdit> edits;
		Iterator<GraphNode> itr;
		synchronized (this) {
			itr = nodes != null ? nodes.iterator() : null;
			// Null out the node list since the grid layout instance should not
			// be used again after getting its edits
			nodes = null;
		}
		if (graph2D != null && itr != null) {
			final GenericKaliEditContainer layoutEdit = new GenericKaliEditContainer(GUIResources.getText("label", "Layout"));
			com.dalteren.intermapper.graph.graph2d.Vertex2D vertex;
			GraphNode node;
			Vertex2DOriginEdit originEdit = null;
			final Point pt = new Point();
			int dx, dy;
			while (itr.hasNext()) {
				node = itr.next();
				vertex = graph2D.getVertex2D(node.getID());
				if (vertex != null) {
					// The origin edit from centerVertex is passed back in on each call, and
					// whatever remains is ended and appended after all translations.
					originEdit = centerVertex(vertex, graph2D, originEdit);
					vertex.getOrigin(pt);
					dx = pt.x - node.origX;
					dy = pt.y - node.origY;
					if (dx != 0 || dy != 0) {
						final List<com.dalteren.intermapper.graph.graph2d.Vertex2D> vertexList = new ArrayList<com.dalteren.intermapper.graph.graph2d.Vertex2D>(1);
						vertexList.add(vertex);
						layoutEdit.addKaliEdit(new Vertex2DTranslateEdit(graph2D, vertexList, dx, dy));
					}
				}
			}
			if (originEdit != null) {
				originEdit.end();
				layoutEdit.addKaliEdit(originEdit);
			}
			// An empty list, rather than an insignificant edit, is returned when nothing changed.
			if (layoutEdit.isSignificant()) {
				edits = Collections.singletonList((UndoableEdit) layoutEdit);
			}
			else {
				edits = Collections.emptyList();
			}
		}
		else {
			edits = Collections.emptyList();
		}
		return edits;
	}

	/**
	 * Filters vertices by the visibility and selection flags, inserts each as a node in comparator
	 * order, and takes the smallest origin x and y as firstX and firstY.
	 */
	@Override
	protected final void initLayout(final com.dalteren.intermapper.graph.graph2d.Graph2D graph, final int numNodes, final Iterator<com.dalteren.intermapper.graph.graph2d.Vertex2D> vertexItr,
			final boolean onlySelected, final boolean onlyVisible) {
		final List<GraphNode> nodeList = new ArrayList<GraphNode>(numNodes);
		com.dalteren.intermapper.graph.graph2d.Vertex2D vertex;
		Point pt;
		int minY = Integer.MAX_VALUE, minX = Integer.MAX_VALUE;
		pt = new Point();
		while (vertexItr.hasNext()) {
			vertex = vertexItr.next();
			// Background vertices are not placed on the grid
			if (vertex != null && (!onlyVisible || vertex.isVisible()) && (!onlySelected || vertex.isSelected())
					&& vertex.getType() != Vertex2D.BACKGROUND) {
				// createGraphNode writes the vertex origin into pt, which the minimum checks below
				// then read.
				insertNode(createGraphNode(vertex, pt), nodeList);
				if (pt.x < minX) {
					minX = pt.x;
				}
				if (pt.y < minY) {
					minY = pt.y;
				}
			}
		}
		firstX = minX;
		firstY = minY;
		initLayout(nodeList);
		if (autoStart) {
			start();
		}
	}

	/**
	 * Marks the empty cells of a partly filled grid when it is filled across the derived
	 * dimension, so the lines differ by at most one node. Example: 7 nodes with 3 rows fixed and
	 * horizontal fill give 3 columns and 9 cells; 7 % 3 = 1, so rows 1 and 2 skip their last
	 * column, giving rows of 3, 2 and 2. The other fill combinations never skip, so only their
	 * final line is short.
	 */
	protected final boolean skipLastElement(final int column, final int row) {
		final int cells = numRows * numColumns;
		final boolean lastColumn = column == numColumns - 1;
		final boolean lastRow = row == numRows - 1;
		final boolean result;
		if (total >= cells) {
			result = false;
		}
		else if (sortHorizontally && rowLimited) {
			result = lastColumn && row >= total % numRows;
		}
		else if (!sortHorizontally && !rowLimited) {
			result = lastRow && column >= total % numColumns;
		}
		else {
			result = false;
		}
		return result;
	}

	/**
	 * Walks the cells in the same order, and skips the same cells, as sort, so each node lands in
	 * the cell whose size sort measured for it.
	 */
	@Override
	protected final void doLayoutImpl() {
		final int left;
		final int top;
		final Iterator<GraphNode> itr;
		synchronized (this) {
			left = firstX;
			top = firstY;
			itr = nodes != null ? nodes.iterator() : null;
		}
		if (itr != null && itr.hasNext()) {
			GraphNode node;
			int i, j, x, y;
			if (sortHorizontally) {
				// Fill row by row, centering each node in its cell
				final int x0 = left - columnWidths[0] / 2;
				// Starting half a cell back and adding half of each width before and after a node
				// puts it at its cell centre: left 100, widths 40 and 60 and hGap 10 give centres
				// 100 and 100+20+10+30 = 160. Odd sizes lose a pixel to integer halving.
				y = top - rowHeights[0] / 2;
				for (j = 0; itr.hasNext() && j < numRows; j++) {
					x = x0;
					y += rowHeights[j] / 2;
					for (i = 0; itr.hasNext() && i < numColumns; i++) {
						if (!skipLastElement(i, j)) {
							node = itr.next();
							x += columnWidths[i] / 2;
							node.x = x;
							node.y = y;
							x += columnWidths[i] / 2;
							x += hGap;
						}
					}
					y += rowHeights[j] / 2;
					y += vGap;
				}
			}
			else {
				// Fill column by column, centering each node in its cell
				final int y0 = top - rowHeights[0] / 2;
				// Mirrors the row-by-row case, with x advancing per column and y reset at the top
				// of each.
				x = left - columnWidths[0] / 2;
				for (i = 0; itr.hasNext() && i < numColumns; i++) {
					y = y0;
					x += columnWidths[i] / 2;
					for (j = 0; itr.hasNext() && j < numRows; j++) {
						if (!skipLastElement(i, j)) {
							node = itr.next();
							y += rowHeights[j] / 2;
							node.x = x;
							node.y = y;
							y += rowHeights[j] / 2;
							y += vGap;
						}
					}
					x += columnWidths[i] / 2;
					x += hGap;
				}
			}
		}
	}

	@Override
	protected abstract GraphNode createGraphNode(com.dalteren.intermapper.graph.graph2d.Vertex2D vertex, Point pt);

	// Puts the nodes into grid order and fills rowHeights and columnWidths.
	protected abstract void sort(List<GraphNode> nodeList, int rowCount, int columnCount);

	/**
	 * Uses the icon bounds when the vertex has an icon, otherwise the vertex size minus its badge
	 * insets on each side.
	 */
	protected Dimension getNodeSize(final Vertex2D vertex) {
		int width;
		int height;
		if (vertex.getIcon() != null) {
			final Rectangle bounds = vertex.getIconBounds();
			width = bounds.width;
			height = bounds.height;
		}
		else {
			// Take padding within bounds of vertex into account.
			final Insets badgeInsets = vertex.getBadgeInsets();
			width = vertex.getWidth() - (badgeInsets.left + badgeInsets.right);
			height = vertex.getHeight() - (badgeInsets.top + badgeInsets.bottom);
		}
		return new Dimension(width, height);
	}

	// Binary insertion keeps the node list ordered by the comparator.
	protected final void insertNode(final GraphNode node, final List<GraphNode> nodeList) {
		// binarySearch returns -(insertion point) - 1 when no equal node exists, so -3 becomes
		// index 2; on a tie the new node goes at the equal node's found position.
		int index = Collections.binarySearch(nodeList, node, comparator);
		if (index < 0) {
			index = -(index + 1);
		}
		nodeList.add(index, node);
	}

	/**
	 * Derives a missing count by ceiling division: 7 nodes and 3 columns give 7 / 3 = 2, plus 1
	 * for the remainder, so 3 rows. Zero nodes give zero lines and empty arrays.
	 */
	protected void initLayout(final List<GraphNode> nodeList) {
		final int nodeCount = nodeList.size();
		total = nodeCount;
		if (numRows < 0) {
			numRows = nodeCount / numColumns;
			if (nodeCount % numColumns > 0) {
				numRows++;
			}
		}
		else if (numColumns < 0) {
			numColumns = nodeCount / numRows;
			if (nodeCount % numRows > 0) {
				numColumns++;
			}
		}
		rowHeights = new int[numRows];
		columnWidths = new int[numColumns];
		// sort runs on the mutable list before it is wrapped, because a subclass may reorder it
		// with set.
		sort(nodeList, numRows, numColumns);

		synchronized (this) {
			nodes = Collections.unmodifiableList(nodeList);
			if (isDone() && !isRunning()) {
				verticesDone = -1;
			}
		}
	}

	/**
	 * Adds the measured width and height that sort and the size comparators read.
	 */
	protected static class AreaGraphNode extends GraphNode {
		final int	width;
		final int	height;

		AreaGraphNode(final int x, final int y, final int w, final int h, final Object id) {
			super(x, y, id);
			width = w;
			height = h;
		}
	}
}
