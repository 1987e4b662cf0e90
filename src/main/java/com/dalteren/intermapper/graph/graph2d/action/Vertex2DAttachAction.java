/*
 * Collects the non-null selected vertices into an array and installs a new Vertex2DAttachTask
 * holding them as the map's mouse task. Nothing is attached at this point; the task receives the
 * vertices and handles what happens next.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.SelectedEditAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.mouse.Vertex2DAttachTask;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;

public class Vertex2DAttachAction extends SelectedEditAction {

	public Vertex2DAttachAction(CIMDocPanel doc) {
		super("attach-to", doc);
	}

	public void actionPerformed(ActionEvent evt) {

		Vertex2D vertex = null;
		Iterator<Vertex2D> vertices = map.getSelectedVertices();
		// The list is sized by the selected count, but only non-null vertices are added, so the
		// array can be shorter than that count.
		ArrayList<Vertex2D> selected = new ArrayList<Vertex2D>(map.getSelectedVertexCount());
		while (vertices.hasNext()) {
			vertex = vertices.next();
			if (vertex != null) {
				selected.add(vertex);
			}
		}
		Vertex2D[] v = new Vertex2D[selected.size()];
		v = selected.toArray(v);
		map.setMouseTask(new Vertex2DAttachTask(map, v));
	}

}
