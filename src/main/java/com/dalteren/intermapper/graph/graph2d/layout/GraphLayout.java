/*
 * Base for layouts that run on a background thread. layoutGraph, layoutNodes and
 * layoutSelectedNodes pass a vertex set to the subclass's initLayout, and start hands this object
 * to ThreadPool.runDaemon. run calls doLayoutImpl and repeats it whenever start is called again
 * during a pass. Progress is verticesDone against numVertices, with a status string and current
 * node for display, and stop marks every vertex done.
 */
package com.dalteren.intermapper.graph.graph2d.layout;

import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DOriginEdit;
import com.dalteren.util.ThreadPool;

import java.awt.Point;
import java.util.Iterator;
import java.util.List;

import javax.swing.undo.UndoableEdit;

public abstract class GraphLayout implements Runnable {
    protected int numVertices; // how many vertices in graphLayout
    protected int verticesDone; // read by multiple threads; not synchronized
    protected String status; // status of layout
    protected Object currentNodeID; // id of node being executed
    protected boolean running = false;
    protected boolean runAgain = false;
    protected boolean autoStart = true;

    public GraphLayout() {
    }

    public void layoutGraph(Graph2D graph2D) {
        // The whole graph is laid out with only visible vertices included.
        layoutNodes(graph2D, graph2D.getVertexCount(), graph2D.getVertices(), true);
    }

    public void layoutNodes(Graph2D graph2D, int numNodes, Iterator<Vertex2D> nodes, boolean onlyVisible) {
        initLayout(graph2D, numNodes, nodes, false, onlyVisible);
    }

    public void layoutSelectedNodes(Graph2D graph2D) {
        // The selection is filtered to vertices that are both selected and visible.
        initLayout(graph2D, graph2D.getSelectedVertexCount(), graph2D.getSelectedVertices(), true, true);
    }

    public abstract void applyLayout(Graph2D graph2D);

    public abstract void undoLayout(Graph2D graph2D);

    public abstract List<UndoableEdit> getLayoutEdits(Graph2D graph2D);

    public void stop() {
        // Makes isDone true at once; a layout that is in progress is not interrupted here.
        verticesDone = this.numVertices;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public boolean isDone() {
        return (verticesDone >= numVertices);
    }

    public String getStatus() {
        return status;
    }

    public Object getCurrentNode() {
        return currentNodeID;
    }

    public void setAutoStart(boolean b) {
        autoStart = b;
    }

    @Override
    public final void run() {
        boolean isRunning;
        // runAgain is cleared before each pass, so a start call during doLayoutImpl triggers
        // exactly one more pass with the data set up again.
        do {
            synchronized (this) {
                this.running = true;
                this.runAgain = false;
            }
            doLayoutImpl();
            synchronized (this) {
                isRunning = this.runAgain;
                this.running = isRunning;
            }
        } while (isRunning);
        // Once no further pass is requested, progress is marked complete.
        stop();
    }

    public void start() {
        boolean alreadyRunning;
        // running is set under the lock before the thread is launched, so a second start in
        // between asks for another pass instead of launching a second thread.
        synchronized (this) {
            alreadyRunning = isRunning();
            if (alreadyRunning) { // re-initialize the layout
                this.runAgain = true;
            } else { // start
                this.running = true;
            }
        }
        if (!alreadyRunning) {
            ThreadPool.runDaemon(this, getClass().getName() + "  " + this.numVertices);
        }
    }

    protected abstract void initLayout(Graph2D graph2D, int numNodes,
            Iterator<Vertex2D> nodes, boolean onlySelected, boolean onlyVisible);

    protected abstract void doLayoutImpl();

    protected void setStatus(String s) {
        status = s;
    }

    protected void setCurrentNode(GraphNode node) {
        // A null node clears the current node ID.
        setCurrentNode(node != null ? node.getID() : null);
    }

    protected void setCurrentNode(Object id) {
        currentNodeID = id;
    }

    protected GraphNode createGraphNode(Vertex2D vertex, Point pt) {
        // Nodes built here sit at the vertex centre, not its origin.
        pt = vertex.getCenter(pt);
        return new GraphNode(pt.x, pt.y, vertex.getID());
    }

    protected Vertex2DOriginEdit centerVertex(Vertex2D vertex, Graph2D graph2D, Vertex2DOriginEdit edit) {
        int alignment = vertex.getAlignment();
        // Only vertices whose alignment isn't 4 change. A single edit is created on first need and
        // can be passed back in to collect further vertices, each with its old alignment, so the
        // result stays null if nothing changed and none was given.
        if (alignment != 4) {
            if (edit == null) {
                edit = new Vertex2DOriginEdit(graph2D, "centercenter");
            }
            vertex.setAlignment(4);
            edit.add(vertex, Vertex2DOriginEdit.convert(alignment));
        }
        return edit;
    }
}
