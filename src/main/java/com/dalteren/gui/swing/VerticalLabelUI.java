/*
 * Paints JLabels turned by a quarter. Icon and text are laid out with BasicLabelUI's layoutCL in
 * coordinates where width and height are swapped, and the graphics are then rotated before
 * painting. CW and CCW are shared instances that reuse three rectangles on every paint call, so
 * painting relies on Swing's single painting thread. Sizes are reported swapped, so layout
 * managers reserve room for the turned label.
 */
package com.dalteren.gui.swing;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * A label UI that draws the label turned by a quarter: CW reads top to bottom, CCW bottom to top.
 * The preferred size is the unturned one with width and height swapped.
 */
public class VerticalLabelUI extends BasicLabelUI {

	/**
	 * Any number of labels can share these two instances. The only state kept between paints is
	 * the scratch rectangles.
	 */
	public static final VerticalLabelUI CW = new VerticalLabelUI(true);
	public static final VerticalLabelUI CCW = new VerticalLabelUI(false);

	private final boolean clockwise;

	/**
	 * The rectangles are reused to avoid new objects on every paint. They are set again before
	 * each use.
	 */
	private final Rectangle paintIconR = new Rectangle();
	private final Rectangle paintTextR = new Rectangle();
	private final Rectangle paintViewR = new Rectangle();

	protected VerticalLabelUI(boolean clockwise) {
		this.clockwise = clockwise;
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		final Dimension size = super.getPreferredSize(c);
		// A label that would be 80 wide and 16 high unturned prefers 16 wide and 80 high.
		return new Dimension(size.height, size.width);
	}

	@Override
	public Dimension getMinimumSize(JComponent c) {
		// Minimum and maximum both equal the preferred size, so layouts neither stretch nor shrink
		// the turned label.
		return getPreferredSize(c);
	}

	@Override
	public Dimension getMaximumSize(JComponent c) {
		return getPreferredSize(c);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		final JLabel label = (JLabel) c;
		final String text = label.getText();
		// When the label is disabled and has no disabled icon of its own, JLabel derives one from
		// its icon.
		final Icon icon = label.isEnabled() ? label.getIcon() : label.getDisabledIcon();
		if (icon == null && text == null)
			return;

		final FontMetrics fm = g.getFontMetrics(label.getFont());
		final Insets insets = c.getInsets();
		// The view is laid out in the turned coordinates, where width and height are swapped.
		paintViewR.setBounds(insets.top, insets.left,
			c.getHeight() - insets.top - insets.bottom, c.getWidth() - insets.left - insets.right);
		// Cleared on every call, because layoutCL writes into these shared rectangles.
		paintIconR.setBounds(0, 0, 0, 0);
		paintTextR.setBounds(0, 0, 0, 0);
		// layoutCL may shorten the text to fit the turned width, so the shortened text is what
		// gets painted.
		final String clippedText = layoutCL(label, fm, text, icon, paintViewR, paintIconR, paintTextR);

		final Graphics2D g2 = (Graphics2D) g.create();
		if (clockwise) {
			// After moving to the right edge and turning by +90 degrees, a turned point (x, y) is
			// drawn at (width - y, x). The turned origin is at the top-right corner, and the text
			// runs downwards.
			g2.translate(c.getWidth(), 0);
			g2.rotate(Math.PI / 2);
		} else {
			// After moving to the bottom edge and turning by -90 degrees, a turned point (x, y) is
			// drawn at (y, height - x). The turned origin is at the bottom-left corner, and the
			// text runs upwards.
			g2.translate(0, c.getHeight());
			g2.rotate(-Math.PI / 2);
		}
		if (icon != null)
			icon.paintIcon(c, g2, paintIconR.x, paintIconR.y);
		if (text != null) {
			final int textX = paintTextR.x;
			// Text is drawn at its baseline, so the ascent is added to the top of the text box.
			final int textY = paintTextR.y + fm.getAscent();
			if (label.isEnabled())
				paintEnabledText(label, g2, clippedText, textX, textY);
			else
				paintDisabledText(label, g2, clippedText, textX, textY);
		}
		// Only the copy made by create is disposed, so the caller's Graphics keeps its transform.
		g2.dispose();
	}
}
