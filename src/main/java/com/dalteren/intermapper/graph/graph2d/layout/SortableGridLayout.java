/*
 * Base for grid layouts whose nodes carry the vertex text as a sort key. Nodes stay in the
 * comparator order that insertNode built. sort only measures each row's tallest and each column's
 * widest node, walking the cells in the same order and skipping the same cells as doLayoutImpl, so
 * the measurements match the final placement.
 */
package com.dalteren.intermapper.graph.graph2d.layout;

import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.util.StringComparator;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

abstract class SortableGridLayout extends GridLayout {
	protected SortableGridLayout(final int limit, final boolean limitRows, final int horizSpacing, final int vertSpacing, final boolean horizontalSorting,
			final Comparator<GraphNode> comparator) {
		super(limit, limitRows, horizSpacing, vertSpacing, horizontalSorting, comparator);
	}

	/**
	 * Unlike the size-sorted variant, this never reorders the list.
	 */
	@Override
	protected final void sort(final List<GraphNode> nodeList, final int rowCount, final int columnCount) {
		AreaGraphNode node;
		final Iterator<GraphNode> itr = nodeList.iterator();
		if (sortHorizontally) {
			// Horizontal sorting
			int h, i, j;
			for (j = 0; itr.hasNext() && j < rowCount; j++) {
				h = 0;
				for (i = 0; itr.hasNext() && i < columnCount; i++) {
					if (!skipLastElement(i, j)) {
						node = (AreaGraphNode)itr.next();
						// A column's width is its widest node across all rows, and a row's height
						// is its tallest node.
						if (node.width > columnWidths[i]) {
							columnWidths[i] = node.width;
						}
						if (node.height > h) {
							h = node.height;
						}
					}
				}
				rowHeights[j] = h;
			}
		}
		else {
			// Vertical sorting
			int w, i, j;
			for (i = 0; itr.hasNext() && i < columnCount; i++) {
				w = 0;
				for (j = 0; itr.hasNext() && j < rowCount; j++) {
					if (!skipLastElement(i, j)) {
						node = (AreaGraphNode)itr.next();
						if (node.height > rowHeights[j]) {
							rowHeights[j] = node.height;
						}
						if (node.width > w) {
							w = node.width;
						}
					}
				}
				columnWidths[i] = w;
			}
		}
	}

	@Override
	protected final SortableGraphNode createGraphNode(final Vertex2D vertex, final Point pt) {
		vertex.getOrigin(pt);
		final Dimension size = getNodeSize(vertex);
		// The vertex text becomes the criteria that labelCompare compares.
		return new SortableGraphNode(pt.x, pt.y, size.width, size.height, vertex.getText(), vertex.getID());
	}

	protected static final class SortableGraphNode extends AreaGraphNode {
		final Object	criteria;

		SortableGraphNode(final int x, final int y, final int w, final int h, final Object criteria, final Object id) {
			super(x, y, w, h, id);
			this.criteria = criteria;
		}
	}

	/**
	 * Leaves the ordering of the text keys to StringComparator.
	 */
	protected static final int labelCompare(final SortableGraphNode left, final SortableGraphNode right) {
		return StringComparator.INSTANCE.compare(left.criteria, right.criteria);
	}
}
