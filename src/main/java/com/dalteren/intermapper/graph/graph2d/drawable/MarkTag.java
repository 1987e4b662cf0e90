package com.dalteren.intermapper.graph.graph2d.drawable;

import com.dalteren.CDebug;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

public class MarkTag extends Mark {

	private static final int SIZE = 8;
	private static final int HALF_SIZE = SIZE / 2;

	/**
	 * Creates a new Mark with the specified parameters.
	 *
	 * @param p    location of the center of the mark.
	 * @param rad  angle of this mark.
	 * @param c    color of this mark.
	 */
	protected MarkTag(Point2D.Float p, double rad, String c) {
		// There is no color table, so color stays null until setColor, and paint warns.
		super(p, rad, c, Mark.Type.TAG);
	}


	/**
	 * Creates a new Mark with the specified parameters.
	 *
	 * @param p    location of the center of the mark.
	 * @param rad  angle of this mark.
	 * @param c    color of this mark.
	 */
	protected MarkTag(ColorDefinitions colorTable, Point2D.Float p, double rad, String c) {
		super(colorTable, p, rad, c, Mark.Type.TAG);
	}

	@Override
	public Rectangle getBounds() {
		// A new rectangle on each call. Like intersects, it covers the unrotated 8x8 square
		// whatever the angle.
		return new Rectangle((int) (center.x - HALF_SIZE), (int) (center.y - HALF_SIZE), SIZE, SIZE);
	}

	@Override
	public boolean intersects(Rectangle r) {
		int x = (int) (center.x - HALF_SIZE);
		int y = (int) (center.y - HALF_SIZE);

		// Half-open overlap: edges that only touch do not intersect.
		return r.x + r.width > x && r.y + r.height > y && r.x < x + SIZE && r.y < y + SIZE;
	}

	@Override
	public int priority() {
		return MIN_PRIORITY;
	}

	@Override
	public void paint(Graphics g) {
		if (!visible) {
			return;
		}

		if (g == null) {
			return;
		}

		Graphics2D g2 = (Graphics2D) g;

		if (color == null) {
			CDebug.warn("MarkTag", "color is null in MarkTag.paint (" + getColorLabel() + ")");
		}
		g2.setColor(color);

		// draw the mark
		// Rotate about the center by the angle plus 45 degrees so the square is drawn as a diamond, then back.
		double theta = (angle + (Math.PI / 4));
		g2.translate(center.x, center.y);  // move to center point.
		g2.rotate(theta); // rotate to the angle.
		g2.fillRect(-HALF_SIZE, -HALF_SIZE, SIZE, SIZE); // draw the shape.
		// Undoes the transform in reverse order so the caller's Graphics keeps its original
		// transform; the color stays changed.
		g2.rotate(-theta); // rotate back.
		g2.translate(-center.x, -center.y);  // move back to the original origin.
	}

	/**
	 * @param g     graphics context.
	 * @param background    the background color.
	 */
	@Override
	public void update(Graphics g, java.awt.Color background) {
		paint(g);
	}

	/**
	 * @param g context to paint the erase.
	 * @param background    color to use for remove.
	 */
	@Override
	public void erase(Graphics g, java.awt.Color background) {
	}

	public static void main(String[] args) {
		// Prepends the type so the caller's first argument becomes the angle in Mark.main.
		String[] newArgs = new String[args.length + 1];
		System.arraycopy(args, 0, newArgs, 1, args.length);
		newArgs[0] = Mark.Type.TAG.toString();
		Mark.main(newArgs);
	}
}
