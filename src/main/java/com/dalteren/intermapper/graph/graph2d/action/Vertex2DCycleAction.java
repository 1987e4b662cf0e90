/*
 * Builds one undoable "cycle" layout edit for the selected vertices, bounded by the part of the
 * graph currently on screen. The visible rectangle comes from the enclosing viewport, or else from
 * the graph clipped to its parent. It is shifted by the graph's offset and passed to the edit as
 * an "x,y,width,height" string, and the edit is then posted to the graph.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.SelectedEditAction;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DLayoutEdit;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.JViewport;

/**
 * Applies the "cycle" layout to the selected vertices within the visible area
 * of the map.
 */
public class Vertex2DCycleAction extends SelectedEditAction {

	public Vertex2DCycleAction(final CIMDocPanel docPanel) {
		super("layout-cycle", docPanel);
	}

	@Override
	public void setEnabled(final boolean b) {
		// Enabled only when a map is present and it has two or more selected vertices.
		super.setEnabled(b && this.map != null && this.map.getSelectedVertexCount() > 1);
	}

	@Override
	public void actionPerformed(final ActionEvent evt) {
		final Graph2D graph2D = this.map;

		final Rectangle viewBounds;
		if (graph2D.getParent() instanceof JViewport) {
			viewBounds = ((JViewport) graph2D.getParent()).getViewRect();
		} else {

			final Rectangle gRect = graph2D.getBounds();
			final Rectangle pRect = graph2D.getParent().getBounds();
			// Moving the parent's bounds to the origin puts them in the same frame as the graph's
			// bounds, so the intersection is the part of the graph the parent shows.
			pRect.setLocation(0, 0);
			viewBounds = gRect.intersection(pRect);
		}

		viewBounds.x += graph2D.getOffsetX();
		viewBounds.y += graph2D.getOffsetY();

		final StringBuilder bounds = new StringBuilder(30);
		bounds.append(viewBounds.x).append(',').append(viewBounds.y).append(',').append(viewBounds.width).append(',')
				.append(viewBounds.height);

		final Vertex2DLayoutEdit edit = new Vertex2DLayoutEdit(graph2D, "cycle", new String(bounds));

		final Iterator<Vertex2D> itr = this.map.getSelectedVertices();
		while (itr.hasNext()) {
			final Vertex2D vertex = itr.next();
			if (vertex != null) {
				edit.add(vertex);
			}
		}
		graph2D.postEdit(edit);
	}
}
