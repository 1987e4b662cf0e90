package com.dalteren.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Class defines methods needed to support requests for repaints.
 */
public interface Paintable {
	/**
	 * One-pixel stroke with butt caps, bevel joins and no dash.
	 */
	static BasicStroke DEFAULT_STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f);
	/**
	 * Returns the shape unstroked, so Graphics2D.draw with this stroke fills the shape instead of
	 * outlining it.
	 */
	static BasicStroke NOOP_STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f) {
		@Override
		public Shape createStrokedShape(Shape shape) {
			return shape;
		}
	};

	/**
	 * Repaint the area on g with the given "overlap" color. Note we have no info
	 * on the contents of g.
	 */
	abstract void update(Graphics g, Color overlap);

	/**
	 * Erase our area with the given color.
	 */
	abstract void erase(Graphics g, Color color);

	/**
	 * Paint the object on g. Note we have no info on the contents of g.
	 */
	abstract void paint(Graphics g);

	/**
	 * Bounds of the object.
	 */
	abstract Rectangle getBounds();

	/**
	 * Test if the object encroaches into r.
	 */
	abstract boolean intersects(Rectangle r);

	/**
	 * Return the priority we have for purposes of rendering.
	 */
	abstract int priority();

	/**
	 * Return the maximum priority of this and all sub-objects.
	 */
	abstract int maxPriority();

}
