package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Undoable translate edit for Graphs.  
 */

public class Vertex2DTranslateEdit extends AbstractKaliEdit {
	private List<Vertex2D> vertices;
	private int xOffset, yOffset;
	
	private String vertexList;
	
	/**
	 * Constructor to create an edit with vertices.  Note: this constructor
	 * does not post the edit!
	 */
	public Vertex2DTranslateEdit(Graph2D graph, List<Vertex2D> vertexList, 
			int xOff, int yOff) {
		super(graph);
		if (vertexList == null) {
			throw new NullPointerException("Vertex list is null in "
				+ "Vertex2DTranslateEdit.");
		}
		// The list is kept by reference, so die() also empties the caller's list.
		vertices = vertexList;
		xOffset = xOff;
		yOffset = yOff;
	}
	
	public String getPresentationName() {
		return GUIResources.getText("label", "Move");
	}
	
	/**
	 * Overridden to release the vertex list reference.
	 */
	public void die() {
		super.die();
		if (vertices != null) {
			vertices.clear();
			vertices = null;
		}
	}
	
	protected void toggle() {
		// Offsets are negated before applying, so an edit made with (5, -2) first moves the
		// vertices by (-5, 2).
		xOffset = -xOffset;
		yOffset = -yOffset;

		translateVertexList(vertices, xOffset, yOffset);
	}

	/**
	 * Translate a list of Vertices in the coordinate system.
	 *
	 * @param vertices list of Vertices whose position is changed
	 * @param x the offset in X scaled units.  A negative value moves left.
	 * @param y the offset in Y scaled units.  A negative value moves up.
	 */
	public static void translateVertexList(List<Vertex2D> vertices, int x, int y) {
		// Translate the selected Vertices
		Vertex2D vertex;
		for (Iterator<Vertex2D> itr = vertices.iterator(); itr.hasNext(); ) {
			vertex = itr.next();
			vertex.translate(x, y);
		}
	}
	
	public String getKaliEditName() {
		return "translate";
	}
	
	public Map<String, Object> getKaliEditAttributes() {
		// dx and dy carry the current sign, so after an odd number of toggles they are the negated
		// offsets.
		attributes.put("dx", Integer.valueOf(xOffset));
		attributes.put("dy", Integer.valueOf(yOffset));
		return super.getKaliEditAttributes();
	}
	
	public Object getKaliEditValue() {
		if (vertexList == null) {
			// Cached after the first call. Calling this or getErrorStatusString after die() with
			// no cached value throws, since vertices is then null.
			StringBuilder buf = new StringBuilder(11*vertices.size());
			for (Iterator<Vertex2D> itr = vertices.iterator(); itr.hasNext(); ) {
				Vertex2D vertex = itr.next();
				buf.append(vertex.getID()).append(',');
			}
			vertexList = new String(buf);
		}
		return vertexList;
	}
	
	public String getErrorStatusString() {
		return GUIResources.getPlural("errors", vertices.size(),
			"Unable to move the selected item.",
			"Unable to move the selected items.");
	}
}
