/*
 * Wraps another border and keeps only the sides named in the mask: getBorderInsets returns a copy
 * with the other sides zeroed, and paintBorder enlarges the painted rectangle by those insets so
 * the wrapped border's dropped edges fall outside the given area.
 */
package com.dalteren.gui.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Wraps a look-and-feel border and paints and reserves space only for the
 * sides selected in the side mask.
 */
public class PartialMacScrollPaneBorder implements Border {
    /**
     * Bit flags combined with |; e.g. TOP | BOTTOM = 0x0C keeps only the top and bottom edges.
     */
    public static final int RIGHT  = 0x01;
    public static final int LEFT   = 0x02;
    public static final int TOP    = 0x04;
    public static final int BOTTOM = 0x08;

    private final Border lafBorder;
    private final int sideMask;

    public PartialMacScrollPaneBorder(final Border b, final int sides) {
        lafBorder = b;
        sideMask = sides;
    }
    /**
     * Each unselected side grows the rectangle outward by that inset; e.g. left inset 3 with LEFT
     * unset gives x - 3 and width + 3.
     */
    public void paintBorder(final Component c,
                            final Graphics g,
                            int x, int y,
                            int width, int height) {
        final Insets insets = lafBorder.getBorderInsets(c);
        if ((sideMask & RIGHT) == 0)
            width += insets.right;
        if ((sideMask & LEFT) == 0) {
            x -= insets.left;
            width += insets.left;
        }
        if ((sideMask & TOP) == 0) {
            y -= insets.top;
            height += insets.top;
        }
        if ((sideMask & BOTTOM) == 0)
            height += insets.bottom;
        lafBorder.paintBorder(c, g, x, y, width, height);
    }
    public Insets getBorderInsets(final Component c) {
        Insets insets = lafBorder.getBorderInsets(c);
        if (insets != null) {
            // The wrapped border's Insets are cloned before zeroing so its own object is not
            // changed; a null result is passed through.
            insets = (Insets) insets.clone();
            if ((sideMask & RIGHT) == 0)
                insets.right = 0;
            if ((sideMask & LEFT) == 0)
                insets.left = 0;
            if ((sideMask & TOP) == 0)
                insets.top = 0;
            if ((sideMask & BOTTOM) == 0)
                insets.bottom = 0;
        }
        return insets;
    }
    public boolean isBorderOpaque() {
        return lafBorder.isBorderOpaque();
    }
}
