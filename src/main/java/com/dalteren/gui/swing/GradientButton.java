/*
 * A button that paints its own two-band gradient background and picks the gradients for the
 * disabled, pressed, rollover or normal state from GradientFactory on every paint. The top and
 * bottom fill areas are clipped to a round-rectangle or rectangle outline chosen by the border
 * type. They are rebuilt only when the size or the shared button base color changes.
 * paintComponent calls checkColorNSizeChanges before filling, so the clip shape and border are set
 * up on the first paint, and until then contains reports no hits.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.GradientFactory;
import com.dalteren.gui.GuiUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.Border;

/**
 * utilizes gradients for rendering
 * with an optional round or rectangular border
 */
public class GradientButton extends JButton {
	public static int USE_EMPTY_BORDER = 0;
	public static int USE_ROUND_BORDER = 1;
	public static int USE_RECT_BORDER  = 2;

	/**
	 * These are paint caches. The gradients are replaced on every paint, while the areas, clip
	 * shape and border are rebuilt only on a size or color change.
	 */
	GradientPaint gradient_top = null;
	GradientPaint gradient_bottom = null;
	StringBuilder builder = new StringBuilder();
	int cornerRadius = 0;
	Border border = null;
	Area topArea = null;
	Area bottArea = null;
	Shape clippedShape = null;
	final int borderType;

	Color lastUsedBkColor = null;
	Dimension lastSize = null;

	public GradientButton(String label) {
		super(label);
		this.borderType = USE_ROUND_BORDER;
		// The preferred size is widened by 4 pixels, presumably to leave room for the round
		// border's corners.
		Dimension size = this.getPreferredSize();
		size.width += 4;
		this.setPreferredSize(size);
		this.setContentAreaFilled(false);
	}

	public GradientButton(String label, int type) {
		super(label);
		// The type is reduced modulo 3, so 4 gives 1, which is USE_ROUND_BORDER.
		this.borderType = type % 3;
		this.setContentAreaFilled(false);
	}

	public GradientButton(String label, Icon icon) {
		super(label, icon);
		this.borderType = USE_ROUND_BORDER;
		Dimension size = this.getPreferredSize();
		size.width += 4;
		this.setPreferredSize(size);
		// A button with only an icon is made non-opaque.
		if (label == null || label.isEmpty()) {
			this.setOpaque(false);
		}
		this.setContentAreaFilled(false);
	}


	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2D = (Graphics2D)g;

		// A disabled button always gets the disabled gradients, whatever its pressed or rollover
		// state. A pressed button counts as rolled over too, so its border is highlighted.
		if (this.isEnabled() == false) {
			checkColorNSizeChanges(g2D, false, false, false);
		}
		else {
			if (this.getModel().isPressed() == true) {
				checkColorNSizeChanges(g2D, true, true, true);
			}
			else if (this.getModel().isRollover() == true) {
				checkColorNSizeChanges(g2D, false, true, true);
			}
			else {
				checkColorNSizeChanges(g2D, false, false, true);
			}
		}

		if (gradient_top != null) {
			g2D.setPaint(gradient_top);
			g2D.fill(topArea);
		}
		if (gradient_bottom != null) {
			g2D.setPaint(gradient_bottom);
			g2D.fill(bottArea);
		}

		// The gradients are drawn first, so the label and icon from super paint on top of them.
		// Content-area filling was turned off in the constructors so it does not cover them.
		super.paintComponent(g);
	}

	void checkColorNSizeChanges(Graphics2D g2d, boolean bPressed, boolean isRollover, boolean isEnabled) {
		boolean colorChanged = false;
		Color backColor = GuiUtils.getButtonNScrollBarBaseColor();
		// The base color is re-read on every paint, so a change to it is picked up on the next
		// repaint.
		if (lastUsedBkColor == null || lastUsedBkColor.equals(backColor) == false) {
			colorChanged = true;
			lastUsedBkColor = backColor;
		}

		Dimension size = this.getSize();
		boolean sizeChanged = false;
		if (lastSize == null ||
				size.width != lastSize.width ||
				size.height != lastSize.height) {
			lastSize = size;
			sizeChanged = true;
		}

		if (isEnabled == false) {
			gradient_top = GradientFactory.getGradient("disabled", backColor, size.height, true);
			gradient_bottom = GradientFactory.getGradient("disabled", backColor, size.height, false);
		}
		else if (bPressed == true) {
			gradient_top = GradientFactory.getGradient("pressed", backColor, size.height, true);
			gradient_bottom = GradientFactory.getGradient("pressed", backColor, size.height, false);
		}
		else if (isRollover == true) {
			gradient_top = GradientFactory.getGradient("rollover", backColor, size.height, true);
			gradient_bottom = GradientFactory.getGradient("rollover", backColor, size.height, false);
		}
		else {
			gradient_top = GradientFactory.getGradient("normal", backColor, size.height, true);
			gradient_bottom = GradientFactory.getGradient("normal", backColor, size.height, false);
		}

		// The border colour is updated on every paint: the original colour is restored in the
		// normal state, and the focused-border colour is used while rolled over or pressed.
		if (border != null && border instanceof RoundRectBorder) {
			RoundRectBorder localBorder = (RoundRectBorder)border;
			if (isRollover == false && bPressed == false) {
				// need to switch back to regular color
				localBorder.storeOriginalColor(this, g2d, false);
			}
			else {
				Color hilite = GuiUtils.getFocusedBorderColor();
				localBorder.changeBorderColor(this, g2d, hilite, true, false, false);
			}
		}

		if (sizeChanged || colorChanged || clippedShape == null) {
			int halfHeight = size.height/2;
			int otherHalf = size.height - halfHeight;

			if (this.borderType == USE_ROUND_BORDER) {
				// corner radius about a quarter of the smaller side, at least 3
				int newRadius = Math.max(3, Math.min(size.width, size.height)/4 - 1);
				// If only the size changed and the radius stayed the same, the existing border is
				// reused and only the clip shape is recomputed.
				if (cornerRadius == newRadius && !colorChanged) {
					if (border != null && border instanceof RoundRectBorder) {
						RoundRectBorder localBorder = (RoundRectBorder)border;
						clippedShape = localBorder.getClipShape(this, 0, 0, size.width, size.height,  isRollover || bPressed);
					}
					else {
						clippedShape = new Rectangle(0,0, size.width, size.height);
					}
				}
				else {
					// A new radius or base colour needs a new border. It is installed through
					// setBorder and cached, so later paints can reuse it.
					RoundRectBorder localBorder = new RoundRectBorder(GuiUtils.getStdBorderColor(), newRadius, true);
					localBorder.setParentColor(backColor, true);
					this.setBorder(localBorder);
					border = localBorder;
					clippedShape = localBorder.getClipShape(this, 0, 0, size.width, size.height,  isRollover || bPressed);
					cornerRadius = newRadius;
				}
			}
			else if (this.borderType == USE_RECT_BORDER) {
				// The line border is one shade darker than the base colour and is recreated only
				// when that colour changes.
				if (colorChanged || border == null) {
					border = BorderFactory.createLineBorder(backColor.darker());
					this.setBorder(border);
				}
				clippedShape = new Rectangle(0,0, size.width, size.height);
			}
			else {
				clippedShape = new Rectangle(0,0, size.width, size.height);
			}

			// The button is split at half its height, and any odd pixel goes to the bottom band.
			// For a height of 25, the top band is 12 and the bottom band is 13. Each band is
			// intersected with the clip so that the fill follows the rounded corners.
			Area clipArea =new Area(clippedShape);
			Rectangle rect = new Rectangle(0, 0, size.width, halfHeight);
			topArea = new Area(rect);
			topArea.intersect(clipArea);
			rect = new Rectangle(0, halfHeight, size.width, otherHalf);
			bottArea = new Area(rect);
			bottArea.intersect(clipArea);
		}
	}

	@Override
	public boolean contains(int x, int y) {
		// Hits are tested against the painted outline, so clicks in the cut-off corners of a round
		// border miss the button.
		return clippedShape != null ? clippedShape.contains(x, y) : false;
	}
}
