/*
 * Records the reattachment of an edge's end as the pair [edge, previous end] in undoData. Undo and
 * redo each swap the edge's current end with the stored one. Unlike the request-only edits, this
 * one is undoable and keeps its listeners, so each swap is announced.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.util.Map;

/**
* An edit that indicates moving an edge's end to another vertex.
*/
public class Edge2DMoveEdit extends AbstractKaliEdit {
  
  /**
   * Must run before the edge's end changes, because it captures the current end as the one to
   * restore.
   */
  public Edge2DMoveEdit(Graph2D graph, Edge2D edge) {
    super(graph);
    undoData.add(edge);
    undoData.add(edge.getEnd2D());
  }
  
  public String getPresentationName() {
    return GUIResources.getText("label", "Rearrange");
  }
  
  public String getKaliEditName() {
    return "moveedge";
  }
  
  /**
   * Recomputed on each call, so "new" follows the edge's end after every toggle; a null previous
   * end is sent as "".
   */
  public Map<String, Object> getKaliEditAttributes() {
    Edge2D edge = (Edge2D) undoData.get(0);
    Vertex2D end = (Vertex2D) undoData.get(1);
    attributes.put("old", end == null ? "" : end.getID());
    attributes.put("new", edge.getEnd2D().getID());
    return super.getKaliEditAttributes();
  }
  
  public Object getKaliEditValue() {
    return ((Edge2D) undoData.get(0)).getID();
  }
  
  public String getErrorStatusString() {
    return GUIResources.getText("errors", "Unable to rearrange this link.");
  }
  
  protected void toggle() {
    for (int i = 0; i < undoData.size(); i++) {
      Edge2D edge = (Edge2D) undoData.get(i++);
      Vertex2D end = (Vertex2D) undoData.get(i);
      // Saves the current end before setting the stored one, so the next toggle reverses this one.
      undoData.set(i, edge.getEnd2D());
      edge.setEnd(end);
    }
  }
  
}
