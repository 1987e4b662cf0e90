package com.dalteren.intermapper.graph;

/**
 * MultiEdges connected between the same two vertices are numbered, so that each of a
 * group of parallel edges can be told apart.
 */
public class MultiEdge extends Edge
{
    public MultiEdge(Object newID)
    {
        super(newID);
    }

    @Override
    public void setEnd(Vertex endV, Object map)
    {
        Vertex startV = getStart();
        Vertex oldEnd = getEnd();
        // Before leaving the old end, the other parallel edges are renumbered to a group one
        // smaller, skipping this edge. This edge then resets to 1 of 1.
        if (oldEnd != null && mMultiEdgeMax > 1)
        {
            if (startV != null)
            {
                startV.indexEdgesTo(oldEnd, mMultiEdgeMax - 1, this);
            }
            mMultiEdgeIndex = mMultiEdgeMax = 1;
        }
        super.setEnd(endV, map);
        // Renumbers only if the new group has two or more edges; a lone edge keeps 1 of 1.
        if (startV != null) startV.indexEdgesTo(endV);
    }

    /**
     * Re-index the remaining parallel edges leaving the start vertex before disconnecting.
     */
    @Override
    public void dispose()
    {
        if (mMultiEdgeMax > 1 && getStart() != null)
        {
            // Example: three parallel edges, disposing the 2nd. The remaining two become 1 of 2
            // and 2 of 2.
            getStart().indexEdgesTo(getEnd(), mMultiEdgeMax - 1, this);
        }
        super.dispose();
    }
    public void assignEdgeIndex(int edgeIndex, int edgeMax)
    {
        mMultiEdgeIndex = edgeIndex;
        mMultiEdgeMax = edgeMax;
    }

    /**
     * The position of this edge within its group of parallel edges.
     */
    protected int getIndex()
    {
        return mMultiEdgeIndex;
    }

    /**
     * The number of parallel edges associated with this edge.
     */
    protected int getNumParallelEdges()
    {
        return mMultiEdgeMax;
    }

    /**
     * A number between 1 and mMultiEdgeMax inclusive, tells the index of this edge
     * in a grouping of parallel edges.
     */
    private int mMultiEdgeIndex = 1;
    /**
     * A number indicating how many edges are parallel to each other in this grouping.
     */
    private int mMultiEdgeMax = 1;
}
