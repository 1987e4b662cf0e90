/*
 * Holds vertices and edges in two maps keyed by their IDs, plus a fixed key and a changeable IMID.
 * Vertices and edges register and unregister themselves through the package-private add and remove
 * methods when their graph or start vertex changes. reset disposes every edge, which unlinks it
 * from both vertices, then every vertex.
 */
package com.dalteren.intermapper.graph;

public final class Graph
{
    public Graph(Object key, Object imid)
    {
        id = key;
        setIMID(imid);
    }

    public void setIMID(Object id)
    {
        IMID = id;
    }

    public final Object getIMID()
    {
        return IMID;
    }

    public Edge getEdge(Object edgeID)
    {
        return edges.get(edgeID);
    }

    public int getEdgeCount()
    {
        return edges.size();
    }

    public java.util.Iterator<Edge> getEdges()
    {
        return edges.values().iterator();
    }

    /**
     * The ID is locked, cannot be changed.
     */
    public Object getID()
    {
        return id;
    }

    public int getVertexCount()
    {
        return vertices.size();
    }

    /**
     * Remove all vertices and remove all edges from this graph.
     */
    public void reset()
    {
        destroyEdges();
        destroyVertices();
    }

    @Override
    public String toString()
    {
        return new StringBuilder(super.toString()).append(" : ").append(id).toString();
    }

    void addEdge(Edge edge)
    {
        Object edgeID = edge.getID();
        Edge oldEdge = edges.get(edgeID);
        // Dispose must come before put: dispose calls removeEdge with the same ID, so running it
        // afterwards would remove the new edge.
        if (oldEdge != null) oldEdge.dispose();
        edges.put(edge.getID(), edge);
    }

    void addVertex(Vertex vertex)
    {
        vertices.put(vertex.getID(), vertex);
    }

    void destroyEdges()
    {
        java.util.Iterator<Edge> itr = getEdges();
        while (itr.hasNext())
        {
            Edge e = itr.next();
            // Removing through the iterator first leaves the removeEdge call inside dispose with
            // no key to remove, so the map is not changed during iteration.
            itr.remove();
            if (e != null) e.dispose();
        }
        edges.clear();
    }

    /**
     * Remove all vertices and all edges it has.
     */
    void destroyVertices()
    {
        java.util.Iterator<Vertex> itr = vertices.values().iterator();
        while (itr.hasNext())
        {
            Vertex v = itr.next();
            itr.remove();
            // Vertex.dispose also disposes any edges still attached and calls removeVertex, which
            // finds nothing left to remove.
            if (v != null) v.dispose();
        }
        vertices.clear();
    }

    void removeEdge(Edge edge)
    {
        edges.remove(edge.getID());
    }

    void removeVertex(Vertex vertex)
    {
        vertices.remove(vertex.getID());
    }

    private final Object id;
    private Object IMID;
    private final java.util.Map<Object, Vertex> vertices = new java.util.HashMap<Object, Vertex>();
    private final java.util.Map<Object, Edge> edges = new java.util.HashMap<Object, Edge>();
}
