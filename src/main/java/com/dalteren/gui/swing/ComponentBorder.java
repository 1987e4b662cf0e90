/*
 * Draws a wrapped border shifted so that a Swing component can sit across one of its edges, and
 * reserves insets for that component. The inherited title position picks the edge. paintBorder
 * reads the component's current size and location on every call. When the component is transparent
 * and the position is TOP or BOTTOM, the border is painted through clipped pieces that skip the
 * component's area.
 */
package com.dalteren.gui.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * The ComponentBorder class is a class that you can use to place a Swing Component inside of the label area of a TitledBorder.
 */
public class ComponentBorder extends TitledBorder {

  /**
   * Receives the component's x and y on each paint and is reused rather than reallocated.
   */
  private final Point textLoc = new Point();
  private final Component component;

  public ComponentBorder(Component comp, Border border){
    super(border);
    this.component = comp;
  }

	/**
	 * Shrinks dest in place to its overlap with the given rectangle and reports whether that
	 * overlap is non-empty; dest (0,0,100,50) with (10,0,30,50) becomes (10,0,30,50) and returns
	 * true. dest changes even when false is returned.
	 */
	private static boolean computeIntersection(Rectangle dest, int rx, int ry, int rw, int rh){
		int x1 = Math.max(rx, dest.x);
		int x2 = Math.min(rx + rw, dest.x + dest.width);
		int y1 = Math.max(ry, dest.y);
		int y2 = Math.min(ry + rh, dest.y + dest.height);
		dest.x = x1;
		dest.y = y1;
		dest.width = x2 - x1;
		dest.height = y2 - y1;

		if((dest.width <= 0) || (dest.height <= 0)) return false;
		else return true;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height){
		Border border = getBorder();

		// With no visible component there is nothing to avoid, so the wrapped border fills the
		// full bounds.
		if((this.component == null) || !this.component.isVisible()){
			if(border != null) border.paintBorder(c, g, x, y, width, height);
			return;
		}

		Rectangle grooveRect = new Rectangle(x + 2, y + 2, width - 4, height - 4);
		Insets insets;
		if(border != null) insets = border.getBorderInsets(c);
		else insets = new Insets(0, 0, 0, 0);

		int compWidth = this.component.getWidth();
		int compHeight = this.component.getHeight();
		// For TOP with a component 20 high, the groove starts at y 10 and is 10 shorter, so the
		// line runs through the component's middle.
		int labelY = compHeight / 2;
		int diff;

		int position = getTitlePosition();
		switch(position){
			case DEFAULT_POSITION:
			case TOP:
				diff = labelY;
				grooveRect.y = diff;
				grooveRect.height -= diff;
				break;
			case ABOVE_TOP:
				diff = labelY + labelY + 2;
				grooveRect.y += diff;
				grooveRect.height -= diff;
				break;
			case BOTTOM:
				grooveRect.height -= compHeight / 2;
				break;
			case BELOW_BOTTOM:
				grooveRect.height -= compHeight;
				break;
		}

		this.textLoc.x = this.component.getX();
		this.textLoc.y = this.component.getY();

		if(border != null){
			// The pieces are left of the component, right of it, and its column beyond the line:
			// below the line for TOP, above it for BOTTOM. Each piece paints the whole border, so
			// only the clip decides what shows.
			if(((position == TOP) || (position == BOTTOM)) && !this.component.isOpaque()){
				// Paint the border in clipped pieces so that it does not
				// paint over the non-opaque custom component.
				Rectangle clipRect = new Rectangle();
				Rectangle oldClip = g.getClipBounds();
				clipRect.setBounds(oldClip);

				if(computeIntersection(clipRect, x, y, this.textLoc.x, height)){
					g.setClip(clipRect);
					border.paintBorder(c, g, grooveRect.x, grooveRect.y, grooveRect.width, grooveRect.height);
				}

				clipRect.setBounds(oldClip);
				if(computeIntersection(clipRect, this.textLoc.x + compWidth, 0, width - compWidth - this.textLoc.x, height)){
					g.setClip(clipRect);
					border.paintBorder(c, g, grooveRect.x, grooveRect.y, grooveRect.width, grooveRect.height);
				}

				clipRect.setBounds(oldClip);
				if(position == TOP){
					if(computeIntersection(clipRect, this.textLoc.x, grooveRect.y + insets.top, compWidth, height - grooveRect.y - insets.top)){
						g.setClip(clipRect);
						border.paintBorder(c, g, grooveRect.x, grooveRect.y, grooveRect.width, grooveRect.height);
					}
				}
				else{
					if(computeIntersection(clipRect, this.textLoc.x, y, compWidth, height - (insets.bottom) - (height - grooveRect.height - grooveRect.y))){
						g.setClip(clipRect);
						border.paintBorder(c, g, grooveRect.x, grooveRect.y, grooveRect.width, grooveRect.height);
					}
				}

				// Restores the caller's clip so later painting is not confined to the last piece.
				g.setClip(oldClip);
			}
			else{
				border.paintBorder(c, g, grooveRect.x, grooveRect.y, grooveRect.width, grooveRect.height);
			}
		}
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets){
		Border border = getBorder();

		if(border != null){
			if(border instanceof AbstractBorder) ((AbstractBorder)border).getBorderInsets(c, insets);
			else{
				Insets i = border.getBorderInsets(c);
				insets.top = i.top;
				insets.right = i.right;
				insets.bottom = i.bottom;
				insets.left = i.left;
			}
		}
		else insets.left = insets.right = insets.top = insets.bottom = 0;

		// Adds 4 on every side, so wrapped insets of 2 become 6.
		insets.left += 4;
		insets.right += 4;
		insets.top += 4;
		insets.bottom += 4;

		if((c == null) || (this.component == null)) return insets;

		int compHeight = this.component.getHeight();

		// With wrapped insets of 2, TOP and a component 20 high, top becomes 26 while the other
		// sides stay 6.
		switch(getTitlePosition()){
			case DEFAULT_POSITION:
			case TOP:
				insets.top += compHeight;
				break;
			case ABOVE_TOP:
				insets.top += compHeight + 2;
				break;
			case BELOW_TOP:
				insets.top += compHeight + 2;
				break;
			case ABOVE_BOTTOM:
				insets.bottom += compHeight + 2;
				break;
			case BOTTOM:
				insets.bottom += compHeight;
				break;
			case BELOW_BOTTOM:
				insets.bottom += compHeight / 2 + 2;
				break;
		}
		return insets;
	}
}
