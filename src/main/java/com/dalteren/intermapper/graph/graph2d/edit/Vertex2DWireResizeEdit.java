/*
 * Records a change to both endpoints of one wire-shaped vertex as four deltas: start x and y, end
 * x and y. getKaliEditAttributes writes the current deltas under dsx, dsy, dex and dey before
 * delegating, and the value is the vertex ID followed by a comma. toggle negates all four deltas
 * and then resizes the vertex only if its UI is a Vertex2DShapeWire. Because the negation happens
 * first, a stored dsx of 5 moves the start by -5 on the first toggle and by +5 on the second.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShapeWire;

import java.util.Map;

/**
 * Undoable edit for wire vertex endpoint changes.  
 */

public class Vertex2DWireResizeEdit extends AbstractKaliEdit {
	private final Vertex2D vertex;
	private int dsx, dsy, dex, dey;
	
	/**
	 * Constructor to create an edit with vertices.
	 */
	public Vertex2DWireResizeEdit(Graph2D graph, Vertex2D vertex, 
			int deltaStartX, int deltaStartY, 
			int deltaEndX, int deltaEndY) {
			
		super(graph);
		this.vertex = vertex;
		this.dsx = deltaStartX;
		this.dsy = deltaStartY;
		this.dex = deltaEndX;
		this.dey = deltaEndY;
	}

	public String getPresentationName() {
		return GUIResources.getText("label", "Resize");
	}
	
	public String getKaliEditName() {
		return "wireresize";
	}
	
	/**
	 * After a toggle the reported deltas carry the flipped signs, since toggle negates the fields
	 * in place.
	 */
	public Map<String, Object> getKaliEditAttributes() {
		attributes.put("dsx", Integer.valueOf(dsx));
		attributes.put("dsy", Integer.valueOf(dsy));
		attributes.put("dex", Integer.valueOf(dex));
		attributes.put("dey", Integer.valueOf(dey));
		return super.getKaliEditAttributes();
	}
	
	public Object getKaliEditValue() {
		return vertex.getID().toString() + ',';
	}
	
	public String getErrorStatusString() {
		return GUIResources.getText("errors", "Unable to rearrange the selected item.");
	}
	
	/**
	 * The deltas are negated even when the shape is not a wire, so their signs still alternate
	 * with each call.
	 */
	protected void toggle() {
		this.dsx = -dsx;
		this.dsy = -dsy;
		this.dex = -dex;
		this.dey = -dey;
		
		// A UI that is not a Vertex2DShape throws ClassCastException here; revalidate runs only
		// after an actual resize.
		Vertex2DShape shape = (Vertex2DShape) vertex.getUI();
		if (shape instanceof Vertex2DShapeWire) {
			Vertex2DShapeWire.resize(vertex, dsx, dsy, dex, dey);
			vertex.revalidate();
		}
	}
}
