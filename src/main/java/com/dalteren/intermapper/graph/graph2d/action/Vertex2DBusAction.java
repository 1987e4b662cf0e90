/*
 * Builds one "bus" layout edit with no parameter text, adds every non-null selected vertex to it
 * and posts it to the map, which is used here as a Graph2D.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.SelectedEditAction;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DLayoutEdit;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public class Vertex2DBusAction extends SelectedEditAction {

	public Vertex2DBusAction(CIMDocPanel panel) {
		super("layout-bus", panel);
	}

	public void actionPerformed(ActionEvent evt) {
		Graph2D graph2D = map;
		Vertex2DLayoutEdit edit = new Vertex2DLayoutEdit(graph2D, "bus", null);

		Vertex2D vertex = null;
		for (Iterator<Vertex2D> itr = map.getSelectedVertices(); itr.hasNext(); ) {
			vertex = itr.next();
			if (vertex != null) {
				edit.add(vertex);
			}
		}
		// The edit is posted even when no vertex was added to it.
		graph2D.postEdit(edit);
	}
	
}
