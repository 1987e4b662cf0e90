/*
 * Requests a scan of one or more subnets over a set of vertices, with optional filters and an
 * address range. The constructor stores the subnet and range attributes and builds the filters
 * element once. getKaliEditValue then joins the vertices element and the filters element. The edit
 * is one-way, and this class does not register edit listeners.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.kali.KaliEditListener;

/**
 * This edit probes a subnet for addresses.
 */
public class SubnetScanEdit extends AbstractKaliEdit {

    private final StringBuilder vertexList = new StringBuilder();
    private final String filterList;

    public SubnetScanEdit(Graph2D graph, String subnets, String filters, String addressRange) {
        this(graph.getID(), subnets, filters, addressRange);
    }

   public SubnetScanEdit(Graph2D graph, String subnets, String filters) {
      // Passes an empty address range.
      this(graph.getID(), subnets, filters, "");
   }

    public SubnetScanEdit(Object graphID, String subnets, String filters, String addressRange) {
        super(graphID);
        attributes.put("subnet", subnets);
	    attributes.put("range", addressRange);

        final StringBuilder buf;
        // Null filters give an empty "<filters></filters>" element.
        if (filters != null) {
            buf = new StringBuilder(filters.length() + 20);
        } else {
            buf = new StringBuilder(20);
        }
        buf.append("<filters>");
        if (filters != null) {
            buf.append(filters);
        }
        buf.append("</filters>");

        // Fixed after construction; only the vertex list changes later.
        filterList = new String(buf);
    }

    @Override
    public boolean canUndo() { return false; }

    @Override
    public boolean canRedo() { return false; }

    @Override
    public String getPresentationName() {
        return GUIResources.getText("label", "Subnet Scan");
    }

    public void addVertex(Vertex2D vertex) { addVertex(vertex.getID()); }

    public void addVertex(Object vertexID) {
        // Each ID ends with a comma, including the last one.
        vertexList.append(vertexID).append(',');
    }

    @Override
    public String getKaliEditName() { return "scannetwork"; }

    @Override
    public Object getKaliEditValue() {
        StringBuilder value = new StringBuilder(20 + vertexList.length() + filterList.length());
        // Example: vertex 2 with filters "a" gives "<vertices>2,</vertices><filters>a</filters>".
        value.append("<vertices>").append(new String(vertexList)).append("</vertices>").append(filterList);
        return new String(value);
    }

    @Override
    public String getErrorStatusString() {
        return GUIResources.getText("errors", "Unable to scan subnets.");
    }

    /**
     * Any listener passed in is not recorded.
     */
    @Override
    public void addEditListener(KaliEditListener listener) { }

    @Override
    protected void toggle() {}
}
