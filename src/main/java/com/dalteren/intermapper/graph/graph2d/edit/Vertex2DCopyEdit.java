/*
 * Copies selected vertices as a one-way command. addVertex collects vertices in undoData, and
 * getKaliEditValue reports their IDs as a comma-terminated list. That list is cached until the
 * next add. This class does not register edit listeners.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.kali.KaliEditListener;

/**
    Copy the selected vertices to the clipboard.
*/
public class Vertex2DCopyEdit extends AbstractKaliEdit {

    private String vertexList;

    public Vertex2DCopyEdit(Graph2D graph) {
        super(graph);
    }

    @Override
    public boolean canUndo() { return false; }

    @Override
    public boolean canRedo() { return false; }

    @Override
    public boolean isSignificant() {
        // Significant only when the inherited check passes and at least one vertex was added.
        return super.isSignificant() && !undoData.isEmpty();
    }

    @Override
    public String getPresentationName() {
        return GUIResources.getText("label", "Copy");
    }

    public void addVertex(Vertex2D vertex) {
        // Dropping the cache makes the next getKaliEditValue include this vertex.
        vertexList = null;
        undoData.add(vertex);
    }

    @Override
    public String getKaliEditName() { return "copy"; }

    @Override
    public Object getKaliEditValue() {
        if (vertexList == null) {
            int len = undoData.size();
            StringBuilder buf = new StringBuilder(10 * len);
            for (int i = 0; i < len; i++) {
                // The cast relies on each entry added through addVertex being a Vertex2D; vertices
                // with IDs 5 and 8 yield "5,8,".
                Vertex2D vertex = (Vertex2D)undoData.get(i);
                buf.append(vertex.getID()).append(',');
            }
            vertexList = new String(buf);
        }
        return vertexList;
    }

    @Override
    public String getErrorStatusString() {
        return GUIResources.getPlural("errors", undoData.size(),"Unable to copy the selected item to the clipboard.",
                                                  "Unable to copy the selected items to the clipboard.");
    }

    /**
     * Any listener passed in is not recorded.
     */
    @Override
    public void addEditListener(KaliEditListener listener) { }

    @Override
    protected void toggle() {}
}
