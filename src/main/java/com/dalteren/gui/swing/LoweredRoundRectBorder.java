/*
 * Paints a recessed rounded-rectangle border. When the component is opaque and has a background,
 * it shades the top inset with a vertical gradient and the top-left corner with a radial gradient,
 * both clipped to the inherited roundRect, then lets the superclass paint the border outline.
 */
package com.dalteren.gui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;

/**
 * A border drawn as a rounded rectangle with a shadowed edge.
 */
public class LoweredRoundRectBorder extends RoundRectBorder {

	/**
	 * Constructor.
	 * @param c background color
	 */
	public LoweredRoundRectBorder(Paint c) {
		super(c);
	}

	/**
	 * Constructor.
	 * @param c background color
	 * @param arcSize size of the radius
	 */
	public LoweredRoundRectBorder(Paint c, int arcSize) {
		super(c, arcSize);
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D	g2;
		
		// Work on a copy so the translate, clip, shear and paint don't leak into g, which
		// super.paintBorder still uses with the original x and y.
		g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		g2.translate(x, y);
		
		if (c != null) {
			Color	innerBG = c.getBackground();
			if (innerBG != null && c.isOpaque()) {
				GradientPaint			horizontalShadow;
				RadialGradientPaint		cornerShadow;
				Color					shadow = innerBG.darker();
				
				horizontalShadow = new GradientPaint(0, 1, shadow, 0, insets.top, innerBG, false);
				// The float cast keeps the inner stop fractional: radius 10 and top inset 3 give
				// 0.7, so only the outer 30% of the radius darkens toward the shadow.
				cornerShadow = new RadialGradientPaint(cornerRadius+1, cornerRadius+1,
						cornerRadius, new float[]{1f-insets.top/(float)cornerRadius,1f},
						new Color[]{innerBG,shadow}, MultipleGradientPaint.CycleMethod.NO_CYCLE);
				
				g2.setPaint(horizontalShadow);
				roundRect.setFrame(0, 0, width-1, height-1);
				g2.setClip(roundRect);
				g2.fillRect(0, 0, width, insets.top);
				g2.setPaint(cornerShadow);
				// Shearing shifts each row left by 0.4 times its y, slanting the corner fill.
				g2.shear(-0.4, 0);
				g2.fillRect(0, 0, cornerRadius, cornerRadius);
			}
		}
		g2.dispose();
		
		super.paintBorder(c, g, x, y, width, height);
	}
}
