/*
 * Records one attribute change across many vertices as pairs in undoData, vertex first and
 * attribute value second, and toggles every pair on undo and redo. While the edit is in progress,
 * each added vertex is also grouped into an inner MiniEdit for its distinct value, and that
 * MiniEdit's value lists the IDs of the vertices given that value. The compound value is a cached
 * comma list of all vertex IDs, and adding a vertex clears the cache.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.kali.KaliEdit;

import java.util.Iterator;

/**
* An abstract compound edit of 2D vertices.
*/
public abstract class AbstractVertexKaliEdit extends AbstractCompoundKaliEdit {
  
  protected String vertexList;
  
  public AbstractVertexKaliEdit(Graph2D graph, Object attribute) {
    super(graph);
    // The attribute key comes from the subclass, so getAttribute must not rely on subclass fields,
    // which are not yet set when this constructor runs.
    attributes.put(getAttribute(), attribute);
  }
  
  public AbstractVertexKaliEdit(Object graphID, Object attribute) {
    super(graphID);
    attributes.put(getAttribute(), attribute);
  }
  
  protected abstract String getAttribute();
  
  /**
   * Clears the cached value list; the vertex is grouped into a MiniEdit only while the edit is
   * still in progress.
   */
  public void add(Vertex2D vertex, Object attribute) {
    vertexList = null;
    getEdit(attributes.get("name"), vertex, attribute);
    undoData.add(vertex);
    undoData.add(attribute);
  }
  
  public Object getKaliEditValue() {
    if (vertexList == null) {
      int len = undoData.size();
      StringBuilder buf = new StringBuilder(10*len);
      for (int i = 0; i < len; i++) {
        // The extra i++ skips the attribute in each pair, so only vertex IDs are listed: undoData
        // [v1, a, v2, b] with IDs 7 and 9 gives "7,9,".
        Object id = undoData.get(i++);
        if (id instanceof Vertex2D) {
          Vertex2D vertex = (Vertex2D) id;
          id = vertex.getID();
        }
        buf.append(id).append(',');
      }
      vertexList = new String(buf);
    }
    return vertexList;
  }
  
  /**
   * Applies attribute to vertex and returns the previous value; toggle stores that value so the
   * next toggle restores it.
   */
  protected abstract Object edit(Vertex2D vertex, Object attribute);
  
  protected void toggle() {
    for (int i = 0; i < undoData.size(); i++) {
      Vertex2D vertex = (Vertex2D) undoData.get(i++);
      Object attribute = undoData.get(i);
      // Replaces the stored value with what edit returned, so the pair now holds the value to
      // restore next time.
      undoData.set(i, edit(vertex, attribute));
    }
  }
  
  /**
   * Looks for an inner edit whose attribute equals this one and appends the vertex to it; if none
   * matches, adds a new MiniEdit. The cast expects every inner edit to be a MiniEdit.
   */
  protected void getEdit(Object graphID, Vertex2D vertex, Object attribute) {
    if (edits != null) {
      Iterator<KaliEdit> itr = edits.iterator();
      while (itr.hasNext()) {
        MiniEdit edit = (MiniEdit) itr.next();
        if (attribute.equals(edit.attribute)) {
          edit.addVertex(vertex);
          return;
        }
      }
      addKaliEdit(new MiniEdit(graphID, vertex, attribute));
    }
  }
  
  /**
  * A lightweight inner edit that collects the IDs of the vertices sharing
  * one attribute value.
  */
  protected class MiniEdit extends AbstractCompoundKaliEdit.MiniKaliEdit {
    
    final Object attribute;
    
    protected String value;
    
    public MiniEdit(Object graphID, Vertex2D vertex, Object attr) {
      super(graphID);
      if (vertex != null) {
        // Each ID is followed by a comma; a null vertex starts the list empty.
        value = vertex.getID().toString() + ",";
      } else {
        value = "";
      }
      attribute = attr;
      miniAttributes.put(AbstractVertexKaliEdit.this.getAttribute(), attr);
    }
    
    public void addVertex(Vertex2D vertex) {
      addID(vertex.getID());
    }
    
    protected void addID(Object id) {
      // Null IDs are skipped; value "7," plus ID 9 becomes "7,9,".
      if (id != null) {
        String ID = id.toString();
        StringBuilder buf = new StringBuilder(value.length() + ID.length() + 1);
        buf.append(value).append(ID).append(',');
        value = new String(buf);
      }
    }
    
    public Object getKaliEditValue() {
      return value;
    }
    
  }
  
}
