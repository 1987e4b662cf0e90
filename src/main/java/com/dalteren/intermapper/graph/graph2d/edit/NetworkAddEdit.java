/*
 * Asks for a named network to be added to a map, optionally at a position. The network string is
 * the command value, and x and y go into the inherited attributes. The edit is one-way, and this
 * class does not register edit listeners.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.kali.KaliEditListener;

/**
 * This edit will add a network to an existing map.
 */
public class NetworkAddEdit extends AbstractKaliEdit {

    private final String network;

    public NetworkAddEdit(Graph2D graph, String net)
    {
        super(graph);
        network = net;
    }

    public NetworkAddEdit(Graph2D graph, String net, int x, int y)
    {
        this(graph, net);
        // Coordinates are stored as decimal strings; x = 120 becomes "120".
        attributes.put("x", String.valueOf(x));
        attributes.put("y", String.valueOf(y));
    }

    @Override
    public boolean canUndo()
    {
        return false;
    }

    @Override
    public boolean canRedo()
    {
        return false;
    }

    @Override
    public String getPresentationName() {
        return GUIResources.getText("button", "Add");
    }

    @Override
    public String getKaliEditName()
    {
        return "addnetwork";
    }

    @Override
    public Object getKaliEditValue()
    {
        return network;
    }

    @Override
    public String getErrorStatusString() {
        return GUIResources.getText("errors", "Unable to add the requested network.");

    }

    /**
     * The override's empty body means any listener passed in is not recorded.
     */
    @Override
    public void addEditListener(KaliEditListener listener) { }

    @Override
    protected void toggle() { }
}
