/*
 * Opens the interface threshold dialog on its Errors tab for a link on the map. setEnabled offers
 * the action only for edges that are not user defined, and only when isServerMinVersion accepts
 * "6.0". actionPerformed hands the edge and map to openInterfaceErrorsWindow and then calls
 * dispose. The helper picks a device from the edge ends and starts a background thread that asks
 * Interfaces.edgeToName for the interface name. The dialog itself is opened from a task posted to
 * the Swing event thread, titled with the interface name if one arrived or with the link ID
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
 * Action to open the Threshold Dialog in (Interface) Errors mode for Network
 * Edges. If the Edge connects a Device and a Network, then it opens for
 * the corresponding Interface for that Device.
 */
public final class Edge2DErrorsAction extends Edge2DAction {

    public Edge2DErrorsAction(Graph2D graph, Edge2D edge) {
        super(graph, edge, "interface-errors-action");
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
        openInterfaceErrorsWindow(edge, map);
        // dispose is called as soon as the helper returns, without waiting for the background name
        // lookup.
        dispose();
    }

    /**
     * Opens up the Threshold Dialog in Errors mode for the specified Edge
     * in the specified Map. If the Edge starts with a Device, then it opens
     * for that Device, or for the end Device if the Edge also ends with one;
     * otherwise it opens without a Device.
     *
     * @param edge the Edge.
     * @param map the Map that contains that Edge.
     */
    private static void openInterfaceErrorsWindow(Edge2D edge, Map map) {
        if (null != map && map.isEnabled() &&
                        null != edge && !edge.isUserDefined()) {
            String deviceId = null;
            String deviceName = null;
            // Device choice traced: if both ends are devices, the end device is used. If the start
            // is a device and the end is missing, vertex ends up null and nothing opens. If the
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
                // The anonymous classes below can only capture effectively final locals, so
                // deviceId and deviceName are copied into final variables.
                final String device = deviceId;
                final String deviceName2 = deviceName;
                final String link = edge.getID().toString();
                final StringBuilder b = new StringBuilder();
                // Provisional title: device "core1" with link ID 17 gives 'core1: 17'. It stays in
                // use if no interface name is delivered.
                b.append("'" + deviceName + ": " + link + "'");
                final Consumer<Interface> consumer = new Consumer<Interface>() {
                    @Override
                    public void accept(final Interface interphace) {
                        // Replaces the provisional title with the interface name, so the error
                        // path below also shows that name if the failure came after this point.
                        b.setLength(0);
                        b.append("'" + deviceName2 + ": " + interphace.getName() + "'");
                        // The dialog is Swing UI, so it is opened on the event thread rather than
                        // on whatever thread runs this consumer.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                InterfaceThresholdDialog.openThresholdDialog(map,
                                        device, Arrays.asList(new String[] {link}),
                                        b.toString(),
                                        AbstractInterfaceThresholdPane.ContextLevel.INTERFACE,
                                        AbstractInterfaceThresholdPane.ThresholdType.ERRORS);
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
                            // Any exception from the lookup still opens the dialog, using whatever
                            // title b holds at that moment.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    InterfaceThresholdDialog.openThresholdDialog(map,
                                            device, Arrays.asList(new String[] {link}),
                                            b.toString(),
                                            AbstractInterfaceThresholdPane.ContextLevel.INTERFACE,
                                            AbstractInterfaceThresholdPane.ThresholdType.ERRORS);
                                }
                            });
                        }
                    }
                };
                // The name lookup gets its own thread, so this method returns without waiting for
                // the server.
                new Thread(r).start();
            }
        }
    }

}
