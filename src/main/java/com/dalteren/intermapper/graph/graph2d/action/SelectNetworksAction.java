/*
 * Replaces the map selection with every network vertex in the map, without checking visibility. It
 * uses a snapshot of the networks taken under the network table's lock and brackets the changes
 * with setSelectionIsAdjusting.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.MapAction;
import com.dalteren.intermapper.graph.graph2d.Network;

import java.awt.event.ActionEvent;
import java.util.Map;

public class SelectNetworksAction extends MapAction {
    
    public SelectNetworksAction(CIMDocPanel panel) {
        super("select-all-networks", panel);
    }
    
    @Override
    public void actionPerformed(ActionEvent evt) {
        Map<Object, Network> networks = map.getNetworks();
        Network[] vertices;
        synchronized (networks) {
            vertices = networks.values().toArray(new Network[networks.size()]);
        }
        final int numNetworks = vertices.length;
        map.setSelectionIsAdjusting(true);
        // selectNone runs first so that the selection is replaced rather than extended.
        map.selectNone();
        for (int i = 0; i < numNetworks; i++) {
            map.selectVertex(vertices[i], true);
        }
        map.setSelectionIsAdjusting(false);
    }
    
    @Override
    protected boolean isDocumentModal() {
        return true;
    }
    
}
