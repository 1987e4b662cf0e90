package com.dalteren.intermapper.graph.graph2d.layout;

import java.util.Comparator;

/**
 * This layout places all vertices in a grid, keeping their current relative
 * order: vertices are ordered by their current position, and vertices at the
 * same position are ordered by label.
 */
public final class UnsortedLayout extends SortableGridLayout
{
	/**
	 * Instantiates the {@link UnsortedLayout}
	 * @param limit The maximum size of either the horizontal or vertical sides of the grid (used depending on if the grid is limited by rows or columns)
	 * @param limitRows If <code>true</code>, then <code>limit</code> denotes the maximum number of rows to insert vertices into.
	 * @param horizSpacing The number of grid locations to place horizontally between vertices
	 * @param vertSpacing The number of grid locations to place vertically between vertices
	 * @param horizontalSorting If <code>true</code>, the ordering of vertices will proceed row-by-row, left-to-right; otherwise it will proceed column-by-column, top-to-bottom.
	 */
	public UnsortedLayout(int limit, boolean limitRows, int horizSpacing, int vertSpacing, boolean horizontalSorting)
	{
		// The comparator is chosen once here: the horizontal one orders by y then x, so vertices
		// are taken row by row; the vertical one orders by x then y, so they are taken column by
		// column.
		super(limit, limitRows, horizSpacing, vertSpacing, horizontalSorting,
					horizontalSorting ? StableComparator.HORIZONTAL_INSTANCE : StableComparator.VERTICAL_INSTANCE);
	}
	
	/*
	 * Orders nodes by their current position (row-first or column-first),
	 * falling back to the label comparison for nodes at the same position.
	 */
private static class StableComparator implements Comparator<GraphNode>
{
	private final boolean horizontally;
	
	/**
	 * Both instances hold only the direction flag, so every layout can share them.
	 */
	private static final StableComparator VERTICAL_INSTANCE = new StableComparator(false);
	private static final StableComparator HORIZONTAL_INSTANCE = new StableComparator(true);
	
	private StableComparator(boolean horizontally)
	{
		this.horizontally = horizontally;
	}
	
	/**
	 * The casts throw ClassCastException if a node is not a SortableGraphNode; there is no
	 * fallback ordering.
	 */
	public final int compare(GraphNode n1, GraphNode n2)
	{
		/* We know these will be sortable because of internal invariants,
		 * so there's no need to check things.
		 */
		SortableGraphNode g1 = (SortableGraphNode)n1;
		SortableGraphNode g2 = (SortableGraphNode)n2;
		if (horizontally)
		{
			if (g1.y < g2.y)
				return -1;
			else if (g1.y > g2.y)
				return 1;
			else if (g1.x < g2.x)
				return -1;
			else if (g1.x > g2.x)
				return 1;
		}
		else
		{
			if (g1.x < g2.x)
				return -1;
			else if (g1.x > g2.x)
				return 1;
			else if (g1.y < g2.y)
				return -1;
			else if (g1.y > g2.y)
				return 1;
		}
		// Only vertices at exactly the same x and y reach the label comparison.
		return labelCompare(g1, g2);
	}
}
}
