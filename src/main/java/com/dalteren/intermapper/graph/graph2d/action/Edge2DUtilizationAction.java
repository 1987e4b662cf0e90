/*
 * Opens the interface threshold dialog on its Traffic tab for a link on the map. setEnabled offers
 * the action only for edges that are not user defined, and only when isServerMinVersion accepts
 * "6.0". actionPerformed hands the edge and map to openInterfaceUtilizationWindow and then calls
 * dispose. The helper picks a device from the edge ends and starts a background thread to resolve
 * the link's interface name through Interfaces.edgeToName. The dialog is opened from a task posted
 * to the Swing event thread, titled with the interface name if one arrived or with the link ID
 * otherwise.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.AbstractInterfaceThresholdPane;
import com.dalteren.intermapper.Interface;
import com.dalteren.intermapper.InterfaceThresholdDialog;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.Interfaces;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Action to open the Threshold Dialog in Utilization mode (i.e. the
 * Traffic/saturation tab) for Edge2Ds in a Network diagram.
 */
public final class Edge2DUtilizationAction extends Edge2DAction {

    public Edge2DUtilizationAction(Graph2D graph, Edge2D edge) {
        super(graph, edge, "interface-utilization-action");
    }

    @Override
    public void setEnabled(final boolean b) {
        final Edge2D e = getEdge();
        // A missing edge or a user-defined edge keeps the action disabled whatever b asks for.
        super.setEnabled(b && e != null && !e.isUserDefined() &&
                        isServerMinVersion("6.0"));
    }

    @Override
    public void actionPerformed(final ActionEvent evt) {
        final Map map = getMap();
        final Edge2D edge = getEdge();
        openInterfaceUtilizationWindow(edge, map);
        // dispose is called as soon as the helper returns, without waiting for the background name
        // lookup.
        dispose();
    }

    /**
     * Opens up a ThresholdDialog in Utilization mode for the specified Edge
     * corresponding to the specified map. If the Edge starts with a Device,
     * then it opens for that Device, or for the end Device if the Edge also
     * ends with one; otherwise it opens without a Device.
     *
     * @param edge the Edge.
     * @param map the Map containing the Edge.
     */
    private static void openInterfaceUtilizationWindow(Edge2D edge, Map map) {
        if (null != map && map.isEnabled() &&
                        null != edge && !edge.isUserDefined()) {
            String deviceId = null;
            String deviceName = null;
            // Device choice traced: if both ends are devices, the end device is used. If the start
            // is a device and the end is missing, vertex ends up null and no dialog opens. If the
            // start is not a device, deviceId stays null and vertex is still the start, so the
            // dialog opens without a device.
            Vertex2D vertex = edge.getStart2D();
            if (null != vertex && (vertex.getType() == Vertex2D.DEVICE)) {
                deviceId = vertex.getID().toString();
                deviceName = vertex.getName().trim();
            }
            if (null != deviceId) {
                vertex = edge.getEnd2D();
                if (null != vertex && (vertex.getType() == Vertex2D.DEVICE)) {
                    deviceId = vertex.getID().toString();
                    deviceName = vertex.getName().trim();
                }
            }
            if (null != vertex) {
                final IMConnection connection = map.getServer();
                // Final copies, because the anonymous classes below can only capture effectively
                // final locals.
                final String device = deviceId;
                final String deviceName2 = deviceName;
                final String link = edge.getID().toString();
                final StringBuilder b = new StringBuilder();
                // Provisional title: device "edge-sw" with link ID 5 gives 'edge-sw: 5'. It stays
                // in use if no interface name is delivered.
                b.append("'" + deviceName + ": " + link + "'");
                final Consumer<Interface> consumer = new Consumer<Interface>() {
                    @Override
                    public void accept(final Interface interphace) {
                        // Overwrites the shared title with the interface name, so the error path
                        // below also uses it if the failure came after this point.
                        b.setLength(0);
                        b.append("'" + deviceName2 + ": " + interphace.getName() + "'");
                        // Opening the dialog is Swing work, so it is posted to the event thread
                        // instead of running on the thread that calls this consumer.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                InterfaceThresholdDialog.openThresholdDialog(map,
                                        device, Arrays.asList(new String[] {link}),
                                        b.toString(),
                                        AbstractInterfaceThresholdPane.ContextLevel.INTERFACE,
                                        AbstractInterfaceThresholdPane.ThresholdType.TRAFFIC);
                            }
                        });
                    }
                };
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Interfaces.edgeToName(consumer, connection, map, device, link);
                        }
                        catch (final Exception e) {
                            // A failed lookup still opens the Traffic dialog, titled with whatever
                            // b holds at that moment.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    InterfaceThresholdDialog.openThresholdDialog(map,
                                            device, Arrays.asList(new String[] {link}),
                                            b.toString(),
                                            AbstractInterfaceThresholdPane.ContextLevel.INTERFACE,
                                            AbstractInterfaceThresholdPane.ThresholdType.TRAFFIC);
                                }
                            });
                        }
                    }
                };
                // The lookup runs on a new thread, so this method returns without waiting for the
                // server.
                new Thread(r).start();
            }
        }
    }

}
