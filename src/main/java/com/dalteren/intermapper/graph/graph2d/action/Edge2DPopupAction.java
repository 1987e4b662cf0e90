/*
 * Opens the status popup for a link, either for a map edge at the context point or, through
 * showStatusDialogForLink, for an Interface object. Both paths can turn a map point into screen
 * coordinates using the map scale and the map's screen location. Both then pick a status pane type
 * from StatusPaneFactory based on a server version test and hand the result to
 * map.openPopupDialog.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.Interface;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.StatusPaneFactory;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.Point;
import java.awt.event.ActionEvent;

/**
 * Action to open the status dialog for an Edge.
 */
public class Edge2DPopupAction extends Edge2DAction
{
    public Edge2DPopupAction(Graph2D graph, Edge2D edge) {
        super(graph, edge, "show-popup-edge");
    }

    @Override
    public void setEnabled(final boolean b) {
        final Edge2D edge = getEdge();
        super.setEnabled(b && edge != null && !edge.isUserDefined());
    }

    @Override
    public void actionPerformed(final ActionEvent evt) {
        final Edge2D edge = getEdge();
        if (!edge.isUserDefined()) {
            final Map map = getMap();
            if (map != null && map.isEnabled()) {
                final Point pt = map.getContextPoint();
                final float scale = map.getScale();
                // Scale then shift: context point (100, 50) at scale 2 becomes (200, 100), and
                // with the map at screen position (300, 200) it ends at (500, 300).
                if (scale != 1) {
                    pt.setLocation(pt.x * scale, pt.y * scale);
                }
                final Point p = map.getLocationOnScreen();
                pt.translate(p.x, p.y);
                final IMConnection conn = map.getServer();
                // Without a server connection this is false; otherwise it is true unless the
                // server reports itself older than "999.9".
                final boolean canTryJfx = conn != null ? !conn.isServerVersionOlderThan("999.9") : false;
                map.openPopupDialog(pt, edge.getID(), StatusPaneFactory.currentStatusPaneType(canTryJfx));
            }
        }
        dispose();
    }

    /**
     * Get the ID to use for the specified Interface: its Edge ID if it has
     * one, otherwise its own ID.
     * @param interphace the Interface.
     * @return the ID
     */
    private static Object getId(final Interface interphace) {
        final String s = interphace.getEdgeID();
        // A null or empty edge ID counts as absent, so the interface falls back to its own ID.
        return s != null && !s.isEmpty() ? s : interphace.getID();
    }

    public static void showStatusDialogForLink(final Map map, final Interface iface, Point pt) {
        if (iface != null && map != null && map.isEnabled()) {
            if (pt == null) {
                pt = map.getContextPoint();
            }
            // Only a point with both coordinates negative is scaled and shifted here. Any other
            // point is passed on unchanged, and a point that is still null is passed on as null.
            if (pt != null && pt.x < 0 && pt.y < 0) {
                final float scale = map.getScale();
                if (scale != 1) {
                    pt.setLocation(pt.x * scale, pt.y * scale);
                }
                final Point p = map.getLocationOnScreen();
                pt.translate(p.x, p.y);
            }
            final IMConnection conn = map.getServer();
            final boolean canTryJfx = conn != null ? !conn.isServerVersionOlderThan("999.9") : false;
            map.openPopupDialog(pt, getId(iface), StatusPaneFactory.currentStatusPaneType(canTryJfx));
        }
    }

}
