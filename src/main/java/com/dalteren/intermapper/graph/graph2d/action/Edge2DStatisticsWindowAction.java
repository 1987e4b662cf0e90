package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.event.ActionEvent;

/**
 * Action to open the interface statistics table for an Edge2D.
 */
public final class Edge2DStatisticsWindowAction extends Edge2DAction {

    public Edge2DStatisticsWindowAction(Graph2D graph, Edge2D edge) {
        super(graph, edge, "interface-statistics-action");
    }

    @Override
    public void setEnabled(final boolean b) {
        final Edge2D e = getEdge();
        super.setEnabled(b && e != null && !e.isUserDefined());
    }

    @Override
    public void actionPerformed(final ActionEvent evt) {
        final Map map = getMap();
        final Edge2D edge = getEdge();
        openInterfaceStatisticsWindow(edge, map);
        dispose();
    }

    /**
     * Opens up a single record statistics table for the specified Edge2D.
     *
     * @param edge the Edge2D.
     * @param map the Map in which the Edge2D is located.
     */
    private static void openInterfaceStatisticsWindow(Edge2D edge, Map map) {
        // Does nothing unless the map is enabled and the edge is not user-defined.
        if (null != map && map.isEnabled() &&
                        null != edge && !edge.isUserDefined()) {
            String deviceId = null;
            Vertex2D vertex = edge.getStart2D();
            // Device selection matches the threshold actions. A type 0 end vertex overrides a type
            // 0 start vertex. A non-type-0 start leaves deviceId null and the start vertex in use.
            if (null != vertex && (vertex.getType() == Vertex2D.DEVICE)) {
                deviceId = vertex.getID().toString();
            }
            if (null != deviceId) {
                vertex = edge.getEnd2D();
                if (null != vertex && (vertex.getType() == Vertex2D.DEVICE)) {
                    deviceId = vertex.getID().toString();
                }
            }
            if (null != vertex) {
                // The vertex passed is the end vertex whenever the start is type 0, even if the
                // end supplied no device.
                InterfaceStatisticsAction.singleRecordTable(map, vertex, deviceId,
                        edge.getID().toString());
            }
        }
    }

}   // class Edge2DStatisticsWindowAction
