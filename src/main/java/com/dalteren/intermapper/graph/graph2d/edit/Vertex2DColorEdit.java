/*
 * Changes vertex foreground colours through AbstractVertexKaliEdit. It supplies the "color"
 * attribute key, the command name, the labels, and the edit hook. The hook applies a colour to one
 * vertex and returns the colour it replaced.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

/**
    This edit handles Vertex2D color changes.
*/
public class Vertex2DColorEdit extends AbstractVertexKaliEdit {

    public Vertex2DColorEdit(Graph2D graph, String color) {
        super(graph, color);
    }

    public Vertex2DColorEdit(Object graphID, String color) {
        super(graphID, color);
    }

    @Override
    public String getPresentationName() {
        return GUIResources.getText("label", "Color change");
    }

    @Override
    protected String getAttribute() { return "color"; }

    @Override
    public String getKaliEditName() { return "colorchange"; }

    @Override
    public String getErrorStatusString() {
        // The count passed is half of undoData's size; for example, 6 entries report 3 and pick
        // the plural message.
        return GUIResources.getPlural("errors", undoData.size()/2,"Unable to change the color of the selected item.",
                                                  "Unable to change the color of the selected items.");
    }

    @Override
    protected Object edit(Vertex2D vertex, Object attribute) {
        // The old colour is read before setForeground so that it can be returned.
        Object color = vertex.getForegroundString();
        vertex.setForeground(attribute.toString());
        return color;
    }
}
