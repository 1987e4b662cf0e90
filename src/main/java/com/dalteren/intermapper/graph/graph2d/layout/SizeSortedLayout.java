/*
 * Grid layout that groups nodes of similar size. For row-by-row filling, nodes are inserted in
 * height order (width order for column-by-column), cut into consecutive rows or columns, and each
 * line is re-sorted by the other dimension. The line's height or width and each cross dimension's
 * maximum are then recorded.
 */
package com.dalteren.intermapper.graph.graph2d.layout;

import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class SizeSortedLayout extends GridLayout {
	/**
	 * The comparator follows the fill direction, so each row of a horizontal fill holds nodes of
	 * neighbouring heights.
	 */
	public SizeSortedLayout(final int limit, final boolean limitRows, final int horizSpacing, final int vertSpacing, final boolean sortHorizontally) {
		super(limit, limitRows, horizSpacing, vertSpacing, sortHorizontally, sortHorizontally ? NodeHeightComparator.INSTANCE : NodeWidthComparator.INSTANCE);
	}

	@Override
	protected final AreaGraphNode createGraphNode(final Vertex2D vertex, final Point pt) {
		// pt receives the vertex origin, which initLayout reads back for firstX and firstY.
		vertex.getOrigin(pt);
		final Dimension size = getNodeSize(vertex);
		return new AreaGraphNode(pt.x, pt.y, size.width, size.height, vertex.getID());
	}

	/**
	 * Writes each line's re-sorted nodes back over the positions they came from with set, which
	 * leaves the ArrayList built by initLayout structurally unchanged, so the open iterator stays
	 * valid.
	 */
	@Override
	protected final void sort(final List<GraphNode> nodeList, final int rowCount, final int columnCount) {
		AreaGraphNode node;
		final Iterator<GraphNode> itr = nodeList.iterator();
		if (sortHorizontally) {
			// Horizontal sorting
			final GraphNode[] rowNodes = new GraphNode[columnCount];
			int h, i, j, k, l;
			k = 0;
			for (i = 0; itr.hasNext() && i < rowCount; i++) {
				h = 0;
				// Stopping at the first skipped cell is enough, because skipLastElement only ever
				// skips the last column here.
				for (j = 0; itr.hasNext() && j < columnCount && !skipLastElement(j, i); j++) {
					rowNodes[j] = itr.next();
				}
				// Sort nodes in row by increasing width
				Arrays.sort(rowNodes, 0, j, NodeWidthComparator.INSTANCE);
				for (l = 0; l < j; l++) {
					node = (GridLayout.AreaGraphNode)rowNodes[l];
					nodeList.set(k++, node);
					// After the width sort, column l takes the widest l-th node across all rows.
					if (node.width > columnWidths[l]) {
						columnWidths[l] = node.width;
					}
					if (node.height > h) {
						h = node.height;
					}
				}
				rowHeights[i] = h;
			}
		}
		else {
			// Vertical sorting
			final GraphNode[] columnNodes = new GridLayout.AreaGraphNode[rowCount];
			int w, i, j, k, l;
			k = 0;
			for (i = 0; itr.hasNext() && i < columnCount; i++) {
				w = 0;
				// Mirrors the horizontal case; only the last row is ever skipped.
				for (j = 0; itr.hasNext() && j < rowCount && !skipLastElement(i, j); j++) {
					columnNodes[j] = itr.next();
				}
				// Sort nodes in column by increasing height
				Arrays.sort(columnNodes, 0, j, NodeHeightComparator.INSTANCE);
				for (l = 0; l < j; l++) {
					node = (GridLayout.AreaGraphNode)columnNodes[l];
					nodeList.set(k++, node);
					if (node.height > rowHeights[l]) {
						rowHeights[l] = node.height;
					}
					if (node.width > w) {
						w = node.width;
					}
				}
				columnWidths[i] = w;
			}
		}
	}

	private static class NodeHeightComparator implements Comparator<GraphNode> {
		private static final NodeHeightComparator	INSTANCE	= new NodeHeightComparator();

		@Override
		public int compare(final GraphNode node1, final GraphNode node2) {
			final AreaGraphNode left = (AreaGraphNode)node1;
			final AreaGraphNode right = (AreaGraphNode)node2;
			// Ascending by height; equal heights compare as 0, so insertNode may put either first.
			return left.height - right.height;
		}
	}

	private static class NodeWidthComparator implements Comparator<GraphNode> {
		private static final NodeWidthComparator	INSTANCE	= new NodeWidthComparator();

		@Override
		public int compare(final GraphNode node1, final GraphNode node2) {
			final AreaGraphNode left = (AreaGraphNode)node1;
			final AreaGraphNode right = (AreaGraphNode)node2;
			return left.width - right.width;
		}
	}

	// Orders nodes by area, breaking ties by height or width.
	protected static final class NodeSizeComparator implements Comparator<GraphNode> {

		/**
		 * Chooses the tie-break dimension when areas are equal.
		 */
		private final boolean	heightDominant;

		private NodeSizeComparator(final boolean heightDominant) {
			super();
			this.heightDominant = heightDominant;
		}

		/**
		 * Example: a node 10 wide by 20 high against one 20 wide by 10 high has equal area 200;
		 * height-dominant compares 20 − 10 and puts the first after the second, while
		 * width-dominant does the reverse.
		 */
		@Override
		public int compare(final GraphNode node1, final GraphNode node2) {
			final AreaGraphNode left = (AreaGraphNode)node1;
			final AreaGraphNode right = (AreaGraphNode)node2;
			final int leftSize, rightSize;
			leftSize = left.width * left.height;
			rightSize = right.width * right.height;
			if (leftSize != rightSize) {
				return leftSize > rightSize ? 1 : -1;
			}
			else if (heightDominant) {
				return left.height - right.height;
			}
			else {
				return left.width - right.width;
			}
		}
	}

}
