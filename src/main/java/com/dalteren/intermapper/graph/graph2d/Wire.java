/*
 * Draws a line segment as a Swing Icon in two passes: a thick stroke in a foreground colour, then
 * a thinner stroke in the component's background over it. setLine moves the line into a box at the
 * origin, and that box's size becomes the icon size. The hit tests work in those local
 * coordinates. A static flag, read from the UIManager key "vertex.style" at class load and
 * refreshed by a listener on the UI defaults, chooses round-capped strokes and, for a "black"
 * foreground, a darkened background colour.
 */
package com.dalteren.intermapper.graph.graph2d;

import com.dalteren.gui.Line;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A double-thick, shadowed line.
 */
public class Wire extends Line implements Icon {
    public static final int THICKNESS = 4;
    public static final int DOUBLE_THICKNESS = 2 * THICKNESS;
    public static final int HALF_THICKNESS = THICKNESS / 2;
    public static final Stroke FG_STROKE = new BasicStroke((float)THICKNESS,
        BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL);
	private static final Stroke BG_STROKE = new BasicStroke(2.0f);
	private static final Stroke STYLED_FG_STROKE = new BasicStroke((float)THICKNESS,
	    BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
	private static final Stroke STYLED_BG_STROKE = new BasicStroke(2.0f, /* round caps */
	    BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
	private static boolean STYLED = true;

	static {
		UIManager.getDefaults().addPropertyChangeListener(new StyleListener());
		Object value = UIManager.get("vertex.style");
		// Any value that is not a Boolean, including no value at all, turns the styled drawing on.
		STYLED = value instanceof Boolean ? ((Boolean)value).booleanValue() : true;
	}

	private int width, height;

	public Wire() {
		this(0, -25, 0, 25);
	}

	public Wire(int sx, int sy, int ex, int ey) {
		super(sx, sy, ex, ey);
	}

	/**
	 * Sets this icon's location to be its own origin, translated to keep the
	 * drawn form in the original location.
	 */
	public void setLine(int sx, int sy, int ex, int ey) {
		// Keeps the direction and drops the offset. For example, (30,10)-(10,50) gives width 20
		// and height 40, and the line becomes (20,0)-(0,40).
		if (sx < ex) {
			width = ex - sx;
			ex = width;
			sx = 0;
		} else {
			width = sx - ex;
			sx = width;
			ex = 0;
		}
		if (sy < ey) {
			height = ey - sy;
			ey = height;
			sy = 0;
		} else {
			height = sy - ey;
			sy = height;
			ey = 0;
		}
		super.setLine(sx, sy, ex, ey);
	}

	public void translate(int dsx, int dsy, int dex, int dey) {
		// Each end moves on its own, then the result is set again through setLine. An end dragged
		// past the other therefore swaps corners.
		setLine(x1 + dsx, y1 + dsy, x2 + dex, y2 + dey);
	}

	public boolean isHorizontal() {
		return y1 == y2;
	}

	public boolean isVertical() {
		return x1 == x2;
	}

	public boolean contains(int x, int y) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		float d;
		// Distance is measured along the minor axis, not perpendicular to the line. For the line
		// (0,0)-(100,10) and the point (50,8), d = 8 - 0.1 * 50 = 3, which is under THICKNESS (4),
		// so the point hits.
		if (Math.abs(dy) < Math.abs(dx)) {
			// consider as horizontal
			d = y - (y1 + ((float)dy / dx * (x - x1)));
		} else {
			// consider as vertical
			d = x - (x1 + ((float)dx / dy * (y - y1)));
		}
		return Math.abs(d) < THICKNESS;
	}

	public boolean nearStartPt(int x, int y) {
		// Near means inside a square reaching 8 pixels (DOUBLE_THICKNESS) either side of the
		// endpoint.
		return Math.abs(x - x1) <= DOUBLE_THICKNESS && Math.abs(y - y1) <= DOUBLE_THICKNESS;
	}

	public boolean nearEndPt(int x, int y) {
		return Math.abs(x - x2) <= DOUBLE_THICKNESS && Math.abs(y - y2) <= DOUBLE_THICKNESS;
	}

	// Icon interface

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D)g;
		// The translation and stroke are both undone at the end, so the caller's Graphics is left
		// as it was.
		g2.translate(x, y);
		Stroke stroke = g2.getStroke();
		if (STYLED) {
			String userForeground;
			if (c instanceof Vertex2D) {
				userForeground = ((Vertex2D)c).getForegroundString();
			} else {
				userForeground = "black";
			}
			Color fg;
			// A "black" user foreground, or any component that is not a Vertex2D, is drawn in a
			// darker shade of the background instead of the foreground colour.
			if ("black".equals(userForeground)) {
				fg = c.getBackground().darker();
			} else {
				fg = c.getForeground();
			}
			g.setColor(fg);
			g2.setStroke(STYLED_FG_STROKE);
		} else {
			g.setColor(c.getForeground());
			g2.setStroke(FG_STROKE);
		}
		g2.draw(this);
		// The second, thinner pass in the background colour covers the middle of the thick stroke,
		// leaving only its edges in the foreground colour.
		g.setColor(c.getBackground());
		if (STYLED) {
			g2.setStroke(STYLED_BG_STROKE);
		} else {
			g2.setStroke(BG_STROKE);
		}
		g2.draw(this);
		g2.setStroke(stroke);
		g2.translate(-x, -y);
	}

	private static class StyleListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent e) {
			// The name is compared ignoring case, and the new value is read back from UIManager
			// rather than taken from the event.
			if ("vertex.style".equalsIgnoreCase(e.getPropertyName())) {
				Object value = UIManager.get("vertex.style");
				STYLED = value instanceof Boolean ? ((Boolean)value).booleanValue() : true;
			}
		}
	}
}
