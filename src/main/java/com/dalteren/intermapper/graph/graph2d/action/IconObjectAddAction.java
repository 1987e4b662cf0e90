package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.EditIconDialog;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.EditAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.NetworkAddEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DShapeEdit;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * The Icon Object Add action.
 */
public class IconObjectAddAction extends EditAction {
    /**
     * Instantiates a new action for adding a new IconObject.
     *
     * @param docPanel The CIMDocPanel associated with this action.
     */
    public IconObjectAddAction(CIMDocPanel docPanel) {
        super("add-icon", docPanel);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Map map = getMap();

        if (map != null) {
            Window w = map.getWindowAncestor();
            EditIconDialog iconEditor;

            // The editor dialog is owned by the map's own window, and EditIconDialog is built for
            // either a Dialog owner or a Frame owner. Any other ancestor is cast to Frame.
            if (w instanceof Dialog) {
                iconEditor = new EditIconDialog((Dialog) w);
            } else {
                iconEditor = new EditIconDialog((Frame) w);
            }
            iconEditor.editIcon(map, new EditIconListener(map, iconEditor, isFromPopupMenu(evt)));
        }
    }

    // The Edit Icon listener will add a network to the map when an icon is selected.
    private static class EditIconListener implements EditIconDialog.IconSelectionListener {
        private final Map mMap;
        private final EditIconDialog iconEditor;
        private final boolean isPopupMenuEvent;

        /**
         * Instantiates a new edits the icon listener.
         *
         * @param map The Map the new Network will be added to.
         * @param iconEditor the dialog the icon or shape is selected in.
         * @param isPopupMenuEvent True if the icon was selected from a context-menu event; false otherwise.
         */
        public EditIconListener(Map map, EditIconDialog iconEditor, boolean isPopupMenuEvent) {
            mMap = map;
            this.iconEditor = iconEditor;
            this.isPopupMenuEvent = isPopupMenuEvent;
        }

        @Override
        public void iconSelected(Icon icon, String iconsetID) {
            Vertex2DShape.Shape shape;
            // A null icon leaves shape null, which means nothing is added. In shape mode the
            // chosen shape wins and the icon is discarded, so only the shape is applied.
            if (icon != null) {
                if (iconEditor.isShape()) {
                    shape = iconEditor.getSelectedShape();
                    icon = null;
                } else shape = Vertex2DShape.Shape.icon;
            } else shape = null;

            if (mMap != null && shape != null) {
                // When the editor is in shape mode and the selected shape is "icon", the icon was
                // cleared above. That case is dropped here, so no icon-shaped network is ever
                // added without an icon.
                if (Vertex2DShape.Shape.icon != shape || icon != null) {
                    Point loc;

                    // A context-menu add places the network at the clicked point, shifted by the
                    // map's X/Y offsets. Other adds take the map's next vertex location unchanged.
                    if (isPopupMenuEvent) {
                        loc = mMap.getContextPoint();
                        loc.x += mMap.getOffsetX();
                        loc.y += mMap.getOffsetY();
                    } else {
                        loc = mMap.getNextVertexLocation();
                    }

                    NetworkAddEdit edit = new NetworkAddEdit(mMap, "", loc.x, loc.y);

                    // The edit's error status is captured now, so a 401 or 406 reply can report
                    // which edit failed.
                    mMap.postEdit(edit, new AddNetworkResponseListener(icon, shape, mMap, edit.getErrorStatusString()));
                }
            }
        }
    }

    // The AddNetworkResponseListener executes a series of edits on the device based on the Vertex Shape and Icon selected.
    private static class AddNetworkResponseListener implements KaliEventListener, Runnable {
        private final Icon icon;
        private final Vertex2DShape.Shape shape;
        private final String errorStatus;
        private final Map map;
        private String addedVertices;

        /**
         * Instantiates a new series of changes to be applied to the vertex.
         *
         * @param icon The icon to change the vertex to.
         * @param shape The new Shape the vertex will be set too.
         * @param map The map associated to the new Vertex.
         * @param errorStatus The error status message string for this " add-network " edit.
         */
        AddNetworkResponseListener(Icon icon, Vertex2DShape.Shape shape, Map map, String errorStatus) {
            this.icon = icon;
            this.shape = shape;
            this.map = map;
            this.errorStatus = errorStatus;
        }

        @Override
        public void handleKaliResponse(KaliResponse evt) {
            int error = evt.getResponseCode();

            // Both 200 and 202 count as success. A 202 also shows the server's value as an
            // information message. A 599 is ignored silently, and any unlisted code goes to
            // KaliDebug.
            switch (error) {
            case KaliResponse.OK:
            case KaliResponse.OK_MESSAGE:
                addedVertices = evt.getValue().toString();

                // The vertex work runs later on the event thread. addedVertices must be assigned
                // before this call so that run() sees the value.
                EventQueue.invokeLater(this);

                if (error == KaliResponse.OK_MESSAGE) {
                    OptionDialogFactory.showMessageDialogLater(map, (String) evt.getValue(), "", null, JOptionPane.INFORMATION_MESSAGE);
                }
                break;
            case KaliResponse.UNAUTHORIZED:
            case KaliResponse.BAD_PARAMETER:
                OptionDialogFactory.showMessageDialogLater(map, errorStatus, (String) evt.getValue(), null, JOptionPane.ERROR_MESSAGE);
                break;
            case KaliResponse.UNIMPLEMENTED:
                break;
            default:
                KaliDebug.handleError(evt);
                break;
            }
        }

        @Override
        public void handleKaliUpdate(KaliUpdate update) {}

        @Override
        public void run() {
            // No success response means nothing to select or reshape.
            if (addedVertices != null) {
                // Selection changes are batched: everything is deselected, then each added vertex
                // is selected in turn.
                map.setSelectionIsAdjusting(true);
                map.selectNone();

                for (Iterator<Vertex2D> itr = map.getVertices(addedVertices); itr.hasNext(); ) {
                    Vertex2D vertex = itr.next();
                    if (vertex != null) {
                        map.selectVertex(vertex, true);

                        Vertex2DShape vertexUI = (Vertex2DShape) vertex.getUI();
                        // The icon is compared by reference. A shape edit is posted only when the
                        // server-created vertex differs from the chosen shape or icon.
                        if (!shape.equals(vertexUI.getType()) || icon != vertex.getIcon()) {
                            Vertex2DShapeEdit shapeEdit = new Vertex2DShapeEdit(map, shape, icon);

                            // The vertex is recorded with its current UI and icon before either is
                            // changed. This call must stay ahead of setShape and setIcon.
                            shapeEdit.add(vertex, vertexUI, vertex.getIcon());

                            vertex.setShape(shape);
                            // A wire shape keeps whatever icon the vertex already had.
                            if (Vertex2DShape.Shape.wire != shape) vertex.setIcon(icon);

                            shapeEdit.end();
                            map.postEdit(shapeEdit);
                        }

                        // This builds one request per vertex. For example, ID 42 gives
                        // "<vertices>42,</vertices>".
                        StringBuilder xmlData = new StringBuilder(30);

                        xmlData.append("<vertices>").append(vertex.getID()).append(",");
                        xmlData.append("</vertices>");
                        map.getServer().setAttribute(map, new String(xmlData), "url",
                                "imremote_action://vertex-shape-action", null);
                    }
                }
                map.setSelectionIsAdjusting(false);
            }
        }
    }

    @Override
    protected boolean isDocumentModal() {
        return true;
    }
}
