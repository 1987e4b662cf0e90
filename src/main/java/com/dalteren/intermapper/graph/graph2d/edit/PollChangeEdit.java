/*
 * Swaps a map's poll interval with a stored value. Each toggle exchanges pollInterval with the
 * graph's current interval, so repeated calls alternate between the two. The attributes report the
 * graph's live interval under "seconds".
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;

import java.util.Map;

/**
 *  Change the poll interval of a map.
 */
public class PollChangeEdit extends AbstractKaliEdit {

    private Graph2D graph;
    private int pollInterval;

    public PollChangeEdit(Graph2D g, int poll) {
        super(g);
        // This edit keeps its state in pollInterval, so the inherited undoData starts empty.
        undoData.clear();
        graph = g;
        pollInterval = poll;
    }

    @Override
    public String getPresentationName() {
        return GUIResources.getText("label", "Poll Interval");
    }

    @Override
    public void die() {
        graph = null;
    }


    @Override
    protected void toggle() {
        // Example: stored 60 and graph at 300; after toggle the graph has 60 and 300 is stored,
        // and a second toggle restores 300.
        int poll = pollInterval;
        pollInterval = graph.getPollInterval();
        graph.setPollInterval(poll);
    }

    @Override
    public String getKaliEditName() { return "pollintervalchange"; }

    @Override
    public Map<String, Object> getKaliEditAttributes() {
        // Read at call time, so it reflects the latest toggle; it needs graph to be non-null, so
        // it must not be called after die.
        attributes.put("seconds", graph.getPollInterval());
        return super.getKaliEditAttributes();
    }

    @Override
    public String getErrorStatusString() {
        return GUIResources.getText("errors", "Unable to change the polling interval for this map.");
    }
}
