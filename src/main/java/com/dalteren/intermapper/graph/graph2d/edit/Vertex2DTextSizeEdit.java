/*
 * Records font size changes on vertices under the name "fontchange", with attribute key "size".
 * edit reads the old size as a float, applies the new size as a string while leaving family and
 * style unchanged, and returns the old size as a string, e.g. "12.0" for a 12-point font.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.Font;

/**
 * Undoable text size edit for vertices.  
 */

public class Vertex2DTextSizeEdit extends AbstractVertexKaliEdit {
	/**
	 * Constructor to create an edit with vertices.
	 */
	public Vertex2DTextSizeEdit(Graph2D graph, String size) {
		super(graph, size);
	}

	public String getPresentationName() {
		return GUIResources.getText("label", "Text Size");
	}
	
	protected String getAttribute() {
		return "size";
	}
	
	public String getKaliEditName() {
		return "fontchange";
	}
	
	public String getErrorStatusString() {
		// The count is half of undoData's size, e.g. 2 entries give the singular message.
		return GUIResources.getPlural("errors", undoData.size()/2,
			"Unable to change the font size for the selected item.", 
			"Unable to change the font size for the selected items.");
	}
	
	protected Object edit(Vertex2D vertex, Object attribute) {
		Font f = vertex.getFont();
		float size2D = f.getSize2D();
		// Family and style are passed as null; a null attribute throws NullPointerException from
		// toString.
		vertex.setFont(null, null, attribute.toString());
		return String.valueOf(size2D);
	}
}
