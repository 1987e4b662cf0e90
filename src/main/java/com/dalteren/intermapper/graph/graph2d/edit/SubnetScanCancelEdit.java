/*
 * Cancels a subnet scan as a one-way command. The subnets go into the attributes. The vertex list
 * is opened with its tag at construction, and addVertex appends comma-terminated IDs.
 * getKaliEditValue appends the closing tag on its first call and returns the same text on later
 * calls.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.kali.KaliEditListener;

/**
    Cancel a subnet scan.
*/
public class SubnetScanCancelEdit extends AbstractKaliEdit {

    private final StringBuilder vertexList = new StringBuilder();

    public SubnetScanCancelEdit(Graph2D graph, String subnets) {
        super(graph);
        // getAttribute runs during construction, before any subclass fields are initialised, so an
        // override must not rely on them.
        attributes.put(getAttribute(), subnets);
        // The opening tag is written first so that IDs added later sit inside the element.
        vertexList.append("<vertices>");
    }

    @Override
    public boolean canUndo() { return false; }

    @Override
    public boolean canRedo() { return false; }

    @Override
    public String getPresentationName() {
        return GUIResources.getText("label", "Subnet Scan");
    }

    public void addVertex(Vertex2D vertex) {
        vertexList.append(vertex.getID()).append(',');
    }

    @Override
    public String getKaliEditName() { return "scannetworkcancel"; }

    @Override
    public Object getKaliEditValue() {
        // close the vertex list once, unless it is already closed
        int index = Math.max(0, vertexList.length() - "</vertices>".length());
        if (!"</vertices>".equalsIgnoreCase(vertexList.substring(index)))
            vertexList.append("</vertices>");
        return new String(vertexList);
    }

    @Override
    public String getErrorStatusString() {
        return GUIResources.getText("errors", "Unable to cancel subnet scan.");

    }

    /**
     * Any listener passed in is not recorded.
     */
    @Override
    public void addEditListener(KaliEditListener listener) { }

    protected String getAttribute() { return "subnet"; }

    @Override
    protected void toggle() { }
}
