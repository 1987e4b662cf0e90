/*
 * Hides the selected network vertices of a map as a single undoable step. actionPerformed gathers
 * the selected vertices that are visible networks and passes them to hideNetworks. hideNetworks
 * hides them together and posts one Vertex2DShowEdit recording them. setEnabled requires at least
 * one selected network.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.SelectedEditAction;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DShowEdit;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Action for hiding all selected Networks.
 */
public class HideSelectionAction extends SelectedEditAction {
    public HideSelectionAction(CIMDocPanel panel) {
        super("hide-selection", panel);
    }

    @Override
    public void setEnabled(boolean b) {
        // isNetworkSelected does not look at visibility, so a selection holding only hidden
        // networks still enables the action.
        super.setEnabled(b && map != null && isNetworkSelected());
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        List<Vertex2D> selectedNetworks = new LinkedList<Vertex2D>();
        Iterator<Vertex2D> itr = map.getSelectedVertices();
        while (itr.hasNext()) {
            Vertex2D vertex = itr.next();
            // Devices and already hidden networks in the selection are left out.
            if (null != vertex && vertex.isVisible() && vertex.getType() == Vertex2D.NETWORK)
                selectedNetworks.add(vertex);
        }
        hideNetworks(selectedNetworks, map);
        selectedNetworks.clear();
    }

    /**
     * Hide all Vertices in the specified List.
     *
     * @param networks the List of Vertices.
     * @param map the Map.
     */
    public static void hideNetworks(List<Vertex2D> networks, Graph2D map) {
        List<Vertex2D> affectedVertices = new LinkedList<Vertex2D>();
        Vertex2DShowEdit edit = new Vertex2DShowEdit(map, false);
        Iterator<Vertex2D> itr = networks.iterator();
        while (itr.hasNext()) {
            Vertex2D vertex = itr.next();
            // Null entries are skipped, both for hiding and for the edit.
            if (null != vertex) {
                affectedVertices.add(vertex);
                edit.addVertex(vertex);
            }
        }
        // All vertices are hidden in one call and then recorded in a single posted edit; an empty
        // list still posts an edit holding no vertices.
        map.setVerticesVisible(affectedVertices, false);
        map.postEdit(edit);
    }

    /**
     * Returns true at the first selected network found, whether hidden or not.
     */
    private boolean isNetworkSelected() {
        Iterator<Vertex2D> itr = map.getSelectedVertices();
        while (itr.hasNext()) {
            Vertex2D vertex = itr.next();
            if (vertex != null && vertex.getType() == Vertex2D.NETWORK)
                return true;
        }
        return false;
    }
}
