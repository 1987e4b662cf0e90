/*
 * Deletes a user-defined edge from a map in editing mode as an undoable step. The edge is hidden,
 * an Edge2DRemoveEdit for it is posted to the map, and the edge is then disposed.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.edit.Edge2DRemoveEdit;

import java.awt.event.ActionEvent;

/**
 * An action to delete an Edge2D.
 */
public class Edge2DRemoveAction extends Edge2DEditAction {
    public Edge2DRemoveAction(Graph2D graph, Edge2D edge) {
        super(graph, edge, "remove-edge");
    }

    @Override
    public void setEnabled(boolean b) {
        Edge2D edge = getEdge();
        // Edges that are not user defined cannot be removed through this action; actionPerformed
        // checks the same condition again.
        super.setEnabled(b && edge != null && edge.isUserDefined());
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Edge2D edge = getEdge();
        if (edge.isUserDefined()) {
            Map map = getMap();
            // Nothing is removed unless the map is both enabled and in editing mode, but the
            // action is disposed either way.
            if (map != null && map.isEnabled() && map.isEditing()) {
                edge.setVisible(false);
                map.postEdit(new Edge2DRemoveEdit(map, edge));
                edge.dispose();
            }
        }
        dispose();
    }   // actionPerformed()

}   // class Edge2DRemoveAction
