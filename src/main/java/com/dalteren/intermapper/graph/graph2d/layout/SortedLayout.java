/*
 * Grid layout that orders vertices by their text through labelCompare and StringComparator, then
 * places them along rows or columns in that order.
 */
package com.dalteren.intermapper.graph.graph2d.layout;

import java.util.Comparator;

public final class SortedLayout extends SortableGridLayout {
	public SortedLayout(final int limit, final boolean limitRows, final int horizSpacing, final int vertSpacing, final boolean horizontalSorting) {
		super(limit, limitRows, horizSpacing, vertSpacing, horizontalSorting, LabelComparator.INSTANCE);
	}

	private static class LabelComparator implements Comparator<GraphNode> {
		private static final LabelComparator	INSTANCE	= new LabelComparator();

		/**
		 * Casts both nodes to SortableGraphNode, the type SortableGridLayout creates for every
		 * vertex.
		 */
		@Override
		public final int compare(final GraphNode node1, final GraphNode node2) {
			final SortableGraphNode left = (SortableGraphNode)node1;
			final SortableGraphNode right = (SortableGridLayout.SortableGraphNode)node2;
			return labelCompare(left, right);
		}
	}
}
