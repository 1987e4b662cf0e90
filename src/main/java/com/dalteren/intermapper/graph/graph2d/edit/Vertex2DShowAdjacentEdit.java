/*
 * Records the vertices that a show-adjacent action was applied to, and reports them as a
 * comma-separated ID list under the name "showadjacent". addVertex appends to the shared undoData
 * list and clears the cached string, so the next getKaliEditValue call rebuilds it. toggle is
 * empty, so reversing this edit leaves the graph as it is.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.util.Iterator;

/**
 * Undoable show adjacent edit for Graphs.  
 */

public class Vertex2DShowAdjacentEdit extends AbstractKaliEdit {
	private static final String PRESENTATION = GUIResources.getText("label", "Show Adjacent");
	
	/**
	 * Cached result of getKaliEditValue; null means it must be rebuilt from undoData.
	 */
	private String vertexList;
	
	/**
	 * Constructor to create an edit with vertices.
	 */
	public Vertex2DShowAdjacentEdit(Graph2D graph) {
		super(graph);
	}
	
	public boolean isSignificant() {
		// Significant only after at least one vertex has been added, null entries included.
		return (undoData.size() > 0);
	}
	
	public String getPresentationName() {
		return PRESENTATION;
	}
	
	public void addVertex(Vertex2D vertex) {
		undoData.add(vertex);
		vertexList = null;
	}
	
	public String getKaliEditName() {
		return "showadjacent";
	}
	
	public Object getKaliEditValue() {
		if (vertexList == null) {
			int len = undoData.size();
			StringBuilder buf = new StringBuilder(10*len);
			for (Iterator<Object> itr = undoData.iterator(); itr.hasNext(); ) {
				Vertex2D vertex = (Vertex2D) itr.next();
				// Null entries are dropped from undoData while the string is built, so [v1, null,
				// v2] gives "id1,id2," and leaves two entries; an empty list gives "".
				if (vertex != null) {
					buf.append(vertex.getID()).append(',');
				} else {
					itr.remove();
				}
			}
			vertexList = new String(buf);
		}
		return vertexList;
	}
	
	public String getErrorStatusString() {
		return GUIResources.getText("errors", "Unable to show adjacent items.");
	}
	
	// Don't toggle showAdjacent
	protected void toggle() {
	}
}
