/*
 * Records vertices whose label visibility is changed to the state held in visible, and reports
 * their IDs as a comma list. addVertex records only vertices whose label is not already in that
 * state, so vertices already at the target are left out. toggle flips visible and sets every
 * recorded vertex's label to the new value. The constructors change no labels themselves.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

/**
 * Undoable edit for vertex label visibility.  
 */

public class Vertex2DShowLabelEdit extends AbstractKaliEdit {
	private final String presentation;
	private String vertexList;
	
	private boolean visible;
	
	/**
	 * Constructor to create an edit with vertices.
	 */
	public Vertex2DShowLabelEdit(Graph2D graph, boolean initialState) {
		super(graph);
		visible = initialState;
		
		presentation = visible? GUIResources.getText("label", "Show Label") 
			: GUIResources.getText("label", "Hide Label");
	}
	
	public Vertex2DShowLabelEdit(Object graphID, boolean initialState) {
		super(graphID);
		visible = initialState;
		
		presentation = visible? GUIResources.getText("label", "Show Label")
			: GUIResources.getText("label", "Hide Label");
	}
	
	public String getPresentationName() {
		return presentation;
	}
	
	public void addVertex(Vertex2D vertex) {
		// With visible true, a vertex whose label is already shown is skipped; a null vertex
		// throws NullPointerException here, so undoData holds no nulls.
		if (vertex.isLabelVisible() != visible) undoData.add(vertex);
	}
	
	public String getKaliEditName() {
		return (visible? "showlabel" : "hidelabel");
	}
	
	public Object getKaliEditValue() {
		if (vertexList == null) {
			int len = undoData.size();
			StringBuilder buf = new StringBuilder(10*len);
			// No null check is needed because addVertex dereferences every vertex before storing
			// it.
			for (int i=0; i<len; i++) {
				Vertex2D vertex = (Vertex2D) undoData.get(i);
				buf.append(vertex.getID()).append(',');
			}
			vertexList = new String(buf);
		}
		return vertexList;
	}
	
	public String getErrorStatusString() {
		// The plural form is chosen by the number of recorded vertices, e.g. 1 gives the singular
		// message.
		return visible? 
			GUIResources.getPlural("label", undoData.size(),
				"Unable to show the label for the selected item.", 
				"Unable to show the label for the selected items.") 
			: GUIResources.getPlural("label", undoData.size(),
				"Unable to hide the label for the selected item.", 
				"Unable to hide the label for the selected items.");
	}
		
	/**
	 * Every recorded vertex receives the same value, whatever its label state was before.
	 */
	protected void toggle() {
		// visible is not necessarily consistent with the last label, but it doesn't really matter
		visible = !visible;
		for (int i=0; i<undoData.size(); i++) {
			Vertex2D vertex = (Vertex2D) undoData.get(i);
			vertex.setLabelVisible(visible);
		}
	}
}
