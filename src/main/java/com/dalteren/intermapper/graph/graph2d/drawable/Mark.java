package com.dalteren.intermapper.graph.graph2d.drawable;

import com.dalteren.gui.Paintable;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.ColorListener;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * This is an abstract class used to represent a "mark" in 2-dimensional space.  Marks have an absolute location, an
 * angle (in radians), and an optional color.  How the center and angle is interpreted, and the subclass' mark's design,
 * will depend on the actual subclass implementation.
 *
 */
public abstract class Mark implements Paintable, ColorListener {

	/**
	 * Lowest priority value, returned by every concrete subclass shown here.
	 */
	public static final int MIN_PRIORITY = 2;
	public static final int MAX_PRIORITY = 12;

	/**
	 * The type of the mark.
	 */
	public enum Type {
		NONE("none"),
		X("x"),
		XADMIN("xadmin"),
		TAG("tag"),
		WRENCH("wrench"),
		CLOCK("clock");

		private final String type;

		Type(final String t) {
			type = t;
		}

		public String getType() {
			return type;
		}

		@Override
		public String toString() {
			return type;
		}
	}

	/**
	 * Type of this Mark.
	 */
	protected final Type type;

	/**
	 * Color used to paint the Mark.
	 */
	protected String colorLabel;
	protected java.awt.Color color;

	/**
	 * The center of this Mark, and the point at which the Mark's rotation is calculated.
	 */
	protected Point2D.Float center;

	/**
	 * Angle of this Mark in radians.  This angle is useful in Mark subclasses that have a concept of "angle".
	 */
	protected double angle = 0;

	protected boolean visible;

	/**
	 * Create a new Mark with the specified parameters.
	 *
	 * @param p     location of the center of the mark.
	 * @param rad   angle of this mark.
	 * @param colorName     color of this mark.
	 * @param t     type of the mark.
	 */
	protected Mark(Point2D.Float p, double rad, String colorName, Type t) {
		colorLabel = colorName;
		type = t;
		// Mark's setCenter and setAngle can be overridden. They run here before any subclass field
		// is initialized, so overrides must cope with null subclass fields.
		if (p != null) {
			setCenter(p);
		}
		// A zero angle skips the call, because angle already defaults to 0. NaN is not 0, so it
		// still reaches setAngle and becomes 0.
		if (rad != 0) {
			setAngle(rad);
		}
	}

	/**
	 * Creates a new Mark from the specified parameters.
	 *
	 * @param colorTable    color table to use to resolve the color of the Mark.
	 * @param p     location of the center of the mark.
	 * @param rad   angle of this mark.
	 * @param c     color of this mark.
	 * @param t     type of the mark.
	 */
	protected Mark(ColorDefinitions colorTable, Point2D.Float p, double rad, String c, Type t) {
		this(p, rad, c, t);

		// This mark is passed as the ColorListener, so colorChanged can replace the color later.
		// An unresolved label aborts construction below.
		Color fgColor = colorTable.trackColor(colorLabel, this);
		if (fgColor == null) {
			throw new NullPointerException("Mark created with a null color (" + colorLabel + ")");
		}
		setColor(fgColor);
	}

	public void setVisible(boolean b) {
		visible = b;
	}

	public Type getType() {
		return type;
	}

	/**
	 * A null typeStr or null fgcolor matches any type or color. A mark whose own color is null
	 * matches any color. The angle must match exactly, with the float widened to double.
	 */
	public boolean isOfType(String typeStr, java.awt.Color fgcolor, float _angle) {
		if (typeStr != null && !type.getType().equalsIgnoreCase(typeStr)) {
			return false;
		}
		//Assumes we are not passing in partial colors , but a fully resolved foreground color
		if (fgcolor != null && (color != null && !color.equals(fgcolor))) {
			return false;
		}
		return angle == _angle;
	}

	public boolean isVisible() {
		return visible;
	}

	@Override
	public int maxPriority() {
		return MAX_PRIORITY;
	}

	/**
	 * Calculate a hash code for the Mark.
	 *
	 * @return hash code of this Mark.
	 */
	@Override
	public int hashCode() {
		// The cast binds before the multiplication, so only the whole-radian part counts: 0.5 rad
		// adds 0, 1.7 rad adds 1024. Center is mutable, so moving a mark changes its hash.
		return  (color != null ? color.hashCode() : 0) +
		( center != null ? center.hashCode() * 32 : 0) +
		(int)angle * 32 * 32;
	}

	/**
	 * Compares the specified Object with this Mark.
	 *
	 * @param   o   Object to compare this Mark with.
	 * @return  true if the Objects are equal; otherwise false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean equal = o == this;
		// Matching on class means a MarkX never equals a MarkTag, even with the same color, center
		// and angle. Type itself is not compared.
		if (!equal && o != null && o.getClass() == getClass()) {
			Mark otherMark = (Mark) o;
			equal = (color == null ? otherMark.color == null : color.equals(otherMark.color)) &&
			(center == null ? otherMark.center == null : center.equals(otherMark.center)) &&
			angle == otherMark.angle;
		}
		return equal;
	}

	/**
	 * Set the angle of this Mark in radians.
	 *
	 * @param radians   the new, desired orientation of this Mark in radians.  The value may be bounded by subclass
	 *                  implementations.
	 */
	public void setAngle(double radians) {
		// Make sure the angle is zero if the incoming radians value is not a number (NaN) or is infinite.
		if (Double.isNaN(radians) || Double.isInfinite(radians)) {
			radians = 0;
		}
		angle = radians;
	}

	/**
	 * Set the center point of this Mark.
	 *
	 * @param p the new, desired location of this Mark's center point.  The value may be bounded by subclass
	 *          implementations.
	 */
	public void setCenter(Point2D.Float p) {
		// The point is stored by reference. setCenter(float, float) then changes this same object,
		// so the caller's point moves too.
		center = p;
	}

	/**
	 * Set the center point of this Mark to the specified x and y point location.
	 *
	 * @param x new x-position of this Mark.
	 * @param y new y-position of this Mark.
	 */
	public void setCenter(float x, float y) {
		//We avoid creating new Points where we can
		if (center == null) {
			// Goes through the overridable setter so subclass bookkeeping runs. The in-place
			// branch below bypasses it, which is why subclasses also override this method.
			setCenter(new Point2D.Float(x, y));
		} else {
			center.x = x;
			center.y = y;
		}
	}

	/**
	 * Gets a reference to the Mark's center point in absolute space.
	 *
	 * @return  point in absolute space that this Mark is rotating around to set orientation or to compute bounds.
	 */
	public Point2D.Float getCenter() {
		// Returns the live point. Changing it directly skips subclass updates such as MarkX's path
		// and MarkIcon's bounds.
		return center;
	}

	/**
	 * Set the color of this Mark.
	 *
	 * @param c new color of this Mark.
	 */
	public void setColor(java.awt.Color c) {
		color = c;
	}

	/**
	 * Get the color of the Mark.
	 *
	 * @return  color used to paint this Mark.
	 */
	public java.awt.Color getColor() {
		return color;
	}

	/**
	 * Gets the color label used to paint the Mark.
	 *
	 * @return  color label used to resolve the color used in repainting of this Mark.
	 */
	public String getColorLabel() {
		return colorLabel;
	}

	/**
	 * Called when the color of this Mark changes.  Subclasses may override this method in order to receive
	 * notification when their Mark's color is changed.
	 *
	 * @param key  unique key used to resolve the color in the ColorTable.
	 * @param newColor  new color replacing the current color.
	 */
	@Override
	public void colorChanged(Object key, java.awt.Color newColor) {
		// The key is ignored; any notification replaces the color.
		setColor(newColor);
	}

	// STATIC METHODS

	public static Mark createMark(ColorDefinitions colorTable, Point2D.Float p, float rad, String color, String t) {
		Type type;
		try {
			// An unknown name, or a null t, falls back to NONE, and createMark then returns null.
			type = Type.valueOf(t.toUpperCase());
		} catch (Exception e) {
			type = Mark.Type.NONE;
		}


		Mark m;
		if (type == Mark.Type.X) {
			m = new MarkX(colorTable, p, rad, color);
		} else if (type == Mark.Type.TAG) {
			m = new MarkTag(colorTable, p, rad, color);
		} else if (type == Mark.Type.WRENCH ||
		type == Mark.Type.CLOCK ||
		type == Mark.Type.XADMIN) {
			// Icon marks take no color table, so their color is never resolved or tracked.
			m = new MarkIcon(p, rad, color, type);
		} else {
			m = null;
		}
		return m;
	}

	/**
	 * There is no color table, so the color stays null until setColor; TestCanvas sets it on every
	 * paint.
	 */
	private static Mark createTestMark( Point2D.Float p, float rad, String t) {
		Mark.Type type;
		try {
			type = Mark.Type.valueOf(t.toUpperCase());
		} catch (Exception e) {
			e.printStackTrace();
			type = Mark.Type.NONE;
		}


		Mark m;
		if (type == Mark.Type.X) {
			m = new MarkX(p, rad, "acknowledge");
		} else if (type == Mark.Type.TAG) {
			m = new MarkTag(p, rad, "acknowledge");
		} else if (type == Mark.Type.WRENCH ||
		type == Mark.Type.CLOCK ||
		type == Mark.Type.XADMIN) {
			m = new MarkIcon(p, rad, "acknowledge", type);
		} else {
			m = null;
		}
		return m;
	}


	// Test methods

	/**
	 * For testing code only.
	 *
	 * @param args
	 */
	public static void main(String[] args) {
		// Create JFrame to test the TestCanvas through the MouseMotion event
		javax.swing.JFrame frame = new javax.swing.JFrame("Mark intersection test");
		frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
		// Retrieve command line provided argument
		double radians = 0.0;
		// args[0] is required and names the type. args[1] is optional, and an unparsable value
		// leaves the angle at 0.
		String type = args[0];
		if (args.length > 1) {
			try {
				radians = Double.parseDouble(args[1]);
			} catch (NumberFormatException ignore) {
				ignore.printStackTrace();
			}
		}
		javax.swing.JPanel canvas = new TestCanvas(radians, type);
		frame.setContentPane(canvas);
		frame.setSize(800, 800);
		frame.setVisible(true);
	}

	// Nested classes /////////////////////////////////////////////////////////

	private static class TestCanvas extends javax.swing.JPanel {
		private final Mark mark;
		private final Rectangle r = new Rectangle(50, 50, 100, 100);
		private final MouseHandler handler = new MouseHandler(75, 75);

		TestCanvas(double radians, String type) {
			super(null);
			mark = createTestMark( new Point2D.Float(50, 50), (float) radians, type);
			setOpaque(true);
			setBackground(Color.white);
			mark.setVisible(true);
			addMouseListener(handler);
			addMouseMotionListener(handler);
		}

		@Override
		@Deprecated
		public void reshape(int x, int y, int width, int height) {
			super.reshape(x, y, width, height);
			// Keeps the 100x100 test rectangle centered: its top-left is half its size (50) from
			// the panel center.
			r.setLocation((width / 2) - 50, (height / 2) - 50);
			handler.setCenter(width / 2, height / 2);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			g.setColor(Color.black);
			g.drawRect(r.x, r.y, r.width, r.height);
			// Red marks a hit. The color is reset before each paint, so it always reflects the
			// current position.
			Color fg = mark.intersects(r) ? Color.red : Color.black;
			mark.setColor(fg);
			mark.paint(g);
		}

		public void setNewMark(java.awt.Point p, double angle) {
			mark.setCenter(new Point2D.Float(p.x, p.y));
			mark.setAngle(angle);
			repaint();
		}
	}

	private static class MouseHandler extends javax.swing.event.MouseInputAdapter {
		private int x;
		private int y;

		MouseHandler(int cx, int cy) {
			setCenter(cx, cy);
		}

		public void setCenter(int cx, int cy) {
			x = cx;
			y = cy;
		}

		@Override
		public void mouseMoved(MouseEvent evt) {
			updateMark(evt);
		}

		@Override
		public void mouseEntered(MouseEvent evt) {
			updateMark(evt);
		}

		@Override
		public void mouseExited(MouseEvent evt) {
			updateMark(evt);
		}

		private void updateMark(java.awt.event.MouseEvent evt) {
			int mouseX = evt.getX();
			int mouseY = evt.getY();
			// Translate coordinate system so that 0,0 is at x,y.
			float y = this.y - mouseY;
			// Screen y grows downward, so y is flipped. The float division avoids an exception
			// when mouseX equals x: 40/0 gives Infinity and atan gives π/2. 0/0 gives NaN, and
			// setAngle turns NaN into 0.
			double angle = java.lang.Math.atan(y / (x - mouseX));
			drawMark((TestCanvas) evt.getComponent(), evt.getPoint(), angle);
		}

		private void drawMark(TestCanvas c, java.awt.Point center, double angle) {
			c.setNewMark(center, angle);
		}
	}
}
