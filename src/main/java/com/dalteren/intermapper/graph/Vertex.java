package com.dalteren.intermapper.graph;

import com.dalteren.gui.swing.DetailedListModel;
import com.dalteren.intermapper.graph.graph2d.Graph2D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import javax.swing.ListModel;

public final class Vertex
{
    public Vertex(Object newID, Object imid)
    {
        id = newID;
        setIMID(imid);
    }

    /**
     * Both iterators run over copies. dispose() removes each edge from the live lists without
     * disturbing the loop; itr.remove() affects only the copy.
     */
    private void destroyEdges()
    {
        java.util.Iterator<Edge> itr = getEdgesEntering();
        while (itr.hasNext())
        {
            Edge e = itr.next();
            itr.remove();
            if (e != null) e.dispose();
        }
        itr = getEdgesLeaving();
        while (itr.hasNext())
        {
            Edge e = itr.next();
            itr.remove();
            if (e != null) e.dispose();
        }
    }

    /**
     * Shut down the edges leading to and from this vertex, and remove vertex
     *     from its graph.
     */
    public void dispose()
    {
        destroyEdges();
        // mGraph stays set after disposal.
        if (mGraph != null) mGraph.removeVertex(this);
    }

    /**
     * Warning: the iterator returned is not thread-safe. However, the iterator returned
     * is a copy of the list so that the owned list can change during iteration.
     */
    public ListIterator<Edge> getEdgesEntering()
    {
        ListIterator<Edge> itr;
        if (incomingEdges != null)
            itr = incomingEdges.listIterator();
        else
        {
            // A vertex with no edges yet gets an empty iterator, and no model is created.
            List<Edge> emptyList = Collections.emptyList();
            itr = emptyList.listIterator();
        }
        return itr;
    }

    public int getEdgesEnteringCount()
    {
        return (incomingEdges != null) ? incomingEdges.getSize() : 0;
    }

    /**
     * The list model of incoming edges, created on first use.
     */
    public ListModel getEdgesEnteringModel()
    {
        // Created lazily; the count methods report 0 until then.
        if (incomingEdges == null)
        {
            incomingEdges = new EdgeListModel();
        }
        return incomingEdges;
    }

    /**
     * Warning: the iterator returned is not thread-safe. However, the iterator returned
     * is a copy of the list so that the owned list can change during iteration.
     */
    public ListIterator<Edge> getEdgesLeaving()
    {
        ListIterator<Edge> itr;
        if (outgoingEdges != null)
            itr = outgoingEdges.listIterator();
        else
        {
            List<Edge> emptyList = Collections.emptyList();

            itr = emptyList.listIterator();
        }
        return itr;
    }

    public int getEdgesLeavingCount()
    {
        return (outgoingEdges != null) ? outgoingEdges.getSize() : 0;
    }

    /**
     * The list model of outgoing edges, created on first use.
     */
    public ListModel getEdgesLeavingModel()
    {
        if (outgoingEdges == null)
        {
            outgoingEdges = new EdgeListModel();
        }
        return outgoingEdges;
    }

    public final Object getID()
    {
        return id;
    }

    /**
     * Only the vertex maps change. Edges leaving this vertex then report the new graph through
     * getGraph() but are not added to its edge map.
     */
    public final void setGraph(Graph graph)
    {
        if (mGraph != graph)
        {
            if (mGraph != null) mGraph.removeVertex(this);
            mGraph = graph;
            if (mGraph != null) mGraph.addVertex(this);
        }
    }

    public void setIMID(Object id)
    {
        IMID = id;
    }

    public final Object getIMID()
    {
        return IMID;
    }

    /**
     * Fires only when the map is a Graph2D and both IDs are set; otherwise nothing happens.
     */
    private final void addFirstEdge(Object mg)
    {
        if (id != null && IMID != null && (mg instanceof Graph2D))
        {
            Graph2D g = (Graph2D) mg;
            g.fireSelectionChange();
        }
    }

    protected final void addEdgeEnter(Edge edge, Object map)
    {
        boolean first = false;
        // "first" means the list was empty before this add, whether new or emptied by removals.
        // Incoming and outgoing are tracked separately, so both can fire.
        if (incomingEdges == null)
        {
            incomingEdges = new EdgeListModel();
            first = true;
        }
        else
            first = incomingEdges.getSize() == 0;

        incomingEdges.addEdge(edge);

        if (first) addFirstEdge(map);
    }

    protected final void addEdgeLeave(Edge edge, Object map)
    {
        boolean first = false;
        if (outgoingEdges == null)
        {
            outgoingEdges = new EdgeListModel();
            first = true;
        }
        else
            first = outgoingEdges.getSize() == 0;

        outgoingEdges.addEdge(edge);

        if (first) addFirstEdge(map);
    }

    protected Graph getGraph()
    {
        return mGraph;
    }

    /**
     * Count the number of edges leading to a neighboring vertex, and pass off to
     * other method.
     */
    protected void indexEdgesTo(Vertex other)
    {
        // Ends are compared by identity. A single edge is not renumbered.
        int multiEdgeMax = countEdgesTo(other);
        if (multiEdgeMax > 1)
        {
            indexEdgesTo(other, multiEdgeMax, null);
        }
    }

    /**
     * Communicate to the subedges via assignEdgeIndex() their position along a group of
     * parallel edges from this vertex to another specified vertex.
     * Number starting from 1 to edgeMax inclusive.
     */
    protected void indexEdgesTo(Vertex other, int edgeMax, Edge ignoreEdge)
    {
        // Precondition: every leaving edge must be a MultiEdge, or the cast below throws
        // ClassCastException.
        if (getEdgesLeavingCount() > 0)
        {
            int index = 0;
            java.util.Iterator<Edge> itr = getEdgesLeaving();
            while (itr.hasNext())
            {
                MultiEdge edge = (MultiEdge) itr.next();
                // Skipping ignoreEdge keeps the numbering contiguous. Example: with edges A, B, C,
                // ignoring B gives A 1 of 2 and C 2 of 2.
                if (edge != ignoreEdge && edge.getEnd() == other)
                {
                    ++index;
                    edge.assignEdgeIndex(index, edgeMax);
                }
            }
        }
    }

    protected final void removeEdgeEnter(Edge edge)
    {
        if (incomingEdges != null)
            incomingEdges.removeEdge(edge);
    }

    protected final void removeEdgeLeave(Edge edge)
    {
        if (outgoingEdges != null)
            outgoingEdges.removeEdge(edge);
    }

    /**
     * Simple dumb algorithm to count the number of edges that go from this vertex
     * to a neighboring vertex.
     */
    private int countEdgesTo(Vertex other)
    {
        int count = 0;
        java.util.Iterator<Edge> itr = getEdgesLeaving();
        while (itr.hasNext())
        {
            Edge edge = itr.next();
            if (edge.getEnd() == other)
                ++count;
        }
        return count;
    }

    private static class EdgeListModel extends DetailedListModel<Edge>
    {   private final List<Edge> list = new ArrayList<Edge>(2);

        EdgeListModel()
        {
        }

        public void addEdge(Edge edge)
        {
            if (edge != null)
            {
                // Taken before the add, so the event names the new element's position.
                int index = getSize();
                list.add(edge);
                fireIntervalAdded(this, index, index, new Edge[] { edge });
            }
        }

        @Override
        public Edge getElementAt(int index)
        {
            return list.get(index);
        }

        @Override
        public int getSize()
        {
            return list.size();
        }

        @Override
        public int indexOf(Edge value)
        {
            return list.indexOf(value);
        }

        @Override
        public java.util.Iterator<Edge> iterator()
        {
            return listIterator();
        }

        private ListIterator<Edge> listIterator()
        {
            // Callers iterate a snapshot; remove() or set() on it changes only the copy.
            List<Edge> copy = new ArrayList<Edge>(list);

            return copy.listIterator();
        }

        public void removeEdge(Edge edge)
        {
            if (edge != null)
            {
                // addEdge() does not reject duplicates, so an edge added twice loses only its
                // first occurrence here.
                int index = indexOf(edge);
                if (index >= 0)
                {
                    list.remove(index);
                    fireIntervalRemoved(  this,
                                        index,
                                        index,
                                        new Edge[] {edge});
                }
            }
        }
    }

    private Graph mGraph;
    private EdgeListModel incomingEdges;
    private EdgeListModel outgoingEdges;
    protected final Object id;
    protected Object IMID;
}
