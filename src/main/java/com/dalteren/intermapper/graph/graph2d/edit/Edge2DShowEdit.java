/*
 * Records a set of edges to show or hide and describes that change as a named command with a
 * comma-separated ID list. Edges and raw link IDs collect in the inherited undoData list, and
 * getKaliEditValue turns them into a cached string that every add call invalidates. The visible
 * flag picks the command name and error text, and on toggle it picks the state pushed to each
 * Edge2D.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;

/**
    Hide or show edges.
*/
public class Edge2DShowEdit extends AbstractKaliEdit {

    /**
     * Fixed at construction from the initial state, so the label stays "Show" or "Hide" even after
     * toggle flips visible.
     */
    private final String  presentation;
    /**
     * Cache for getKaliEditValue; null means the list must be rebuilt from undoData.
     */
    private       String  edgeList;
    private       boolean visible;

    public Edge2DShowEdit(Graph2D graph, boolean initialState) {
        super(graph);
        visible = initialState;
        presentation = visible ? GUIResources.getText("label", "Show") :
                                 GUIResources.getText("label", "Hide");
    }

    public Edge2DShowEdit(Graph2D graph, Edge2D edge, boolean initialState) {
        this(graph, initialState);
        addEdge(edge);
    }

    @Override
    public boolean isSignificant() { return undoData.size() > 0; }

    @Override
    public String getPresentationName() { return presentation; }

    public void addEdge(Edge2D edge) {
        undoData.add(edge);
        // Dropping the cache makes the next getKaliEditValue include the new entry.
        edgeList = null;
    }

    public void addLink(Object id) {
        undoData.add(id);
        edgeList = null;
    }

    @Override
    public String getKaliEditName() { return visible ? "showedge" : "hideedge"; }

    @Override
    public Object getKaliEditValue() {
        if (edgeList == null) {
            int len = undoData.size();
            StringBuilder buf = new StringBuilder(10 * len);
            // Edge2D entries are replaced by their getID(), and entries from addLink are appended
            // as given; an edge with ID 7 plus link "L3" yields "7,L3," with a trailing comma.
            for (Object id : undoData) {
                if (id instanceof Edge2D)
                    id = ((Edge2D)id).getID();
                buf.append(id).append(',');
            }
            edgeList = new String(buf);
        }
        return edgeList;
    }

    @Override
    public String getErrorStatusString() {
        return visible ? GUIResources.getPlural("errors", undoData.size(),"Unable to show the selected item.",
                           "Unable to show the selected items.") :
                         GUIResources.getPlural("errors", undoData.size(), "Unable to hide the selected item.",
                           "Unable to hide the selected items.");
    }

    @Override
    protected void toggle() {
        // Only Edge2D entries change locally; IDs added through addLink are left as they are.
        // Because getKaliEditName reads visible, the command name flips as well.
        visible = !visible;
        for (Object o: undoData) {
            if (o instanceof Edge2D) ((Edge2D) o).setVisible(visible);
        }
    }
}
