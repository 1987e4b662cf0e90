/*
 * Assigns one subnet to a set of vertices as a one-way command. The constructor stores the subnet
 * under the key from getAttribute. addVertex appends comma-terminated IDs. getKaliEditValue wraps
 * those IDs in a vertices element. This class does not register edit listeners.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.kali.KaliEditListener;

/**
 * This edit assigns a subnet to a list of vertices.
 */
public class SubnetAddEdit extends AbstractKaliEdit {
    /**
     * Only grows; every ID added stays part of the value.
     */
    private final StringBuilder vertexList = new StringBuilder();

    public SubnetAddEdit(Graph2D graph, String subnet) { this (graph.getID(), subnet); }

    public SubnetAddEdit(Object graphID, String subnet)
    {
        super(graphID);
        // getAttribute runs during construction, before any subclass fields are initialised, so an
        // override must not rely on them.
        attributes.put(getAttribute(), subnet);
    }

    @Override
    public boolean canUndo() { return false; }

    @Override
    public boolean canRedo() { return false; }

    @Override
    public String getPresentationName() {
        return GUIResources.getText("label", "Add Subnet");
    }

    /**
     *  Add a vertex to this edit.
     *
     */
    public void addVertex(Vertex2D vertex) { addVertex(vertex.getID()); }

    public void addVertex(Object vertexID) {
        vertexList.append(vertexID).append(',');
    }

    @Override
    public String getKaliEditName()
    {
        return "addsubnet";
    }

    @Override
    public Object getKaliEditValue()
    {
        StringBuilder value = new StringBuilder(20 + vertexList.length());
        // Example: IDs 4 and 9 give "<vertices>4,9,</vertices>", and with no IDs the result is
        // "<vertices></vertices>".
        value.append("<vertices>").append(new String(vertexList)).append("</vertices>");
        return new String(value);
    }

    @Override
    public String getErrorStatusString() {
        return GUIResources.getText("errors", "Unable to add subnet.");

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
