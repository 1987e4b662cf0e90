/*
 * Clears the acknowledged state of links by sending an unacknowledge command to the server. The
 * action enables itself only for acknowledged edges and passes a single edge ID to unacknowledge,
 * which also accepts callers that hold several link IDs. unacknowledge encodes the IDs as an XML
 * value list, registers an optional link update listener for them, and sends the command. The
 * reply goes to an UnacknowledgeListener that reports non-OK server responses in dialogs tied to
 * the initiating component.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.Interface;
import com.dalteren.intermapper.InterfaceActions;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * "Un-acknowledge" Edge2D actions.
 */
public class Edge2DUnacknowledgeAction extends Edge2DAction
{
    public Edge2DUnacknowledgeAction(Graph2D graph, Edge2D edge) {
        super(graph, edge, "unacknowledge-edge");
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b && isEnabledFor(getEdge()));
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Edge2D edge = getEdge();
        if (isEnabledFor(edge)) {
            Map map = getMap();
            if (map != null && map.isEnabled()) {
                // A one-element list; the static method takes any number of edges, and no update
                // listener is needed here.
                unacknowledge(map.getWindowAncestor(), map.getID(), map.getServer(),
                                Collections.singletonList(edge.getID()), null);
            }
        }
        dispose();
    }

    /**
     * Actually un-acknowledges one or more links.
     *
     * @param c the Component which initiated the Un-acknowledge action.
     * @param graphID the ID of the Map to modify.
     * @param connection the connection to the IMServer.
     * @param edges a List of Edge IDs to un-acknowledge.
     * @param updateListener a LinkUpdateListener which will be informed when
     *  cached Link status information is reloaded, or null to not receive
     *  notification of status updates.
     */
    public static void unacknowledge(final Component c, final Object graphID, final IMConnection connection, final List<?> edges, final Interface.LinkUpdateListener updateListener) {
        final String errorMsg = GUIResources.getText("errors", "Unable to unacknowledge the selected link.");
        final String errorTitle = GUIResources.getText("errors", "Un-Acknowledge Error");
        final StringBuilder xmlBuffer = new StringBuilder(64);
        // Link IDs are collected only when there is a listener to attach to them; otherwise the
        // list stays null.
        final List<String> linkIDs = updateListener != null ? new ArrayList<String>() : null;
        xmlBuffer.append("<valuelist>");
        for (final Object target : edges) {
            if (linkIDs != null) {
                linkIDs.add(target.toString());
            }
            // Each target's toString is inserted as is, so edges "7" and "9" give
            // <valuelist><value target='7'/><value target='9'/></valuelist>, and an empty list
            // gives just <valuelist></valuelist>.
            xmlBuffer.append("<value target='").append(target).append("'/>");
        }
        xmlBuffer.append("</valuelist>");
        if (connection != null && connection.isConnected()) {
            // The open map is looked up only when a listener was given; with no listener, both it
            // and linkIDs are null.
            final Map mapObj = updateListener != null ? connection.getOpenMapByID(graphID) : null;
            // Register the update listener for the affected links before sending the command.
            InterfaceActions.setEdgeStatusListeners(mapObj, linkIDs, updateListener, false, -1L);
            // Send the command to the server with a listener for its response.
            connection.unacknowledge(graphID, new String(xmlBuffer), new UnacknowledgeListener(c, errorMsg, errorTitle, updateListener));
        } else {
            // With no connected server, nothing is sent and an error dialog is scheduled for the
            // component instead.
            OptionDialogFactory.showMessageDialogLater(c, errorMsg, GUIResources.getText("errors", "You must be connected to an InterMapper Server in order to unacknowledge devices."), errorTitle, JOptionPane.ERROR_MESSAGE);
        }
    }

    private boolean isEnabledFor(Edge2D edge) {
        return edge != null && edge.isAcknowledged();
    }

    /**
     * Receives the server's reply to the unacknowledge command and reports problems to the user;
     * update events are ignored.
     */
    private static class UnacknowledgeListener implements KaliEventListener
    {
        /**
         * Weak reference, so a pending reply does not stop the initiating component from being
         * garbage collected.
         */
        private final Reference<Component> compRef;
        private final String errorStatus;
        private final String errorTitle;
        private final Interface.LinkUpdateListener updateListener;

        private UnacknowledgeListener(final Component c, final String status, final String title, final Interface.LinkUpdateListener updateListener) {
            compRef = new WeakReference<>(c);
            errorStatus = status;
            errorTitle = title;
            this.updateListener = updateListener;
        }

        @Override
        public final void handleKaliUpdate(final KaliUpdate update) {
            // Updates are not used here.
        }

        @Override
        public final void handleKaliResponse(final KaliResponse evt) {
            final int error = evt.getResponseCode();
            // OK needs no feedback. OK_MESSAGE shows the server's text as information.
            // UNAUTHORIZED and BAD_PARAMETER show the stored error message and the server's text
            // as a warning. UNIMPLEMENTED is silently ignored, and any other code goes to
            // KaliDebug.handleError.
            if (error != KaliResponse.OK) {
                final Component comp = compRef.get();
                if (null != comp) {
                    switch (error) {
                        case KaliResponse.OK_MESSAGE:
                            OptionDialogFactory.showMessageDialogLater(comp, (String)evt.getValue(), "", null, JOptionPane.INFORMATION_MESSAGE);
                            break;
                        case KaliResponse.UNAUTHORIZED:
                        case KaliResponse.BAD_PARAMETER:
                            OptionDialogFactory.showMessageDialogLater(comp, errorStatus, (String)evt.getValue(), errorTitle, JOptionPane.WARNING_MESSAGE);
                            break;
                        case KaliResponse.UNIMPLEMENTED:
                            break;
                        default:
                            KaliDebug.handleError(evt);
                            break;
                    }
                } else {
                    // Once the component has been collected there is no owner for a dialog, so
                    // every non-OK code, OK_MESSAGE included, goes to KaliDebug.handleError.
                    KaliDebug.handleError(evt);
                }
            }
        }
    }

}
