/*
 * Replaces the map selection with the networks that have at least one entering edge whose mark is
 * a MarkX. The networks are copied to an array while holding the lock on the map's network table.
 * Selection then runs outside the lock, between setSelectionIsAdjusting calls.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.MapAction;
import com.dalteren.intermapper.graph.Edge;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Network;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.drawable.MarkX;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Map;

public class SelectDownInterfaces extends MapAction {
    
    public SelectDownInterfaces(CIMDocPanel panel) {
        super("select-down-interfaces", panel);
    }
    
    @Override
    public void actionPerformed(ActionEvent evt) {
        Map<Object, Network> networks = map.getNetworks();
        Network[] vertices;
        synchronized (networks) {
            // Copying under the lock lets the loop below select vertices without holding it.
            vertices = networks.values().toArray(new Network[networks.size()]);
        }
        final int numNetworks = vertices.length;
        map.setSelectionIsAdjusting(true);
        map.selectNone();
        for (int i = 0; i < numNetworks; i++) {
            Vertex2D vertex = vertices[i];
            // Only entering edges are checked, and a network with several marked edges has
            // selectVertex called once for each such edge.
            Iterator<Edge> edges = vertex.getEdgesEntering();
            while (edges.hasNext()) {
                Edge2D edge = (Edge2D) edges.next();
                if (edge.getMark() instanceof MarkX) {
                    map.selectVertex(vertex, true);
                }
            }
        }
        
        map.setSelectionIsAdjusting(false);
    }
    
    @Override
    protected boolean isDocumentModal() {
        return true;
    }
    
}
