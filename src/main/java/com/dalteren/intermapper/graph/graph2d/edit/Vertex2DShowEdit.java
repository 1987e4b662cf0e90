/*
 * Records vertices that were shown or hidden, with the current direction kept in visible.
 * addVertex appends to undoData and clears the cached ID string. getKaliEditValue builds a comma
 * list and removes null entries as it goes. toggle flips visible, applies it to every recorded
 * vertex in one graph call, and, when the result is visible, reselects them through
 * selectVertices. The edit name and error text follow the current value of visible, but the
 * presentation label is fixed at construction.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Undoable show/hide vertices edit for Graphs.  
 */

public class Vertex2DShowEdit extends AbstractKaliEdit {
	private final String presentation;
	private final Graph2D graph;

	private String vertexList;
	
	/**
	 * Direction most recently applied, starting as initialState; the edit name and error text are
	 * chosen from it.
	 */
	private boolean visible;
	
	/**
	 * Constructor to create an edit with vertices.
	 */
	public Vertex2DShowEdit(Graph2D graph, boolean initialState) {
		super(graph);
		this.graph = graph;
		visible = initialState;
		
		presentation = visible? GUIResources.getText("label", "Show") 
			: GUIResources.getText("label", "Hide");
	}
	
	public boolean isSignificant() {
		return (undoData.size() > 0);
	}
	
	public String getPresentationName() {
		return presentation;
	}
	
	public void addVertex(Vertex2D vertex) {
		undoData.add(vertex);
		vertexList = null;
	}
	
	public String getKaliEditName() {
		return (visible? "showvertex" : "hidevertex");
	}
	
	public Object getKaliEditValue() {
		if (vertexList == null) {
			int len = undoData.size();
			StringBuilder buf = new StringBuilder(10*len);
			for (Iterator<Object> itr = undoData.iterator(); itr.hasNext(); ) {
				Vertex2D vertex = (Vertex2D) itr.next();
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
		// The plural form is chosen by undoData.size(), which still counts null entries until
		// getKaliEditValue removes them.
		return visible? 
			GUIResources.getPlural("errors", undoData.size(),
				"Unable to show the selected item.", "Unable to show the selected items.") 
			: GUIResources.getPlural("errors", undoData.size(),
				"Unable to hide the selected item.", "Unable to hide the selected items.");
	}

	public void selectVertices() {
		// Nothing is selected when the vertices are hidden or no graph was given.
		if (visible && graph != null) {
			Iterator<Object> itr = undoData.iterator();
			// Select everything that was undone, starting at the first non-null vertex
			Vertex2D vertex = null;
			// Skips leading null entries; if every entry is null, the selection and its adjusting
			// flag are left untouched.
			while (itr.hasNext() && vertex == null) {
				vertex = (Vertex2D) itr.next();
			}
			if (vertex != null) {
				// The adjusting flag brackets the whole batch, and only the first vertex is
				// selected with false while the rest use true.
				graph.setSelectionIsAdjusting(true);
				graph.selectVertex(vertex, false);
				graph.highlightVertex(vertex);
				while (itr.hasNext()) {
					vertex = (Vertex2D) itr.next();
					// skip null vertices
					if (vertex != null) {
						graph.selectVertex(vertex, true);
						graph.highlightVertex(vertex);
					}
				}
				graph.setSelectionIsAdjusting(false);
			}
		}
	}
	
	protected void toggle() {
		visible = !visible;
		boolean vis = visible;

		// Copies undoData into a typed list for setVerticesVisible; null entries are copied as
		// well.
		List<Vertex2D> vertices = new LinkedList<>();
		for (Object o : undoData) {
			vertices.add((Vertex2D) o);
		}
		graph.setVerticesVisible(vertices, vis);
		if (visible) selectVertices();
	}
}
