/*
 * Extends the map selection to neighbours of the selected vertices, leaves first. setEnabled
 * allows the action only when some selected vertex has a visible edge to a visible vertex.
 * selectAdjacent adds the unselected leaf neighbours, or the non-leaf neighbours when no new leaf
 * is added.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.SelectedAction;
import com.dalteren.intermapper.graph.Edge;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SelectAdjacentAction extends SelectedAction {
    
    public SelectAdjacentAction(CIMDocPanel panel) {
        super("select-adjacent", panel);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // A request to enable is honoured only while isVisibleAdjacent finds a visible neighbour;
        // a request to disable always succeeds.
        super.setEnabled(enabled && isVisibleAdjacent());
    }
    
    @Override
    public void actionPerformed(ActionEvent evt) {
        selectAdjacent(map);
    }
    
    @Override
    protected boolean isDocumentModal() {
        return true;
    }
    
    /**
     * Checks both directions, the end of each visible leaving edge and the start of each visible
     * entering edge, and returns at the first visible neighbour.
     */
    private boolean isVisibleAdjacent() {
        if (map != null && map.getSelectedVertexCount() > 0) {
            Iterator<Vertex2D> itr = map.getSelectedVertices();
            while (itr.hasNext()) {
                Vertex2D selectedVertex = itr.next();
                if (selectedVertex != null) {
                    Iterator<Edge> edges = selectedVertex.getEdgesLeaving();
                    while (edges.hasNext()) {
                        Edge2D attachedEdge = (Edge2D) edges.next();
                        if (attachedEdge != null && attachedEdge.isVisible()) {
                            Vertex2D adjacentVertex = attachedEdge.getEnd2D();
                            if (adjacentVertex != null && adjacentVertex.isVisible()) {
                                return true;
                            }
                        }
                    }
                    edges = selectedVertex.getEdgesEntering();
                    while (edges.hasNext()) {
                        Edge2D attachedEdge = (Edge2D) edges.next();
                        if (attachedEdge != null && attachedEdge.isVisible()) {
                            Vertex2D adjacentVertex = attachedEdge.getStart2D();
                            if (adjacentVertex != null && adjacentVertex.isVisible()) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    
    public static void selectAdjacent(Map map) {
        // The selection is copied first, so vertices selected during this call are not expanded in
        // the same pass.
        ArrayList<Vertex2D> list = new ArrayList<Vertex2D>(map.getSelectedVertexCount());
        Iterator<Vertex2D> itr = map.getSelectedVertices();
        while (itr.hasNext()) {
            Vertex2D vertex = itr.next();
            if (vertex != null) {
                list.add(vertex);
            }
        }
        map.setSelectionIsAdjusting(true);
        boolean noLeavesFound = true;
        List<Vertex2D> childVertices = new LinkedList<Vertex2D>();
        for (Vertex2D v : list) {
            itr = v.getAdjacent();
            while (itr.hasNext()) {
                Vertex2D vertex = itr.next();
                // Leaves that are already selected do not count as found, so repeated calls move
                // outward. With router R selected next to unselected leaf A and network N, the
                // first call selects only A; the second call finds no new leaf and selects N.
                if (vertex.isLeaf()) {
                    if (!vertex.isSelected()) {
                        map.selectVertex(vertex, true);
                        noLeavesFound = false;
                    }
                } else if (noLeavesFound) {
                    childVertices.add(vertex);
                }
            }
        }
        // Non-leaf neighbours are selected only when no new leaf was selected
        if (noLeavesFound && !childVertices.isEmpty()) {
            for (Vertex2D v : childVertices) {
                if (!v.isSelected()) {
                    map.selectVertex(v, true);
                }
            }
        }
        map.setSelectionIsAdjusting(false);
    }
}
