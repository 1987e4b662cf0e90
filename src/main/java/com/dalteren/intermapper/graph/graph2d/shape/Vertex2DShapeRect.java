package com.dalteren.intermapper.graph.graph2d.shape;

import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

//==============================================================
/** <p>UI for a rectangular Vertex2D instance.</p>
	<p>A minimum horizontal or vertical size of 16 pixels is enforced.</p>
	<p>Special margins are applied to the top, bottom, and sides.</p>
 */
	public class Vertex2DShapeRect extends Vertex2DShape
	{
		public static final int MIN_WIDTH  = 16;
		public static final int MIN_HEIGHT = 16;

	// Class Constants ===========================================
		private static final int
			CORNER_ARC_SIZE  = 4, // in new style vertices.
			TOP_MARGIN = 2, BOTTOM_MARGIN = 1,
			LEFT_MARGIN = 7, RIGHT_MARGIN = 7;

		private static final Insets MARGIN =
			new Insets (TOP_MARGIN, LEFT_MARGIN, BOTTOM_MARGIN,
			RIGHT_MARGIN);

		/**
		 * One shared instance serves all components, so it must hold no per-component state.
		 */
		private static final Vertex2DShapeRect SHAPE = new Vertex2DShapeRect ();

		protected Vertex2DShapeRect () {}

	// Getters ===================================================
		public Shape getType () { return Shape.rect; }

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

	// 2D Painting Methods =======================================
		protected void paintBackground
			(Graphics g, Vertex2D vertex, Insets insets)
		{
			// The -1 is needed because drawRect covers width + 1 pixels. With it, the outline and
			// the fill both fit inside the insets.
			int w = vertex.getWidth () - 1 -
				(insets.left + insets.right);
			int h = vertex.getHeight () - 1 -
				(insets.top + insets.bottom);
			Color bg = vertex.getBackground ();
			if (NEW_STYLE)
			{
				// The gradient is vertical only: secondary background at the top, background at
				// the bottom.
				GradientPaint gp = new GradientPaint
					(0f, insets.top,
					 getSecondaryBackground (vertex),
					 0f, insets.top + h, bg);
				((Graphics2D) g).setPaint (gp);
				g.fillRoundRect
					(insets.left, insets.top, w, h,
					 CORNER_ARC_SIZE, CORNER_ARC_SIZE);
			}
			else
			{
				g.setColor (bg);
				g.fillRect (insets.left, insets.top, w, h);
			}
			// The border is drawn after the fill so it stays visible.
			paintBorder (g, vertex, insets);
		}

		protected void paintBorder
			(Graphics g, Vertex2D vertex, Insets insets)
		{
			int w = vertex.getWidth () - 1 -
				(insets.left + insets.right);
			int h = vertex.getHeight () - 1 -
				(insets.top + insets.bottom);
			if (NEW_STYLE)
			{
				Color fg;
				// A "black" foreground is replaced by a shade of the background. Selected vertices
				// get a brighter secondary background.
				if ("black".equals (vertex.getForegroundString ()))
				{
					if (vertex.isSelected ())
						fg = vertex.getSecondaryBackground ().brighter ();
					else fg = vertex.getBackground ().darker ();
				}
				else fg = vertex.getForeground ();
				g.setColor (fg);
				if (vertex.getFont ().isBold ())
				{
					// Bold fonts add a second outline one pixel inside, giving a two-pixel border.
					g.drawRoundRect
						(insets.left + 1, insets.top + 1,
						 w - 2, h - 2, 2, 2);
				}
				g.drawRoundRect
					(insets.left, insets.top, w, h,
					 CORNER_ARC_SIZE, CORNER_ARC_SIZE);
			}
			else
			{
				g.setColor (vertex.getForeground ());
				if (vertex.getFont ().isBold ())
					g.drawRect
						(insets.left + 1, insets.top + 1,
						 w - 2, h - 2);
				g.drawRect (insets.left, insets.top, w, h);
			}
		}

	/** <p>Returns the Insets the badge view must base its layout on.</p>
		@param vertex The vertex for which to return the badge insets.
		@param insets Scratch object into which to put the return
			value.
		@return insets to be used by badge view, widened by 2 pixels
			on each non-empty left or right side.
	 */
		public Insets calculateBadgeInsets
			(Vertex2D vertex, Insets insets)
		{
			Insets badgeInsets = super.calculateBadgeInsets (vertex, insets);
			// Only non-empty sides are widened, so a side with no badge stays at 0. A left inset
			// of 10 becomes 12.
			if (badgeInsets.left > 0) badgeInsets.left += 2;
			if (badgeInsets.right > 0) badgeInsets.right += 2;
			return badgeInsets;
		}

	/** <p>Returns the proper location in <code>vertex</code>'s
		<code>viewRect</code> to draw the badge at the given
		position.</p>
		@param vertex The vertex for which to determine the
			location to draw the badge.
		@param badgePosition The position of the badge.
		@param viewRect The rectangle where the component's view is
			to be displayed.
		@param textRect The rectangle where the component's text label
			is to be displayed.
		@param iconRect The rectangle where the component's icon is to
			be displayed.
		@param p Scratch point object into which the location will be
			placed.
		@return <code>p</code> set to the point at which to draw the
			badge.
	 */
		protected Point getBadgeLocation
			(Vertex2D vertex, int badgePosition,
			 Rectangle viewRect, Rectangle textRect,
			 Rectangle iconRect, Point p)
		{
			if (p == null) p = new Point ();
			// The badge box is 2 pixels wider on each side and 2 pixels shorter at top and bottom.
			// A 100x40 view at (0,0) gives (-2, 2, 104, 36).
			return super.getBadgeCenter
				(badgePosition, viewRect.x - 2, viewRect.y + 2,
				 viewRect.width + 4, viewRect.height - 4, p);
		}
	}
