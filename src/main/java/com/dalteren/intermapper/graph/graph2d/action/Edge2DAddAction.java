/*
 * Edit action that links the two selected vertices with a new edge. It is enabled only when
 * exactly two vertices are selected, and it posts the new edge to the map as an Edge2DAddEdit.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.SelectedEditAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Edge2DAddEdit;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public class Edge2DAddAction extends SelectedEditAction {
	public Edge2DAddAction(CIMDocPanel panel) {
		super("add-edge", panel);
	}

	public void actionPerformed(ActionEvent evt) {
		Iterator<Vertex2D> itr = map.getSelectedVertices();

		Vertex2D start = null;
		Vertex2D end = null;

		// Takes the first non-null vertex from the iterator as the start and the next non-null one
		// as the end; any further vertices are ignored.
		while (start == null && itr.hasNext()) {
			start = itr.next();
		}
		while (end == null && itr.hasNext()) {
			end = itr.next();
		}

		if (start != null && end != null) {
			// a device vertex (type 0) at the end becomes the start
			if (end.getType() == Vertex2D.DEVICE) {
				Vertex2D swap = end;
				end = start;
				start = swap;
			}

			// Posting through the map lets the map handle the edit; nothing is posted unless both
			// ends were found.
			map.postEdit(new Edge2DAddEdit(map, start, end));
		}
	}

	/**
	 * @see javax.swing.Action#setEnabled(boolean)
	 */
	public void setEnabled(boolean b) {
		// Any selection size other than exactly two disables the action.
		super.setEnabled(b && map != null && map.getSelectedVertexCount() == 2);
	}
}
