/*
 * Describes a one-way Layer 2 connect command for a graph; it adds no value or attributes of its
 * own, cannot be undone or redone, and its toggle does nothing.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;

/**
    Connect probes at Layer 2.
*/
public class Layer2ConnectEdit extends AbstractKaliEdit {

    public Layer2ConnectEdit(Graph2D graph) {
        super(graph);
    }

    @Override
    public boolean canUndo() { return false; }

    @Override
    public boolean canRedo() { return false; }

    @Override
    public String getPresentationName() {
        // The label is looked up on each call rather than stored.
        return GUIResources.getText("label", "Layer 2 Connect");
    }

    @Override
    public String getKaliEditName() { return "layer2connect"; }

    @Override
    public String getErrorStatusString() {
        return GUIResources.getText("errors", "Unable to perform Layer 2 connection.");
    }

    @Override
    protected void toggle() {}
}
