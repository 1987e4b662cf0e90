/*
 * Presents a graph vertex as a straight wire segment whose end points are held in a Wire icon.
 * Those points are placed in vertex coordinates using the vertex location, insets and icon bounds.
 * One shared instance serves every wire vertex, so all per-vertex data lives on the Vertex2D and
 * its icon. Edge attachment, hit testing and overlap tests all work from the wire line rather than
 * the rectangle. A click near an end point starts a resize task, and resize then moves the ends
 * and shifts the vertex.
 */
package com.dalteren.intermapper.graph.graph2d.shape;

import com.dalteren.CDebug;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.Wire;
import com.dalteren.intermapper.graph.graph2d.mouse.Graph2DMouseTask;
import com.dalteren.intermapper.graph.graph2d.mouse.Vertex2DWireResizeTask;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;

public class
Vertex2DShapeWire
extends Vertex2DShapeIcon
{
	protected
	Vertex2DShapeWire()
	{
	}

	public Vertex2DShape.Shape
	getType()
	{
		return Vertex2DShape.Shape.wire;
	}

	public void
	installUI(JComponent c)
	{
		// Assumes c is a Vertex2D. Gives it a vertical wire 50 pixels long, running 25 above and
		// 25 below its current centre, then sets the 4-pixel empty margin as the border.
		Vertex2D vertex = (Vertex2D)c;
		Point p = vertex.getCenter(null);
		vertex.setIcon(new Wire(p.x, p.y - 25,
			p.x, p.y + 25));
		super.installUI(c);
		c.setBorder(MARGIN_BORDER);
	}

	public static ComponentUI
	createUI(JComponent c)
	{
		// Every vertex gets the same instance, whatever c is.
		return SHAPE;
	}

	public void
	getIncidentPoint(Vertex2D vertex, Vertex2D other, Point pt)
	{
		// Loads the other vertex's centre into pt and snaps it onto this wire, so edges attach at
		// the nearest point of the line.
		getIncidentPoint(vertex, other.getCenter(pt));
	}

	public void
	getIncidentPoint(Vertex2D vertex, Point pt)
	{
		Icon icon = vertex.getIcon();
		if (icon instanceof Wire)
		{
			Wire wire = (Wire)icon;
			Rectangle iconRect = vertex.getIconBounds();
			Insets insets = vertex.getInsets();
			// Shifts the wire's end points by the vertex location, icon offset and left/top insets
			// so they can be compared with pt.
			int x = vertex.getX() + iconRect.x + insets.left;
			int y = vertex.getY() + iconRect.y + insets.top;
			int ux = x + wire.getX1();
			int uy = y + wire.getY1();
			int vx = x + wire.getX2();
			int vy = y + wire.getY2();
			// a and c form the direction v - u, and b and d form u - pt, so t = -((u - pt)·(v -
			// u)) / |v - u|². The axis-aligned branches drop the zero terms. Example: u=(0,0),
			// v=(0,50), pt=(10,20) gives a=0, c=50, d=-20, so t=0.4 and pt becomes (0,20).
			int a = vx - ux;
			int b = ux - pt.x;
			int c = vy - uy;
			int d = uy - pt.y;
			float t;
			// Parameter of the point on the wire closest to pt
			if (a == 0)
				t = (float)-d / c;
			else if (c == 0)
				t = (float)-b / a;
			else
				t = (float)-(a*b + c*d) / (a*a + c*c);
			// Clamp to the wire's end points
			if (t < 0.)
			{
				// A t outside 0..1 means the foot of the perpendicular lies beyond an end. For
				// example, pt=(10,80) on that wire gives t=1.6 and snaps to (0,50).
				pt.x = ux;
				pt.y = uy;
			}
			else if (t > 1.)
			{
				pt.x = vx;
				pt.y = vy;
			}
			else
			{
				pt.x = Math.round(ux + t*a);
				pt.y = Math.round(uy + t*c);
			}
		}
		else
			super.getIncidentPoint(vertex, pt);
	}

	public boolean
	clipLineToExterior(Vertex2D v, Point in, Point out)
	{
		int dx = in.x - out.x;
		int dy = in.y - out.y;
		// Identical points give no direction, so nothing is walked, in is left unchanged and false
		// is returned.
		boolean valid_clip = (dx != 0 || dy != 0);

		if( valid_clip)
		{
	 		// The direction from out to in is extended past in by the same length. For in=(10,10)
	 		// and out=(0,10), the line walked runs from (10,10) to (20,10) in steps of 3, with in
	 		// as the output point.
	 		iterateBackwardsOverLine(in.x, in.y, in.x + dx, in.y + dy, 3, in);
		}

		return valid_clip;
	}

	public boolean
	contains(JComponent c, int x, int y)
	{
		Vertex2D vertex = (Vertex2D)c;
		// Only points inside the icon rectangle are tested against the line, after being made
		// icon-relative. The icon must be a Wire or the cast throws.
		if (vertex.iconContains(x, y))
		{
			Rectangle iconRect = vertex.getIconBounds();
			Insets insets = vertex.getInsets();
			return ((Wire)vertex.getIcon()).contains(
				x - insets.left - iconRect.x,
				y - insets.top - iconRect.y);
		}
		return false;
	}

	/**
	* Test if the wire of one vertex intersects with the bounding box
	* of another vertex.
	*
	* @param  vertex1  the wire vertex
	* @param  vertex2  the other vertex
	* @return  <tt>true</tt> if a line alongside the wire crosses the other vertex's bounds
	* @see  GraphicsUtilities#lineIntersectsRectangle
	*/
	public boolean
	intersects(Vertex2D vertex1, Vertex2D vertex2)
	{
		Vertex2DShape shape1 = (Vertex2DShape)vertex1.getUI();
		if ((shape1 == this) || (shape1 == null) ||
			(shape1.getType() == getType()))
		{
			// Two wire vertices are never reported as overlapping.
			if (vertex2.getUI() instanceof Vertex2DShapeWire)
				return false;
			Rectangle r2 = vertex2.getBounds();
			Rectangle iR2 = vertex2.getIconBounds();
			// When vertex2 has a non-empty icon, the test area shrinks to the icon rectangle,
			// offset from the vertex bounds.
			if (vertex2.getIcon() != null &&
				iR2 != null && !iR2.isEmpty())
			{
				r2.translate(iR2.x, iR2.y);
				r2.setSize(iR2.width, iR2.height);
			}
			Wire line = (Wire)vertex1.getIcon();
			iR2 = vertex1.getIconBounds();
			int x = vertex1.getX();
			int y = vertex1.getY();
			if (iR2 != null && !iR2.isEmpty())
			{
				x += iR2.x;
				y += iR2.y;
			}
			Insets insets = vertex1.getInsets();
			x += insets.left;
			y += insets.top;
			Point sp1 = line.getStart();
			Point ep1 = line.getEnd();
			sp1.translate(x, y);
			ep1.translate(x, y);
			Point sp2 = new Point(sp1);
			Point ep2 = new Point(ep1);
			// Copies of the end points are taken first, so that parallelLine can build separate
			// lines with offsets 2 and -2. A hit by either line counts.
			GraphicsUtilities.parallelLine(sp1, ep1, 2);
			GraphicsUtilities.parallelLine(sp2, ep2, -2);
			return (GraphicsUtilities.lineIntersectsRectangle(
				sp1.x, sp1.y, ep1.x, ep1.y, r2) ||
				GraphicsUtilities.lineIntersectsRectangle(
					sp2.x, sp2.y, ep2.x, ep2.y, r2));
		}
		// Vertices drawn by any other shape are tested by that shape.
		return shape1.intersects(vertex1, vertex2);
	}

	/**
	* Special click handle - handles mouse clicks on the wire's endpoints.
	*/
	public Graph2DMouseTask
	doClick(MouseEvent evt, Vertex2D vertex)
	{
		Graph2D graph2D = vertex.getGraph2D();
		Rectangle iconBounds = vertex.getIconBounds();
		int x = evt.getX();
		int y = evt.getY();
		float scale = graph2D.getScale();
		// At a zoom other than 1, the event point is made absolute with the vertex location,
		// divided by the scale, then made relative again.
		if (scale != 1F)
		{
			int locX = vertex.getX();
			int locY = vertex.getY();
			x = (int)((x + locX) / scale - locX);
			y = (int)((y + locY) / scale - locY);
		}
		x += graph2D.getOffsetX() - iconBounds.x;
		y += graph2D.getOffsetY() - iconBounds.y;

		Wire wire = (Wire)vertex.getIcon();
		// The start point is tested first, so when both ends are near the click, the start end is
		// dragged.
		if (wire.nearStartPt(x, y))
			return new Vertex2DWireResizeTask(evt, graph2D, true);
		if (wire.nearEndPt(x, y))
			return new Vertex2DWireResizeTask(evt, graph2D, false);
		return super.doClick(evt, vertex);
	}

	/**
	* Resize the wire.
	*
	* @param  vertex  the wire vertex
	* @param  dsx,dsy change in start point
	* @param  dex,dey change in end point
	*/
	public static void
	resize(Vertex2D vertex, int dsx, int dsy, int dex, int dey)
	{
		Icon icon = vertex.getIcon();
		if (icon instanceof Wire)
		{
			((Wire)icon).translate(dsx, dsy, dex, dey);
			vertex.invalidate();
			// The vertex moves by the average of the two end-point deltas, using integer division.
			// Moving the start by (10,0) and the end by (0,0) shifts it by (5,0). A start move of
			// (1,0) averages to 0, so the vertex is only revalidated.
			int dx = (dsx + dex)/2;
			int dy = (dsy + dey)/2;
			if (dx == 0 && dy == 0)
				vertex.revalidate();
			else
				vertex.translate(dx, dy);
		}
		else
			CDebug.error("Vertex2DShapeWire", "Attempt to resize a non-Wire vertex: " +
				vertex + "\n" + vertex.getUI());
	}

	protected int getMinimumWidth()
	{
		return 4;
	}

	protected int getMinimumHeight()
	{
		return 4;
	}

	protected Point
	getBadgeLocation(Vertex2D vertex, int alignment,
					  Rectangle viewR, Rectangle textR, Rectangle iconR,
					  Point p)
	{
		if (p == null)
			p = new Point();

		// Starts from the inherited centre for the alignment. For the four corner alignments only
		// x is replaced, with a wire end point.
		p = getBadgeCenter( alignment, iconR.x, iconR.y, iconR.width, iconR.height, p);

		switch (alignment)
		{
					case 8:		// top left
						p.x = getTopLeft(vertex, iconR);
						break;
					case 2:		// top right
						p.x = getTopRight(vertex, iconR);
						break;
					case 4:		// bottom right
						p.x = getBottomRight(vertex, iconR);
						break;
					case 6:		// bottom left
						p.x = getBottomLeft(vertex, iconR);
						break;
					default:
						break;
			}
		return p;
	}



	protected int
	getBottomLeft(Vertex2D vertex, Rectangle iconR)
	{
		Wire wire = (Wire)vertex.getIcon();
		// Picks the end with the larger y, the lower one on screen, with ties going to the first
		// end. The badge goes 1 pixel left of it.
		int x = iconR.x - 1;
		if (wire != null)
		{
			if (wire.getY1() >= wire.getY2())
				x += wire.getX1();
			else
				x += wire.getX2();
		}
		return x;
	}


	protected int
	getBottomRight(Vertex2D vertex, Rectangle iconR)
	{
		Wire wire = (Wire)vertex.getIcon();
		// Also picks the lower end, but ties go to the second end and the offset is 2 pixels
		// right.
		int x = iconR.x + 2;
		if (wire != null)
		{
			if (wire.getY1() > wire.getY2())
				x += wire.getX1();
			else
				x += wire.getX2();
		}
		return x;
	}


	protected int
	getTopLeft(Vertex2D vertex, Rectangle iconR)
	{
		Wire wire = (Wire)vertex.getIcon();
		// Picks the end with the smaller y, with ties to the first end. For a wire from (0,0) to
		// (0,50) in an icon at x=4, this returns 3.
		int x = iconR.x - 1;
		if (wire != null)
		{
			if (wire.getY1() <= wire.getY2())
				x += wire.getX1();
			else
				x += wire.getX2();
		}
		return x;
	}


	protected int
	getTopRight(Vertex2D vertex, Rectangle iconR)
	{
		Wire wire = (Wire)vertex.getIcon();
		// Picks the higher end, with ties to the second end, and an offset of 2 pixels right.
		int x = iconR.x + 2;
		if (wire != null)
		{
			if (wire.getY1() < wire.getY2())
				x += wire.getX1();
			else
				x += wire.getX2();
		}
		return x;
	}



	public int
	getHorizontalTextPosition(Vertex2D vertex)
	{
		return 4;
	}


	protected void
	layoutText(	Vertex2D label,
				Rectangle textR, Rectangle iconR,
				int horizontalTextPosition, int verticalTextPosition
				)
	{
		// Text taller than the icon gets vertical position 0, unless the horizontal position is 0.
		// After the inherited layout, position 3 moves the text down by getIconTextGap pixels.
		if ((textR.height > iconR.height) && (horizontalTextPosition != 0))
		{
			verticalTextPosition = 0;
		}
		super.layoutText(label, textR, iconR, horizontalTextPosition, verticalTextPosition);
		if( verticalTextPosition == 3)
				textR.y += getIconTextGap();
	}

	protected int
	getIconTextGap()
	{
		return 6;
	}


	protected int
	getStackOffset()
	{
		// The stacking offset is capped at 2 pixels.
		return Math.min(super.getStackOffset(), 2);
	}


	protected void setIconBounds(Vertex2D vertex, Rectangle wireR)
	{
		// Grows the wire rectangle by 4 on every side. A vertical wire at (10,10) sized 0x50 gets
		// icon bounds at (6,6) sized 8x58.
		vertex.setIconBounds(wireR.x - 4, wireR.y - 4,
			wireR.width + 8, wireR.height + 8);
	}

	private static final Border MARGIN_BORDER =
		BorderFactory.createEmptyBorder(4, 4, 4, 4);

	private static final Vertex2DShapeWire SHAPE = new Vertex2DShapeWire();
}
