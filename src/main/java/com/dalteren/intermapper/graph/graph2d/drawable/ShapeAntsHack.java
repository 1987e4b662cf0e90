/*
 * Overrides drawAnts to stroke this shape in its plain colour with whatever stroke the caller
 * passes; everything else comes from XORAnts.
 */
package com.dalteren.intermapper.graph.graph2d.drawable;

import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;

public class ShapeAntsHack extends XORAnts {

    public ShapeAntsHack(ColorDefinitions colorTable, Point sp, Point ep, int s) {
        super(colorTable, sp, ep, s);
    }

    public void drawAnts(Graphics2D g2, Stroke stroke) {
        g2.setColor(color);
        g2.setStroke(stroke);
        g2.draw(this);
    }

} // class ShapeAntsHack
