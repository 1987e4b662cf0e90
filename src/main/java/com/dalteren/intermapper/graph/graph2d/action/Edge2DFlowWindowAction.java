/*
 * Opens a flow window for a map edge, covering whichever of its two end vertices are devices.
 * setEnabled allows it only for an enabled map whose server gets a non-null result from
 * FlowWindowAction.getContextInfo. actionPerformed passes the edge and map to openFlowWindow and
 * then calls dispose.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.FlowWindowAction;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;

public class Edge2DFlowWindowAction extends Edge2DAction {
    public Edge2DFlowWindowAction(Graph2D graph, Edge2D edge) {
        super(graph, edge, "net-flows-action");
    }

    @Override
    public void setEnabled(boolean b) {
        Map map = getMap();
        // A false request, a missing map or a disabled map all turn the action off without
        // consulting the server.
        if (b && map != null && map.isEnabled())
            b = FlowWindowAction.getContextInfo(map.getServer()) != null;
        else
            b = false;
        super.setEnabled(b);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Map map = getMap();
        Edge2D edge = getEdge();
        openFlowWindow(edge, map);
        dispose();
    }

    /**
     * Opens a FlowWindow containing all of the Devices connected to the
     * specified Edge2D.
     *
     * @param edge the Edge2D.
     * @param map the Map in which the Edge2D is located.
     */
    public static void openFlowWindow(Edge2D edge, Map map) {
        // The edge itself is not checked for null, so callers must pass one.
        if (map != null && map.isEnabled()) {
            // Holds zero, one or two IDs. A link between two networks yields an empty list, and
            // one between a device and a network yields a single ID.
            List<Object> deviceIDs = new LinkedList<>();
            Vertex2D vertex = edge.getStart2D();
            if (vertex != null && vertex.getType() == Vertex2D.DEVICE)
                deviceIDs.add(vertex.getID());
            vertex = edge.getEnd2D();
            if (vertex != null && vertex.getType() == Vertex2D.DEVICE)
                deviceIDs.add(vertex.getID());
            FlowWindowAction.openFlowWindow(deviceIDs, null, edge.getID(),
                    map.getID(), map.getServer(), map.getWindowAncestor());
        }
    }
}
