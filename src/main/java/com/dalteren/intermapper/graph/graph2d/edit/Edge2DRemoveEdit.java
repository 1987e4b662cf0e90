/*
 * Requests removal of a link named by its ID. The value is that ID followed by a comma, or null
 * when no ID is known. The edit cannot be undone or redone.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;

/**
* An edit that indicates edge removal.
*/
public class Edge2DRemoveEdit extends AbstractKaliEdit {
  
  private Object edgeID;
  
  private Edge2D edge;
  
  public Edge2DRemoveEdit(Graph2D graph, Edge2D e) {
    super(graph);
    edge = e;
    // A null edge leaves edgeID null here; the ID constructor fills it in afterwards.
    if (e != null) {
      edgeID = e.getID();
    }
  }
  
  public Edge2DRemoveEdit(Graph2D graph, Object id) {
    // Built with no edge object, so toggle has nothing to dispose.
    this(graph, (Edge2D) null);
    edgeID = id;
  }
  
  public boolean canUndo() {
    return false;
  }
  
  public boolean canRedo() {
    return false;
  }
  
  public void die() {
    super.die();
    
    edge = null;
    edgeID = null;
  }
  
  public String getPresentationName() {
    return GUIResources.getText("label", "Remove Link");
  }
  
  public String getKaliEditName() {
    return "removeedge";
  }
  
  public Object getKaliEditValue() {
    String value;
    if (edgeID != null) {
      // ID 12 gives "12,", the same comma-terminated form as the vertex edits' lists.
      value = edgeID.toString() + ",";
    } else {
      value = null;
    }
    return value;
  }
  
  public String getErrorStatusString() {
    return GUIResources.getText("errors", "Unable to remove this link.");
  }
  
  protected void toggle() {
    // Only an edit built from an Edge2D holds an edge to dispose.
    if (edge != null) {
      edge.dispose();
    }
  }
  
}
