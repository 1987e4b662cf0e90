/*
 * Records label position changes for vertices under the name "labelpositionchange", with attribute
 * key "pos". edit sets the new position from an Integer attribute and returns the old position as
 * an Integer, so its result can be passed back to edit to restore the label.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

/**
 * Undoable label location edit for vertices.  
 */

public class Vertex2DTextPositionEdit extends AbstractVertexKaliEdit {
	/**
	 * Constructor to create an edit with vertices.
	 */
	public Vertex2DTextPositionEdit(Graph2D graph, String position) {
		super(graph, position);
	}

	public Vertex2DTextPositionEdit(Object graphID, String position) {
		super(graphID, position);
	}

	public String getPresentationName() {
		return GUIResources.getText("label", "Label Position");
	}
	
	protected String getAttribute() {
		return "pos";
	}
	
	public String getKaliEditName() {
		return "labelpositionchange";
	}
	
	public String getErrorStatusString() {
		// The count is half of undoData's size, e.g. 4 entries give 2.
		return GUIResources.getPlural("errors", undoData.size()/2,
			"Unable to change the label position for the selected item.", 
			"Unable to change the label position for the selected items.");
	}
	
	protected Object edit(Vertex2D vertex, Object attribute) {
		int position = vertex.getLabelPosition();
		// The attribute must be an Integer, or a ClassCastException is thrown; null throws
		// NullPointerException.
		vertex.setLabelPosition(((Integer) attribute).intValue());
		return Integer.valueOf(position);
	}
}
