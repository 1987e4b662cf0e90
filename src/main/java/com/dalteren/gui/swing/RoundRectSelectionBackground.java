package com.dalteren.gui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

/** A {@link javax.swing.border.Border} that paints a gradient background and a rounded-rectangle border.
 * If the insideColorTop or insideColorBottom is null, then no inner rectangle for the interior is drawn. */
public class RoundRectSelectionBackground extends RoundRectBorder
{
	/** A top color, for use in a linear-gradient paint for the inside Border. */
	protected final Color insideBorderColorTop;

	/** A bottom color, for use in a linear-gradient paint for the inside Border. */
	protected final Color insideBorderColorBottom;

	/** A top color, for use in a linear-gradient background paint. */
	protected final Color backgroundColorTop;

	/** A bottom color, for use in a linear-gradient background paint. */
	protected final Color backgroundColorBottom;

	/** An inner roundRect that is slightly smaller than the outer roundRect, for use in the middle border layer. */
	protected final RoundRectangle2D.Float innerRect;

	/** Create a rounded-rectangle Border with a gradient background and optional gradient inner border. */
	public RoundRectSelectionBackground(Paint borderColor, int crnrRadius, Color insideTopColor, Color insideBottomColor, Color bgTopColor, Color bgBottomColor)
	{
		// Uses the default insets and no forced corner clearing.
		super(borderColor, crnrRadius);
		insideBorderColorTop = insideTopColor;
		insideBorderColorBottom = insideBottomColor;
		backgroundColorTop = bgTopColor;
		backgroundColorBottom = bgBottomColor;
		innerRect = new RoundRectangle2D.Float();
		// This is computed from the placeholder frame. paintInnerBorder recomputes it from the
		// real size on every paint.
		innerRect.setRoundRect(roundRect.getX() + 1.0, roundRect.getY() + 1.0, roundRect.getWidth() - 2.0, roundRect.getHeight() - 2.0,
				roundRect.getArcWidth(), roundRect.getArcHeight());
	}

	/**
	 * A border draw call to paint the roundrect that is just barely inside the component's bounds.
	 * @param c The component to paint around.
	 * @param g The graphics context for painting.
	 * @param x The x location.
	 * @param y The y location.
	 * @param width The width of the bounds to paint around.
	 * @param height The height of the bounds to paint around.
	 */
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		// Requires a non-null Graphics. The copy keeps the translation and antialiasing off the
		// caller's Graphics, and it is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.translate(x, y);
		// Reframing also resets the arcs to twice cornerRadius. Unlike the superclass, corners are
		// not cleared to the parent color and no shade state is used.
		roundRect.setRoundRect(0, 0, width - 1, height - 1, cornerRadius * 2, cornerRadius * 2);
		// Order matters: the fill goes first so the inner and outer strokes are drawn over it, not
		// covered by it.
		paintBackground(c, g2, x, y, width, height);
		// The inner ring is drawn only when both of its colors are set.
		if (insideBorderColorTop != null && insideBorderColorBottom != null)
		{ paintInnerBorder(c, g2, x, y, width, height); }
		paintOuterBorder(c, g2, x, y, width, height);
		g2.dispose();
	}

	/**
	 * Paints the interior of the roundrect area.
	 */
	protected void paintBackground(Component c, Graphics2D g2, int x, int y, int width, int height)
	{
		// Draw item background first.
		g2.setPaint(new GradientPaint(0, 0, backgroundColorTop, 0, height, backgroundColorBottom, true));
		// The cyclic gradient runs from y=0 to the full height, which is already translated to the
		// border's origin.
		g2.fill(roundRect);
	}

	/**
	 * Paints the gradient inner border just inside the outer edge.
	 */
	protected void paintInnerBorder(Component c, Graphics2D g2, int x, int y, int width, int height)
	{
		// One pixel inside the outer frame on each side. For width 100, the outer width is 99 and
		// the inner is 97.
		innerRect.setRoundRect(roundRect.getX() + 1.0, roundRect.getY() + 1.0, roundRect.getWidth() - 2.0, roundRect.getHeight() - 2.0,
				roundRect.getArcWidth(), roundRect.getArcHeight());
		g2.setPaint(new GradientPaint(0, 0, insideBorderColorTop, 0, height, insideBorderColorBottom, true));
		g2.draw(innerRect);
	}

	/**
	 * Paints the main color around the roundrect area.
	 */
	protected void paintOuterBorder(Component c, Graphics2D g2, int x, int y, int width, int height)
	{
		g2.setPaint(mainColor);	// Paint solid color around the outside edge.
		g2.draw(roundRect);
	}
}
