package com.dalteren.intermapper.graph.graph2d.drawable;

import com.dalteren.CDebug;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class MarkX extends Mark {

	private static final int LENGTH = 10;
	public static final int HALF_LENGTH = LENGTH / 2;

	private static final Stroke X_STROKE = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);

	// the end points of the X
	private final GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO, 4);

	/**
	 * Creates a new Mark with the specified parameters.
	 *
	 * @param p    location of the center of the mark.
	 * @param rad  angle of this mark.
	 * @param c    color of this mark.
	 */
	protected MarkX(Point2D.Float p, double rad, String c) {
		// Like the other constructor, this one builds the path here. Mark's constructor ran
		// the setters while path was still null, so the build was skipped there.
		super(p, rad, c, Mark.Type.X);
		calculateEndPoints();
	}

	public MarkX(ColorDefinitions colorTable, Point2D.Float p, double rad, String c) {
		super(colorTable, p, rad, c, Mark.Type.X);
		// Needed because the setters called from Mark's constructor skipped the build while path
		// was null.
		calculateEndPoints();
	}

	@Override
	public void setAngle(double radians) {
		super.setAngle(radians);
		calculateEndPoints();
	}

	@Override
	public void setCenter(Point2D.Float p) {
		super.setCenter(p);
		calculateEndPoints();
	}

	@Override
	public void setCenter(float x, float y) {
		super.setCenter(x, y);
		calculateEndPoints();
	}

	/**
	 * @return always 2.
	 */
	@Override
	public int priority() {
		return MIN_PRIORITY;
	}

	/**
	 * @param g     graphics context.
	 * @param c    the background color.
	 */
	@Override
	public void update(Graphics g, java.awt.Color c) {
		paint(g);
	}

	/**
	 * @param g context to paint the erase.
	 * @param c color to use for remove.
	 */
	@Override
	public void erase(Graphics g, java.awt.Color c) {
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
			CDebug.warn("MarkX", "color is null in MarkX.paint (" + getColorLabel() + ")");
		}

		// draw the mark
		g2.setColor(color);
		g2.setStroke(X_STROKE);
		// Stroke and color are left set on the caller's Graphics.
		g2.draw(path);
	}

	@Override
	public boolean intersects(Rectangle r) {
		int x = (int) (center.x - HALF_LENGTH);
		int y = (int) (center.y - HALF_LENGTH);

		// Uses the unrotated 10x10 box. Rotated 45°, an arm's end lies at (7.07, 0) from center,
		// outside it.
		return r.x + r.width > x && r.y + r.height > y && r.x < x + LENGTH && r.y < y + LENGTH;
	}

	@Override
	public Rectangle getBounds() {
		return new Rectangle((int)(center.x - HALF_LENGTH), (int)(center.y - HALF_LENGTH), LENGTH, LENGTH);
	}

	/**
	 * Once path exists, center must be non-null or the translation fails.
	 */
	protected void calculateEndPoints() {
		// path is still null while the superclass constructor runs
		if (path != null) {
			path.reset();

			// Make the x with respect to the center of the icon
			path.moveTo(-HALF_LENGTH, -HALF_LENGTH);
			path.lineTo(HALF_LENGTH, HALF_LENGTH);

			path.moveTo(-HALF_LENGTH, HALF_LENGTH);
			path.lineTo(HALF_LENGTH, -HALF_LENGTH);

			// Calculate the transform based on the angle
			AffineTransform transform = new AffineTransform();
			// Rotation comes first, around the origin, so the X turns about its own center before
			// being moved. In the reverse order it would swing around the drawing origin. The
			// setTo calls replace the transform rather than compose with it.
			transform.setToRotation(angle);
			path.transform(transform);

			// Calculate the transform based on the center
			transform.setToTranslation(center.x, center.y);
			path.transform(transform);
		}
	}

	public static void main(String[] args) {
		String[] newArgs = new String[args.length + 1];
		// Prepends the type so the caller's first argument becomes the angle in Mark.main.
		System.arraycopy(args, 0, newArgs, 1, args.length);
		newArgs[0] = Mark.Type.X.toString();
		Mark.main(newArgs);
	}
}
