/*
 * Requests a link between two endpoints, named by their IDs, and renders it as a single edge
 * element. The edit cannot be undone or redone and ignores listeners.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.kali.KaliEditListener;

/**
* An edit that indicates edge creation between two endpoints, given either as
* vertices or as IDs.
*/
public class Edge2DAddEdit extends AbstractKaliEdit {
  
  /**
   * Every edge request carries this same id.
   */
  private static final Object EDGE_ID = "e";
  
  private Object startID;
  
  private Object endID;
  
  public Edge2DAddEdit(Graph2D graph, Vertex2D start, Vertex2D end) {
    // Both vertices must be non-null; only their IDs are kept.
    this(graph, start.getID(), end.getID());
  }
  
  public Edge2DAddEdit(Graph2D graph, Object start, Object end) {
    super(graph);
    startID = start;
    endID = end;
  }
  
  public boolean canUndo() {
    return false;
  }
  
  public boolean canRedo() {
    return false;
  }
  
  public void die() {
    super.die();
    
    // After die, a value read shows "null" for both ends.
    endID = null;
    startID = null;
  }
  
  public String getPresentationName() {
    return GUIResources.getText("label", "Add Link");
  }
  
  public String getKaliEditName() {
    return "addedge";
  }
  
  public Object getKaliEditValue() {
    // Rebuilt on every call; start 3 and end 5 give <edge id="e" start="3" end="5"/>.
    StringBuilder buf = new StringBuilder(50);
    buf.append("<edge id=\"").append(EDGE_ID).append("\" start=\"").append(startID)
      .append("\" end=\"").append(endID).append("\"/>");
    return new String(buf);
  }
  
  public String getErrorStatusString() {
    return GUIResources.getText("errors", "Unable to add a link between the selected items.");
  }
  
  public void addEditListener(KaliEditListener listener) {}
  
  protected void toggle() {}
  
}
