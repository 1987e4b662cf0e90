/*
 * Moves each visible selected vertex by a fixed screen-pixel step, converted to graph units by
 * dividing by the map's scale. It then posts a single translate edit for the vertices that moved.
 * The step is fixed per instance and also forms the action's name.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.SelectedEditAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTranslateEdit;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Moves selected nodes a fixed distance. See {@link Vertex2DTranslateEdit}.
 */
public class Vertex2DFixedTranslateAction extends SelectedEditAction {

	private final int dx, dy;

	public Vertex2DFixedTranslateAction(final CIMDocPanel docPanel, final int dx, final int dy) {
		super(new String(new StringBuilder(20).append("translate-(").append(dx).append(", ").append(dy).append(')')),
				docPanel);
		this.dx = dx;
		this.dy = dy;
	}

	@Override
	public void actionPerformed(final ActionEvent evt) {

		final Iterator<Vertex2D> itr = this.map.getSelectedVertices();
		final List<Vertex2D> vertices = new LinkedList<>();

		final float scale = this.map.getScale();

		// The cast truncates toward zero, so a small nonzero step at a large scale could vanish.
		// For example, dx=1 at scale 2 gives 0, which is forced back to 1 so the vertex still
		// moves that way.
		int scaledDX = (int) (this.dx / scale);
		if (scaledDX == 0) {
			if (this.dx < 0) {
				scaledDX = -1;
			} else if (this.dx > 0) {
				scaledDX = 1;
			}
		}

		int scaledDY = (int) (this.dy / scale);
		if (scaledDY == 0) {
			if (this.dy < 0) {
				scaledDY = -1;
			} else if (this.dy > 0) {
				scaledDY = 1;
			}
		}

		while (itr.hasNext()) {
			final Vertex2D vertex = itr.next();
			if (vertex != null && vertex.isVisible()) {
				vertex.translate(scaledDX, scaledDY);
				vertices.add(vertex);
			}
		}
		// The vertices are already translated, so the edit only records the move; nothing is
		// posted when no vertex qualified.
		if (!vertices.isEmpty()) {
			this.map.postEdit(new Vertex2DTranslateEdit(this.map, vertices, scaledDX, scaledDY));
		}
	}

}
