package com.dalteren.intermapper.graph.graph2d.drawable;

import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import javax.swing.Icon;

public final class MarkIcon extends Mark {

	private final Icon icon;
	private final int HALF_WIDTH;
	private final int HALF_HEIGHT;

	private final Rectangle bounds;

	public MarkIcon(java.awt.geom.Point2D.Float p, float angle, String colorLabel, Mark.Type t) {
		// Center is passed as null so the overridden setCenter does not run before bounds exists.
		// It is applied at the end of this constructor.
		super(null, angle, colorLabel, t);

		if (t == Mark.Type.WRENCH) {
			// Wrench angles in [0, π/2) choose the 45 icon; every other angle, negatives included,
			// chooses the 135 icon.
			if (angle >= 0f && angle < Math.PI / 2) {
				icon = Vertex2DShape.MAINT_INDEF_ICON_45;
			} else {
				icon = Vertex2DShape.MAINT_INDEF_ICON_135;
			}
		} else if (t == Mark.Type.CLOCK) {
			icon = Vertex2DShape.MAINT_TIMED_ICON;
		} else if (colorLabel.equalsIgnoreCase("ackadmndown")) {
			icon = Vertex2DShape.ADIMINDOWN_ICON_ACK;
		} else {
			icon = Vertex2DShape.ADIMINDOWN_ICON;
		}


		// The icon constants are checked for null; a null icon yields zero-size bounds.
		if (icon != null) {
			HALF_WIDTH = icon.getIconWidth() / 2;
			HALF_HEIGHT = icon.getIconHeight() / 2;
			bounds = new Rectangle(0, 0, icon.getIconWidth(), icon.getIconHeight());
		} else {
			HALF_WIDTH = 0;
			HALF_HEIGHT = 0;
			bounds = new Rectangle(0, 0, 0, 0);
		}

		if (p != null) {
			super.setCenter(p);
			bounds.x = (int) p.x - HALF_WIDTH;
			bounds.y = (int) p.y - HALF_HEIGHT;
		}
	}

	/**
	 * Compares the specified Object with this mark.
	 *
	 * @param   obj Object to compare this mark with.
	 * @return  true if the objects are equal; otherwise false.
	 */
	@Override
	public boolean equals(Object obj) {
		// Color and angle are ignored; icons are compared by identity and center coordinates
		// exactly. Center must be non-null.
		if (obj == null || !(obj instanceof MarkIcon)) {
			return false;
		}

		MarkIcon mark = (MarkIcon) obj;

		if (type != mark.type) {
			return false;
		}

		if (icon != mark.icon) {
			return false;
		}

		if (center.x != mark.center.x || center.y != mark.center.y) {
			return false;
		}

		return true;
	}

	/**
	 *
	 * @param g     graphics context.
	 * @param background    the background color.
	 */
	@Override
	public void update(Graphics g, java.awt.Color background) {
		paint(g);
	}

	/**
	 * No-op, since this class doesn't need to relinquish any resources associated with painting.
	 *
	 * @param g context to paint the erase.
	 * @param background    color to use for remove.
	 */
	@Override
	public void erase(Graphics g, java.awt.Color background) {
		// No implementation required.
	}

	/**
	 * Paints the Mark.
	 *
	 * @param g     graphics context to paint the mark
	 */
	@Override
	public void paint(Graphics g) {
		if (!visible) {
			return;
		}

		if (g != null) {
			Graphics2D g2 = (Graphics2D) g;
			// The icon draws itself, so the mark's color is not applied. Odd sizes truncate: width
			// 15 gives HALF_WIDTH 7, and center.x 100.9 puts x at 93.
			icon.paintIcon(null, g2, (int) (center.x - HALF_WIDTH), (int) (center.y - HALF_HEIGHT));
		}
	}

	/**
	 * Get the bounding box of this Mark.
	 *
	 * @return  the bounding rectangle.
	 */
	@Override
	public Rectangle getBounds() {
		// Returns the internal rectangle, which setCenter moves in place.
		return bounds;
	}

	/**
	 * Determine if this Mark intersects the area represented by the specified rectangular area.
	 *
	 * @param r constraints of the bounding box.
	 * @return  true if the rectangular area intersects this Mark.
	 */
	@Override
	public boolean intersects(Rectangle r) {
		int x = (int) (center.x - HALF_WIDTH);
		int y = (int) (center.y - HALF_HEIGHT);

		// Half-open overlap, so touching edges do not count: an icon at x=10, 16 wide, and r.x=26
		// do not intersect.
		return r.x + r.width > x && r.y + r.height > y && r.x < x + icon.getIconWidth() && r.y < y + icon.getIconHeight();
	}

	/**
	 * @return always 2.
	 */
	@Override
	public int priority() {
		return MIN_PRIORITY;
	}


	@Override
	public boolean isOfType(String typeStr, java.awt.Color fgcolor, float _angle) {
		if (typeStr != null && !type.getType().equalsIgnoreCase(typeStr)) {
			return false;
		}

		// Color is ignored, and angles match only by side. Here the range is [0, π/2), but the
		// argument's range is closed, so π/2 matches a 45 mark. Negative or NaN arguments match
		// the other side.
		if (angle >= 0f && angle < Math.PI / 2) {
			return (_angle >= 0f && _angle <= Math.PI / 2) ? true : false;
		} else {
			return !(_angle >= 0f) || !(_angle <= Math.PI / 2);
		}
	}

	/**
	 * Set the coordinates of the center of this Mark icon.
	 *
	 * @param p x/y coordinate of the center of the this Mark. floating-point precision.
	 */
	@Override
	public void setCenter(Point2D.Float p) {
		// Bounds move only when the truncated center changes, so sub-pixel moves keep them. A
		// missing center counts as (-1, -1).
		int xc = center != null ? (int) center.x : -1;
		int yc = center != null ? (int) center.y : -1;
		super.setCenter(p);

		if (xc != (int) center.x || yc != (int) center.y) {
			bounds.x = (int) center.x - HALF_WIDTH;
			bounds.y = (int) center.y - HALF_HEIGHT;
		}
	}

	@Override
	public void setCenter(float x, float y) {
		int xc = center != null ? (int) center.x : -1;
		int yc = center != null ? (int) center.y : -1;
		// With no center yet, Mark's version routes through the override above, which has already
		// moved bounds.
		super.setCenter(x, y);

		if (xc != (int) center.x || yc != (int) center.y) {
			bounds.x = (int) center.x - HALF_WIDTH;
			bounds.y = (int) center.y - HALF_HEIGHT;
		}
	}

}
