/*
 * Removes the selected network vertices from a map, ignoring hidden vertices and every other
 * vertex type. It runs either from the document panel's selection or from a list of vertex IDs.
 * Both paths pass the filtered list to Vertex2DRemoveAction.remove with the same force flag.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.SelectedVertexEditAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class NetworkRemoveAction extends SelectedVertexEditAction {
    /**
     * Passed unchanged to Vertex2DRemoveAction.remove on each run; the one-argument constructor
     * sets it to false.
     */
    private final boolean forceDeletion;
    
    public NetworkRemoveAction(CIMDocPanel panel, final boolean force) {
        super("clear", panel);
        forceDeletion = force;
    }
    
    public NetworkRemoveAction(CIMDocPanel panel) {
        this(panel, false);
    }
    
    @Override
    public boolean supportsListView() {
        return false;
    }
    
    @Override
    public boolean supportsCollections() {
        return false;
    }
    
    @Override
    public void actionPerformed(ActionEvent evt) {
        List<Vertex2D> networks = new LinkedList<Vertex2D>();
        Iterator<Vertex2D> itr = docPanel.getSelectedVertices();
        while (itr.hasNext()) {
            Vertex2D vertex = itr.next();
            if (vertex != null && vertex.isVisible() && vertex.getType() == Vertex2D.NETWORK) {
                networks.add(vertex);
            }
        }
        // An empty list is still passed on when no visible network is selected.
        Vertex2DRemoveAction.remove(getMap(), networks, null, forceDeletion);
        networks.clear();
    }
    
    @Override
    protected void doAction(final Map m, final List<?> IDs) {
        List<Vertex2D> networks = new LinkedList<Vertex2D>();
        Iterator<?> itr = IDs.iterator();
        while (itr.hasNext()) {
            // IDs are resolved against the given map, and an ID with no vertex yields null and is
            // skipped.
            Vertex2D vertex = m.getVertex2D(itr.next());
            if (vertex != null && vertex.isVisible() && vertex.getType() == Vertex2D.NETWORK) {
                networks.add(vertex);
            }
        }
        Vertex2DRemoveAction.remove(m, networks, null, forceDeletion);
        networks.clear();
    }
}
