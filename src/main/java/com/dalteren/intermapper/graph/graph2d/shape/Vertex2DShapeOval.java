package com.dalteren.intermapper.graph.graph2d.shape;

import com.dalteren.CUtils;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

//==============================================================
/** <p>UI for an oval Vertex2D instances.</p>
	<p>A minimum horizontal or vertical size of 16 pixels is enforced.</p>
 */
	public class Vertex2DShapeOval extends Vertex2DShape
	{
		public static final int MIN_WIDTH  = 16;
		public static final int MIN_HEIGHT = 16;

	// Class Constants ===========================================
		private static final int
			TOP_MARGIN = 3, BOTTOM_MARGIN = 2,
			LEFT_MARGIN = 7, RIGHT_MARGIN = 7;

		private static final int
			VERT_LABEL_DIFF = 1; // extra padding between label and top/bottom

		private static final Insets MARGIN =
			new Insets (TOP_MARGIN + VERT_LABEL_DIFF, LEFT_MARGIN, BOTTOM_MARGIN, RIGHT_MARGIN);

		/**
		 * One shared instance serves every component, because createUI returns it for all of them.
		 * It must therefore keep no per-component state.
		 */
		private static final Vertex2DShapeOval SHAPE = new Vertex2DShapeOval ();

		protected Vertex2DShapeOval () {}

	// Getters ===================================================
		public Shape getType () { return Shape.oval; }

		public static ComponentUI
			createUI (JComponent c) { return SHAPE; }

	// Abstract Method Implementations ===========================
		protected Insets getMargin ()
		{ return MARGIN; }

		protected int getMinimumWidth ()
		{ return MIN_WIDTH; }
	
		protected int getMinimumHeight ()
		{ return MIN_HEIGHT; }

	// Method Overrides ==========================================
	/** <p>Returns the horizontal position of the text relative to the
		view. This method must be overriden by subclasses to return the
		correct value.</p>
		@return the horizontal position of the label text, one of the
			following values:
		<ul>
			<li>Alignment.LEFT</li>
			<li>Alignment.CENTER</li>
			<li>Alignment.RIGHT</li>
		</ul>
	 */
		public int getHorizontalTextPosition (Vertex2D vertex)
		{ return 0; }

	/** <p>See if the location is within an ellipse.</p>
	 */
		public boolean contains
			(JComponent c, int x, int y)
		{
			// The rectangular test from the superclass runs first, so the ellipse maths only runs
			// for points already inside the bounds.
			if (!super.contains (c, x, y)) return false;

		// See if in the ellipse.
			int w = c.getWidth ();
			int h = c.getHeight ();
			Insets insets = c.getInsets ();
			// The component insets and then the badge insets are removed, so the ellipse is the
			// one inscribed in the box that is left. clipLineToExterior trims the same box. From
			// here on, x and y are relative to that box's top-left corner.
			x -= insets.left; y -= insets.top;
			w -= insets.left + insets.right;
			h -= insets.top + insets.bottom;

			insets = ((Vertex2D) c).getBadgeInsets ();
			x -= insets.left; y -= insets.top;
			w -= insets.left + insets.right;
			h -= insets.top + insets.bottom;

			float
				w2 = w / 2f,
				h2 = h / 2f,
				dx = x - w2,
				dy = y - h2;
			// This is the normalized ellipse test (dx/w2)² + (dy/h2)² ≤ 1. For a 40x20 box, the
			// centre (20,10) gives 0, which is inside. The corner (0,0) gives 1 + 1 = 2, which is
			// outside.
			dx *= dx; dy *= dy; w2 *= w2; h2 *= h2;

			return (dx / w2 + dy / h2 <= 1f);
		}

	/** <p>Gets the location to clip a line to the exterior of
		the given Vertex2D's ellipse.
		@param v The vertex to which to clip the line.
		@param in The inner endpoint of the line to clip; the
			clipped point is stored here.
		@param out The outer endpoint of the line to clip.
		@return false if the line was outside the rectangle.</p>
	 */
		public boolean clipLineToExterior
			(Vertex2D v, Point in, Point out)
		{
			int x = v.getX ();
			int y = v.getY ();
			int w = v.getWidth ();
			int h = v.getHeight ();
			Insets insets = v.getInsets ();
			x += insets.left; y += insets.top;
			w -= insets.left + insets.right;
			h -= insets.top + insets.bottom;

			insets = v.getBadgeInsets ();
			x += insets.left; y += insets.top;
			w -= insets.left + insets.right;
			h -= insets.top + insets.bottom;

			// The inner point must be captured before clipLine, because clipLine overwrites in
			// with the rectangle clip point.
			int ix = in.x - x;
			int iy = in.y - y;
			boolean validClip = clipLine (x, y, w, h, in, out);

			if (validClip)
			{
			// Find line intersection with ellipse.
				int ox = in.x - x;
				int oy = in.y - y;
				float w2 = w / 2f, h2 = h / 2f;
				findLineOvalIntersection
					(ox, oy, ix, iy, w2, h2, 2, in);
				// This converts the result back from box-relative to absolute coordinates.
				in.x += x; in.y += y;
			}
			return validClip;
		}

	// Helper Methods ============================================
	/** <p>Finds and returns the point at which a line from
		(<code>sx, sy</code>) to (<code>ex, ey</code>) intersects an
		ellipse centered at (<code>a, b</code>) with radii of
		<code>a</code> and <code>b</code>, using the
		integer Bresenham line algorithm.</p>
	<p>The returned point stays <code>borderSize</code> pixels short
		of the intersection, back towards the starting point.</p>
		@param sx The x coordinate of the line starting point.
		@param sy The y coordinate of the line starting point.
		@param ex The x coordinate of the line ending point.
		@param ey The y coordinate of the line ending point.
		@param a The x coordinate of the ellipse center and its
			horizontal radius.
		@param b The y coordinate of the ellipse center and its
			vertical radius.
		@param borderSize number of pixels to stay short of the
			intersection.
		@param p the <code>Point</code> object to be filled in.
		@return The calculated intersection point.
	 */
		protected static Point findLineOvalIntersection
			(int sx, int sy, int ex, int ey,
			 float a, float b,
			 int borderSize, Point p)
		{
		// Determine which axis should be used as the primary axis.
		// Slope > 1 means dx < dy.
			float a2 = a * a, b2 = b * b;
			// prevX and prevY are the points passed to shiftIn. The result is read from index
			// borderSize - 1.
			int[] prevX = new int [borderSize],
				prevY = new int [borderSize];
			int error = 0;
			int x = sx, y = sy, dx;
			boolean found = false;
			int visitedCount;
			// This fills both arrays with the start point by doubling the copied run. For
			// borderSize 5, copies of 1 and 2 fill indices 0-3, and the final partial copy fills
			// index 4.
			if (borderSize > 0)
			{
				prevX [0] = sx;
				int half = borderSize / 2, i;
				for (i = 1; i <= half; i *= 2)
				{
					System.arraycopy (prevX, 0, prevX, i, i);
				}
				if (i > half && i < borderSize)
				{
					System.arraycopy
						(prevX, 0, prevX, i, borderSize - i);
				}
				prevY [0] = sy;
				for (i = 1; i <= half; i *= 2)
				{
					System.arraycopy (prevY, 0, prevY, i, i);
				}
				if (i > half && i < borderSize)
				{
					System.arraycopy
						(prevY, 0, prevY, i, borderSize - i);
				}
			}
			// The axis with the larger delta becomes the major axis, so each loop step moves
			// exactly one pixel and leaves no gaps.
			if (Math.abs (ey - sy) > Math.abs (ex - sx))
			{
			// Step through Y values.
				int step, dy; float dist, width;
				if (sx < ex) { step = 1; dx = ex - sx; }
				else { step = -1; dx = sx - ex; }
				dist = y - b; width = x - a;
				width *= width;
				// width is the squared half-chord of the ellipse at the current minor coordinate.
				// The 1.01 factor widens it by 1% so boundary pixels count as inside. For a = b =
				// 10 at the centre column, it gives 101 instead of 100.
				width = b2 * (1.01f - width / a2);
				if (sy < ey)
				{
					dy = ey - sy;
					while (!found && y <= ey)
					{
						error += dx;
						// Bresenham step: error accumulates the minor delta, and the minor axis
						// advances once twice the error reaches the major delta.
						if ((error << 1) >= dy)
						{
							x += step; error -= dy;
							width = x - a; width *= width;
							width = b2 * (1.01f - width / a2);
						}
						// dist is advanced before y, so the test looks at the next row while
						// shiftIn records the current point.
						++ dist;
						if (dist * dist <= width) found = true;
						else
						{
							shiftIn (x, prevX);
							shiftIn (y, prevY);
						}
						++ y;
					}
					// visitedCount is the number of steps taken along the major axis.
					visitedCount = y - sy;
				}
				else
				{
					dy = sy - ey;
					while (!found && y >= ey)
					{
						error += dx;
						if ((error << 1) >= dy)
						{
							x += step; error -= dy;
							width = x - a; width *= width;
							width = b2 * (1.01f - width / a2);
						}
						-- dist;
						if (dist * dist <= width) found = true;
						else
						{
							shiftIn (x, prevX);
							shiftIn (y, prevY);
						}
						-- y;
					}
					visitedCount = sy - y;
				}
			}
			else
			{
			// Step through X values.
				int step, dy; float dist, width;
				if (sy < ey) { step = 1; dy = ey - sy; }
				else { step = -1; dy = sy - ey; }
				dist = x - a; width = y - b;
				width *= width;
				width = a2 * (1.01f - width / b2);
				if (sx < ex)
				{
					dx = ex - sx;
					while (!found && x <= ex)
					{
						error += dy;
						if ((error << 1) >= dx)
						{
							y += step; error -= dx;
							width = y - b; width *= width;
							width = a2 * (1.01f - width / b2);
						}
						++ dist;
						if (dist * dist <= width) found = true;
						else
						{
							shiftIn (x, prevX);
							shiftIn (y, prevY);
						}
						++ x;
					}
					visitedCount = x - sx;
				}
				else
				{
					dx = sx - ex;
					while (!found && x >= ex)
					{
						error += dy;
						if ((error << 1) >= dx)
						{
							y += step; error -= dx;
							width = y - b; width *= width;
							width = a2 * (1.01f - width / b2);
						}
						-- dist;
						if (dist * dist <= width) found = true;
						else
						{
							shiftIn (x, prevX);
							shiftIn (y, prevY);
						}
						-- x;
					}
					visitedCount = sx - x;
				}
			}
			// If the ellipse is never reached, the start point is returned.
			if (found)
			{ 
				if (borderSize > 0)
				{
					p.x = prevX [borderSize - 1];
					p.y = prevY [borderSize - 1];
				}
				else { p.x = x; p.y = y; }
			}
			else
			{ p.x = sx; p.y = sy; }
			// The result is still the start point, and fewer than borderSize steps fit between it
			// and the ellipse. The remaining distance is handed to iterateBackwardsOverLine.
			if (p.x == sx && p.y == sy &&
				visitedCount < borderSize)
				p = iterateBackwardsOverLine
					(sx, sy, ex, ey,
					 borderSize - visitedCount, p);
			return p;
		}

	// 2D Painting Methods =======================================
		protected final void paintBackground
			(Graphics g, Vertex2D vertex, Insets insets)
		{
			// The -2 and +1 offsets leave a one-pixel gap on each side inside the insets.
			int w = vertex.getWidth () - 2 -
				(insets.left + insets.right);
			int h = vertex.getHeight () - 2 -
				(insets.top + insets.bottom);
			Color bg = vertex.getBackground ();
			if (NEW_STYLE)
			{
				// The gradient runs from the secondary background at the top to the background at
				// the bottom.
				GradientPaint gp = new GradientPaint
					(insets.left, insets.top + 1,
					 getSecondaryBackground (vertex),
					 insets.left, insets.top + h, bg);
				((Graphics2D) g).setPaint (gp);
			}
			else g.setColor (bg);
			g.fillOval (insets.left + 1, insets.top + 1, w, h);
			// The border is painted last so it sits over the fill.
			paintBorder (g, vertex, insets);
		}

		protected final void paintBorder
			(Graphics g, Vertex2D vertex, Insets insets)
		{
			Color fg;
			// A "black" foreground is replaced by a shade of the background. Selected vertices use
			// a brighter secondary background.
			if (NEW_STYLE &&
				"black".equals (vertex.getForegroundString ()))
			{
				if (vertex.isSelected ())
					fg = vertex.getSecondaryBackground ().brighter ();
				else fg = vertex.getBackground ().darker ();
			}
			else fg = vertex.getForeground ();
			g.setColor (fg);
			int w = vertex.getWidth () - 2 -
				(insets.left + insets.right);
			int h = vertex.getHeight () - 2 -
				(insets.top + insets.bottom);
			if (vertex.getFont ().isBold ())
			{
				Graphics2D g2 = (Graphics2D) g;
				Stroke stroke = g2.getStroke ();
				g2.setStroke (BOLD_STROKE);
				if (CUtils.isMac || g2.getRenderingHint
					(RenderingHints.KEY_ANTIALIASING) ==
					RenderingHints.VALUE_ANTIALIAS_ON)
				{
					// This shrink applies only on the Mac or when antialiasing is on.
					w -= 1; h -= 1;
				}
				g2.drawOval (insets.left + 1, insets.top + 1, w, h);
				// The previous stroke is restored so later painting is unaffected.
				g2.setStroke (stroke);
			}
			else
			{
				g.drawOval (insets.left + 1, insets.top + 1, w, h);
			}
		}

	// Method Overrides ==========================================
		@Override
		protected Point getBadgeLocation
			(Vertex2D vertex, int badgePosition,
			 Rectangle viewRect, Rectangle textRect,
			 Rectangle iconRect, Point p)
		{
			if (p == null) p = new Point ();
			return super.getBadgeCenter
				(badgePosition, viewRect.x + 4, viewRect.y + 2,
				 viewRect.width - 8, viewRect.height - 4, p);
		}

	// Size Calculation Methods ==================================
	/** <p>Returns the preferred size of the given component based
		on this ComponentUI's settings.</p>
		@param c The component for which to return the preferred
			size.
		@return A <code>Dimension</code> object giving the
			preferred width and height for the given component.
	 */
		public Dimension getPreferredSize (JComponent c)
		{
			Dimension d = super.getPreferredSize (c);
			Insets badgeInsets =
				((Vertex2D) c).getBadgeInsets ();
			int dx = badgeInsets.left + badgeInsets.right,
				dy = badgeInsets.top + badgeInsets.bottom;
			// The label area is measured without badge insets and without VERT_LABEL_DIFF.
			d.width -= dx; d.height -= dy + VERT_LABEL_DIFF;
			int w2 = d.width >>> 1, h2 = d.height >>> 1;
			if (d.width > d.height)
			{
				d.height += 3;
				// The width is chosen so the corner (w2, h2) lies on an ellipse whose short radius
				// is h2 + 10. For a 60x20 label, that gives 2*34 + 1 = 69 wide and 23 high.
				d.width = 2 * ovalExtent (h2, w2, h2 + 10) + 1;
			}
			else
			{
				d.width += 3;
				d.height = 2 * ovalExtent (w2, h2, w2 + 10) + 1;
			}
			d.width += dx; d.height += dy;
			return d;
		}

		/**
		 * This returns the long half-axis of an ellipse with short radius radius passing through
		 * (halfExtent, offset). Callers pass radius = offset + 10, so the square root's argument
		 * stays positive.
		 */
		private static int
			ovalExtent (double offset, double halfExtent, double radius)
		{
			return (int) (halfExtent /
				Math.sqrt (1 - (offset * offset) /
				(radius * radius)));
		}
	}
