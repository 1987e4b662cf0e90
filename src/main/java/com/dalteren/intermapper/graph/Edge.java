/*
 * A directed edge with a fixed ID that links a start and an end vertex and keeps the vertices'
 * edge lists and the graph's edge map in step. The edge belongs to its start vertex's graph:
 * setStart moves it between graphs as the start changes, while setEnd only updates incoming lists.
 * dispose undoes both links and drops the edge from its graph.
 */
package com.dalteren.intermapper.graph;

public class Edge
{
    public Edge(Object newID)
    {
        id = newID;
    }
    /**
     * Shut down the connections to the linked vertices, and remove edge from graph.
     */
    protected void dispose()
    {
        Graph graph = getGraph();
        // Done first, while mStart still yields the graph; once the start is cleared getGraph
        // returns null.
        if (graph != null) graph.removeEdge(this);

        if (mStart != null)
        {
            mStart.removeEdgeLeave(this);
            mStart = null;
        }
        if (mEnd != null)
        {
            mEnd.removeEdgeEnter(this);
            mEnd = null;
        }
    }

    protected Graph getGraph()
    {
        if (mStart != null)
            return mStart.getGraph();
        return null;
    }

    /**
     * The ID is locked, cannot be changed.
     */
    public Object getID()
    {
        return id;
    }

    protected Vertex getStart()
    {
        return mStart;
    }

    protected Vertex getEnd()
    {
        return mEnd;
    }

    protected void setStart(Vertex start, Object map)
    {
        if (start != mStart)
        {
            // Captured before the change; for example, moving the start from a vertex in graph G1
            // to one in G2 removes the edge from G1 and adds it to G2, while a move within G1
            // leaves G1 untouched.
            Graph oldGraph = getGraph();
            if (mStart != null) mStart.removeEdgeLeave(this);
            mStart = start;
            if (oldGraph != null && oldGraph != getGraph()) oldGraph.removeEdge(this);
            if (mStart != null)
            {
                // The map object is handed to the vertex, which uses it only when this is the
                // vertex's first outgoing edge.
                mStart.addEdgeLeave(this, map);

                //changed to start has an additional side effect of
                // adding the edge to the graph.
                Graph newGraph = getGraph();
                if (newGraph != oldGraph && newGraph != null) newGraph.addEdge(this);
            }
        }
    }

    protected void setEnd(Vertex end, Object map)
    {
        if (end != mEnd)
        {
            if (mEnd != null) mEnd.removeEdgeEnter(this);
            mEnd = end;
            if (mEnd != null) mEnd.addEdgeEnter(this, map);
        }
    }

    private Vertex mStart;
    private Vertex mEnd;
    protected final Object id;
}
