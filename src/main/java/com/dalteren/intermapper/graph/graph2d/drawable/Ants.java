package com.dalteren.intermapper.graph.graph2d.drawable;

import com.dalteren.gui.Line;
import com.dalteren.gui.Paintable;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.ColorListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

/**
 * A simple drawable object that can draw a "marching ants" tag between two
 * Points
 */
public class Ants extends Line implements Paintable, ColorListener {
	public static final int MIN_PRIORITY = 13;
	/**
	 * One past the highest ants priority: 13 + 4 styles = 17, while priority() returns at most 13
	 * + ANTS_LONG = 16.
	 */
	public static final int MAX_PRIORITY = MIN_PRIORITY + AntsFactory.ants.length;

	/**
	 * Stroke used to erase; it draws the shape unstroked.
	 */
	protected static final Stroke ERASURE_STROKE = new BasicStroke(2,
			BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0) {
		// Returns the line path unchanged instead of an outline, so erasing paints the bare path
		// in the background color.
		@Override
		public Shape createStrokedShape(Shape p) {
			return p;
		}
	};
	
	/**
	 * Eight slots, one per index passed to getStrokedShape. Soft references let the collector drop
	 * a shape; it is then rebuilt on the next request.
	 */
	protected final Reference<Shape>[] shapeCache = new Reference[8];

	/**
	 * The stroke each cached shape was built with, compared by identity; a different stroke for a
	 * slot discards that slot's shape.
	 */
	protected Stroke[] strokeKeys = new Stroke[8];

	/**
	 * Stroke of the ants currently on screen. Null means nothing is drawn, so paint draws and
	 * erase does nothing.
	 */
	protected Stroke lastAnts;

	/** Cached ants color. */
	protected Color color;

	/**
	 * Background or halo color. Null means the background passed to erase is
	 * used.
	 */
	protected Color halo;

	/**
	 * Ants style.
	 */
	protected int style;

	Ants(ColorDefinitions colorTable, Point sp, Point ep, int s) {
		super(sp.x, sp.y, ep.x, ep.y);
		this.color = colorTable.trackColor("ants", this);
		setStyle(s);
	}

	/** For Paintable Collection */
	@Override
	public int priority() {
		// ANTS_NONE yields -1; other styles map to 14..16.
		return (style == AntsFactory.ANTS_NONE) ? -1
				: MIN_PRIORITY + style;
	}

	@Override
	public int maxPriority() {
		return MAX_PRIORITY;
	}

	/* These guys are needed for Collections.contains to work */
	@Override
	public int hashCode() {
		// Uses only the endpoints, the same fields equals compares (weights 31^3, 31^2, 31, 1).
		return 29791 * x1 + 961 * y1 + 31 * x2 + y2;
	}

	@Override
	public boolean equals(Object o) {
		boolean equal = this == o;

		// Exact class match, so an Ants and a subclass instance with the same endpoints are never
		// equal.
		if (!equal && o != null && o.getClass() == getClass()) {
			Ants l = (Ants) o;

			equal = ((x1 == l.x1) && (y1 == l.y1) && (x2 == l.x2) && (y2 == l.y2));
		}

		return equal;
	}

	@Override
	public void update(Graphics g, Color bg) {
		erase(g, bg);
		paint(g);
	}

	@Override
	public void erase(Graphics g, Color bg) {
		if (lastAnts != null) {
			// A zero-length line was never painted, so there is nothing to erase.
			if ((x1 != x2) || (y1 != y2)) {
				Color fg = color;

				// drawAnts reads the color field, so the background is swapped in for the erase
				// and the ants color is restored afterwards.
				color = getBackground(bg);
				drawAnts((Graphics2D) g, ERASURE_STROKE);
				color = fg;
			}

			lastAnts = null;
		}
	}

	@Override
	public void paint(Graphics g) {
		// Paints once until erased or moved; a repeat call while lastAnts is set draws nothing.
		if ((lastAnts == null) && ((x1 != x2) || (y1 != y2))) {
			drawAnts((Graphics2D) g, lastAnts = AntsFactory.getFactory()
					.getStroke(style));
		}
	}

	public void drawAnts(Graphics2D g2, Stroke stroke) {
		g2.setColor(color);
		g2.setStroke(stroke);
		g2.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Returns the shape stroked with the given stroke, cached per index.
	 */
	Shape getStrokedShape(Shape s, Stroke stroke, int index) {
		Shape shape;

		if (strokeKeys[index] == stroke) {
			shape = getShape(index);
		} else {
			shape = null;
			strokeKeys[index] = stroke;
		}

		if (shape == null) {
			if (stroke instanceof CachingStroke) {
				shape = ((CachingStroke) stroke).createStrokedShapeImpl(s);
			} else {
				shape = stroke.createStrokedShape(s);
			}

			setShape(index, shape);
		}

		return shape;
	}

	public void setPoints(Point sp, Point ep) {
		if ((getX1() != sp.x) || (getY1() != sp.y) || (getX2() != ep.x)
				|| (getY2() != ep.y)) {
			this.setLine(sp.x, sp.y, ep.x, ep.y);
			// New position: marks nothing as drawn, so the next paint draws without erasing the
			// old spot.
			lastAnts = null;
		}
	}

	@Override
	public void setLine(int x1, int y1, int x2, int y2) {
		super.setLine(x1, y1, x2, y2);

		// A final field is still null if this runs before field initializers, as during the
		// superclass constructor.
		if (shapeCache != null) {
			invalidateShapeCache();
		}
	}

	/** Set the ants style. */
	public void setStyle(int st) {
		style = st;
	}

	/**
	 * Sets the color which should be used as the "halo" for the Ants. If null
	 * (the default), the background passed to erase is used.
	 */
	public void setBackground(Color bg) {
		halo = bg;
	}

	@Override
	public void colorChanged(Object key, Color newColor) {
		color = newColor;
	}

	public void clear() {
		invalidateShapeCache();
	}

	// ////////////////////////////////////////////////
	// accessor methods
	// ////////////////////////////////////////////////

	/** Gets the background color or halo color, as appropriate. */
	protected Color getBackground(Color bg) {
		return (halo == null) ? bg : halo;
	}

	protected void invalidateShapeCache() {
		for (int i = 0; i < shapeCache.length; i++) {
			shapeCache[i] = null;
		}
	}

	protected Shape getShape(int index) {
		Reference<Shape> ref = shapeCache[index];
		Shape shape;

		if (ref != null) {
			shape = ref.get();
		} else {
			shapeCache[index] = null;
			shape = null;
		}

		return shape;
	}

	protected void setShape(int index, Shape shape) {
		shapeCache[index] = new SoftReference<Shape>(shape);
	}

	// ////////////////////////////////////////////////
	// static methods
	// ////////////////////////////////////////////////

	/**
	 * Determines the ants <code>style</code>, defaulting to no ants.
	 */
	public static int getAntStyle(String ants) {
		if (ants != null) {
			// Matching ignores case and surrounding blanks; null or any other word gives
			// ANTS_NONE.
			ants = ants.trim().toLowerCase();

			if ("less".equals(ants))
				return AntsFactory.ANTS_LESS;
			if ("more".equals(ants))
				return AntsFactory.ANTS_MORE;
			if ("long".equals(ants))
				return AntsFactory.ANTS_LONG;
		}

		return AntsFactory.ANTS_NONE;
	}
}
